package layout.hierarchic;

import static org.junit.Assert.*;

import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeMap;
import app.layout.Graph;
import org.junit.Test;

public class LongestPathLayererTest
{
  @Test
  public void layersFollowLongestPathsAndCyclesAreReversed()
  {
    Graph g=new Graph();
    Node[] n=new Node[4];
    for(int i=0;i<4;i++) n[i]=g.createNode();
    g.createEdge(n[0],n[1]);
    g.createEdge(n[1],n[2]);
    g.createEdge(n[0],n[2]);
    // the search from n0 meets 2->1 while n1 is on its stack
    Edge back=g.createEdge(n[2],n[1]);
    g.createEdge(n[3],n[3]);
    g.createEdge(n[3],n[2]);
    NodeMap layers=g.createNodeMap();
    EdgeList backEdges=new EdgeList();
    assertEquals(3,new LongestPathLayerer().assignLayers(g,layers,backEdges));
    int[] expected={0,1,2,0};
    for(int i=0;i<4;i++) assertEquals(expected[i],layers.getInt(n[i]));
    assertEquals(1,backEdges.size());
    assertSame(back,backEdges.first());
    assertSame(n[1],back.source());
  }
}
