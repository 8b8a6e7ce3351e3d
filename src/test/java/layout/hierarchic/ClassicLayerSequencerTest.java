package layout.hierarchic;

import static org.junit.Assert.*;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeVisitor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.graph.Path;
import app.layout.EdgeDataKeys;
import app.layout.Graph;
import app.layout.PortType;
import org.junit.Test;

public class ClassicLayerSequencerTest
{
  // crossings of the returned order, pair by pair of edges between adjacent layers
  private static int count(Path[] layers,NodeMap layerOf)
  {
    // Node indices must stay below 64; pos holds each node's place within its own layer.
    int[] pos=new int[64];
    for(Path p:layers)
    {
      int i=0;
      for(NodeCursor nc=p.nodes();nc.ok();nc.next()) pos[nc.node().index()]=i++;
    }
    int c=0;
    // A pair counts when a stands left of b but a's edge ends right of b's edge.
    for(Path p:layers)
      for(NodeCursor a=p.nodes();a.ok();a.next())
        for(NodeCursor b=p.nodes();b.ok();b.next())
          for(EdgeCursor ea=a.node().edges();ea.ok();ea.next())
            for(EdgeCursor eb=b.node().edges();eb.ok();eb.next())
              if(pos[a.node().index()]<pos[b.node().index()]
                && pos[ea.edge().target().index()]>pos[eb.edge().target().index()]) c++;
    return c;
  }

  // groups and ports (source port side codes, 0 for none) may be null; the ports must cost
  // nothing in the order returned, since count leaves them out
  private Path[] sequence(ClassicLayerSequencer s,int[] layer,int[][] edges,Object[] groups,byte[] ports,int expected)
  {
    Graph g=new Graph();
    NodeMap layerOf=g.createNodeMap();
    NodeMap groupOf=g.createNodeMap();
    EdgeVisitor portOf=g.createEdgeMap();
    Node[] n=new Node[layer.length];
    int layers=0;
    for(int i=0;i<n.length;i++)
    {
      n[i]=g.createNode();
      layerOf.setInt(n[i],layer[i]);
      // Layers are numbered from 0, so their count is the highest layer plus 1.
      layers=Math.max(layers,layer[i]+1);
      if(groups!=null) groupOf.set(n[i],groups[i]);
    }
    for(int i=0;i<edges.length;i++)
    {
      Edge e=g.createEdge(n[edges[i][0]],n[edges[i][1]]);
      // A code of 0 leaves the edge without a source port.
      if(ports!=null && ports[i]!=0) portOf.set(e,PortType.of(ports[i]));
    }
    if(groups!=null) g.addDataProvider(ClassicLayerSequencer.GROUP_KEY,groupOf);
    if(ports!=null) g.addDataProvider(EdgeDataKeys.SOURCE_PORT,portOf);
    s.setTimeLimit(1000);
    Path[] result=s.sequenceLayers(g,layerOf,layers);
    // Path i must hold exactly the nodes of layer i.
    for(int i=0;i<result.length;i++)
      for(NodeCursor nc=result[i].nodes();nc.ok();nc.next()) assertEquals(i,layerOf.getInt(nc.node()));
    // The reported count must describe the order actually returned.
    assertEquals(expected,s.getCrossings());
    assertEquals(expected,count(result,layerOf));
    return result;
  }

  @Test
  public void crossingsMatchTheReturnedOrder()
  {
    ClassicLayerSequencer s=new ClassicLayerSequencer();
    // The left and right ports on n1's edges make some flip rounds end worse than they began. Such
    // a round must not count, or a restart that reached 1 loses to one that reached 2.
    sequence(s,new int[]{0,2,3,4,3,4,3,1,2,3},new int[][]{{1,4},{4,5},{1,6},{6,3},{1,2},{0,7},{7,8},{8,9},{9,3}},
      null,new byte[]{8,0,4,0,0,0,0,0,0},1);
    // K(3,3) between layers 1 and 2 always has 3 * 3 = 9 crossings. The same sequencer, now on a
    // graph with more edges and no ports, must not use the port flags of the last graph.
    int[] layer={0,1,1,1,2,2,2};
    Path[] r=sequence(s,layer,new int[][]{{0,1},{0,2},{0,3},{1,4},{1,5},{1,6},{2,4},{2,5},{2,6},{3,4},{3,5},{3,6}},null,null,9);
    // All three middle nodes stay in layer 1.
    assertEquals(3,r[1].size());
  }

  @Test
  public void groupsStayTogether()
  {
    // n1 has no group key, so it is no member of group 0 and may not split it
    Path[] r=sequence(new ClassicLayerSequencer(),new int[]{0,0,0},new int[0][],new Object[]{0,null,0},null,0);
    // The second node of layer 0 must not be n1, which would stand between the two group members.
    assertNotEquals(1,((Node)r[0].firstCell().succ().getInfo()).index());
    // n4 lies between the members n2 and n3 of group 0 and crosses less before them
    sequence(new ClassicLayerSequencer(),new int[]{1,1,0,0,0},new int[][]{{3,0},{2,1},{4,1}},new Object[]{null,null,0,0,null},null,0);
    // Below n0 run the chains n1-n3 and n2. The deeper one ends in n3, which shares group 0 with
    // n4. n6 to n9 add a crossing, so segment flipping runs. Then the same upside down.
    int[] layer={0,1,1,2,2,3,0,0,1,1};
    int[][] edges={{0,1},{0,2},{1,3},{3,5},{2,4},{6,8},{6,9},{7,8},{7,9}};
    Object[] groups={null,null,null,0,0,null,null,null,null,null};
    sequence(new ClassicLayerSequencer(),layer,edges,groups,null,1);
    // Layers 0..3 become 3..0 and every edge is reversed, so the same case runs bottom-up and must
    // again give 1 crossing.
    for(int i=0;i<layer.length;i++) layer[i]=3-layer[i];
    for(int[] e:edges)
    {
      int source=e[0];
      e[0]=e[1];
      e[1]=source;
    }
    sequence(new ClassicLayerSequencer(),layer,edges,groups,null,1);
  }
}
