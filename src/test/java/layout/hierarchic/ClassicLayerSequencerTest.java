package layout.hierarchic;

import static org.junit.Assert.*;

import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.graph.Path;
import app.layout.Graph;
import org.junit.Test;

public class ClassicLayerSequencerTest
{
  // crossings of the returned order, pair by pair of edges between adjacent layers
  private static int count(Path[] layers,NodeMap layerOf)
  {
    int[] pos=new int[64];
    for(Path p:layers)
    {
      int i=0;
      for(NodeCursor nc=p.nodes();nc.ok();nc.next()) pos[nc.node().index()]=i++;
    }
    int c=0;
    for(Path p:layers)
      for(NodeCursor a=p.nodes();a.ok();a.next())
        for(NodeCursor b=p.nodes();b.ok();b.next())
          for(EdgeCursor ea=a.node().edges();ea.ok();ea.next())
            for(EdgeCursor eb=b.node().edges();eb.ok();eb.next())
              if(pos[a.node().index()]<pos[b.node().index()]
                && pos[ea.edge().target().index()]>pos[eb.edge().target().index()]) c++;
    return c;
  }

  private Path[] sequence(ClassicLayerSequencer s,int[] layer,int[][] edges,int expected)
  {
    Graph g=new Graph();
    NodeMap layerOf=g.createNodeMap();
    Node[] n=new Node[layer.length];
    for(int i=0;i<n.length;i++)
    {
      n[i]=g.createNode();
      layerOf.setInt(n[i],layer[i]);
    }
    for(int[] e:edges) g.createEdge(n[e[0]],n[e[1]]);
    Path[] result=s.sequenceLayers(g,layerOf,3);
    for(int i=0;i<result.length;i++)
      for(NodeCursor nc=result[i].nodes();nc.ok();nc.next()) assertEquals(i,layerOf.getInt(nc.node()));
    assertEquals(expected,s.getCrossings());
    assertEquals(expected,count(result,layerOf));
    return result;
  }

  @Test
  public void crossingsMatchTheReturnedOrder()
  {
    ClassicLayerSequencer s=new ClassicLayerSequencer();
    s.setTimeLimit(1000);
    // K(3,3) between layers 1 and 2 always has 3 * 3 = 9 crossings
    int[] layer={0,1,1,1,2,2,2};
    Path[] r=sequence(s,layer,new int[][]{{0,1},{0,2},{0,3},{1,4},{1,5},{1,6},{2,4},{2,5},{2,6},{3,4},{3,5},{3,6}},9);
    assertEquals(3,r[1].size());
  }
}
