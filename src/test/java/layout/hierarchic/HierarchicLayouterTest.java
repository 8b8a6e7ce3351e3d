package layout.hierarchic;

import static org.junit.Assert.*;

import app.geom.Point;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.PointCursor;
import app.layout.Graph;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import org.junit.Test;

public class HierarchicLayouterTest
{
  private Graph g;
  private Node[] n;
  private Edge[] e;
  // layers 0 | 1 2 | 3 4 5 | 6 7 8 9; 0->9, 1->6 and 2->8 are long, a crossing-free order exists
  private static final int[][] DAG={{0,1},{0,2},{1,3},{1,4},{2,5},{3,6},{4,7},{5,8},{5,9},{0,9},{1,6},{2,8}};

  private void build(int count,int[][] edges)
  {
    g=new Graph();
    n=new Node[count];
    for(int i=0;i<count;i++)
    {
      n[i]=g.createNode();
      // Widths cycle through 30, 40 and 50, so neighbouring nodes differ in width.
      g.setSize(n[i],30+10*(i%3),30);
    }
    e=new Edge[edges.length];
    for(int i=0;i<edges.length;i++) e[i]=g.createEdge(n[edges[i][0]],n[edges[i][1]]);
  }

  private List<Point> path(Edge e)
  {
    List<Point> p=new ArrayList<Point>();
    for(PointCursor pc=g.getPath(e).cursor();pc.ok();pc.next()) p.add((Point)pc.current());
    return p;
  }

  private List<Double> layerYs()
  {
    TreeSet<Double> ys=new TreeSet<Double>();
    // Nodes of a layer share a centre y, so the sorted distinct ys give the layers in order.
    for(Node v:n) ys.add(g.getCenterY(v));
    return new ArrayList<Double>(ys);
  }

  // x of e's route at height y
  private double xAt(Edge e,double y)
  {
    List<Point> p=path(e);
    for(int i=1;i<p.size();i++)
    {
      Point a=p.get(i-1),b=p.get(i);
      // The segment spans y when its ends lie on opposite sides or touch it; flat segments are
      // skipped, as they would divide by zero.
      if((a.getY()-y)*(b.getY()-y)<=0 && a.getY()!=b.getY())
        return a.getX()+(b.getX()-a.getX())*(y-a.getY())/(b.getY()-a.getY());
    }
    // NaN when the route does not reach y; every comparison with NaN is false, so such a pair
    // counts no crossing.
    return Double.NaN;
  }

  /**
   * Asserts the layer of every node, no overlap within a layer, and routes that run monotonically
   * down, or up for the edges listed as back edges. Returns the crossings of the drawing.
   */
  private int assertLayout(int[] layer,int... back)
  {
    List<Double> ys=layerYs();
    for(int i=0;i<n.length;i++)
    {
      // The layer is the index of the node's y among the distinct ys, so layers must be numbered
      // from 0 without gaps.
      assertEquals("layer of n"+i,layer[i],ys.indexOf(g.getCenterY(n[i])));
      // Only the pair with i left of j is checked: i must end before j starts.
      for(int j=0;j<n.length;j++)
        if(i!=j && layer[i]==layer[j] && g.getX(n[i])<=g.getX(n[j]))
          assertTrue("n"+i+" overlaps n"+j,g.getX(n[i])+g.getWidth(n[i])<=g.getX(n[j]));
    }
    List<Edge> edges=new ArrayList<Edge>();
    for(EdgeCursor ec=g.edges();ec.ok();ec.next())
    {
      Edge e=ec.edge();
      // Self-loops have no monotone direction and are left out of both checks.
      if(e.isSelfLoop()) continue;
      edges.add(e);
      boolean up=false;
      for(int b:back) up|=e==this.e[b];
      List<Point> p=path(e);
      for(int i=1;i<p.size();i++)
        assertTrue("direction of "+e,up ? p.get(i).getY()<p.get(i-1).getY() : p.get(i).getY()>p.get(i-1).getY());
    }
    int crossings=0;
    // Two routes cross when their order swaps between adjacent layers; a shared endpoint gives 0
    // and does not count. Each pair is met as (e,f) and (f,e), hence the halving.
    for(int k=1;k<ys.size();k++)
      for(Edge e:edges)
        for(Edge f:edges)
          if((xAt(e,ys.get(k-1))-xAt(f,ys.get(k-1)))*(xAt(e,ys.get(k))-xAt(f,ys.get(k)))<-1e-9) crossings++;
    return crossings/2;
  }

  @Test
  public void dagLayersOrderAndBends()
  {
    build(10,DAG);
    new HierarchicLayouter().doLayout(g);
    assertEquals(0,assertLayout(new int[]{0,1,1,2,2,2,3,3,3,3}));
    List<Double> ys=layerYs();
    for(EdgeCursor ec=g.edges();ec.ok();ec.next())
    {
      Edge e=ec.edge();
      int span=ys.indexOf(g.getCenterY(e.target()))-ys.indexOf(g.getCenterY(e.source()));
      List<Point> p=path(e);
      if(span==1) assertEquals(2,p.size());
      else assertTrue("bends of "+e,p.size()>2);
      // Every bend lies at the y of some layer.
      for(int i=1;i<p.size()-1;i++) assertTrue(ys.contains(p.get(i).getY()));
    }
  }

  @Test
  public void cycleEdgesKeepTheirDirection()
  {
    // 2->0 and 4->3 close the cycles the search meets
    build(5,new int[][]{{0,1},{1,2},{2,0},{2,3},{3,4},{4,3}});
    HierarchicLayouter layouter=new HierarchicLayouter();
    // the base stage would draw the two edges between 3 and 4 apart by itself
    layouter.setParallelEdgeLayouterEnabled(false);
    layouter.doLayout(g);
    // e[2] (2->0) and e[5] (4->3) are the ones drawn upward.
    assertLayout(new int[]{0,1,2,3,4},2,5);
    // The layouter must not leave these edges reversed in the graph.
    assertSame(n[2],e[2].source());
    assertSame(n[0],e[2].target());
    // the two edges between 3 and 4 are drawn apart
    assertNotEquals(path(e[4]).get(0),path(e[5]).get(path(e[5]).size()-1));
  }

  @Test
  public void selfLoopIsRoutedAroundItsNode()
  {
    build(3,new int[][]{{0,1},{1,1},{1,2}});
    new HierarchicLayouter().doLayout(g);
    assertLayout(new int[]{0,1,2});
    // layer gap 60 plus one loop ring of 20 above n1
    assertEquals(110,g.getY(n[1]),1e-9);
    // n1's out-edges are the loop and 1->2; either may come first.
    Edge loop=n[1].firstOutEdge().isSelfLoop() ? n[1].firstOutEdge() : n[1].firstOutEdge().nextOutEdge();
    List<Point> p=path(loop);
    assertTrue(p.size()>3);
    // from the top side to the left side, the bends outside the node
    assertEquals(g.getY(n[1]),p.get(0).getY(),1e-9);
    // The loop starts on n1's top side and ends on its left side.
    assertEquals(g.getX(n[1]),p.get(p.size()-1).getX(),1e-9);
    for(int i=1;i<p.size()-1;i++)
      assertTrue(p.get(i).getX()<g.getX(n[1]) || p.get(i).getY()<g.getY(n[1]));
  }

  @Test
  public void everyStyleGivesAValidLayout()
  {
    byte[] styles={HierarchicLayouter.STYLE_TREE,HierarchicLayouter.STYLE_DEFAULT,
      HierarchicLayouter.STYLE_COMPACT,HierarchicLayouter.STYLE_SPREAD,HierarchicLayouter.STYLE_STRAIGHT};
    for(byte style:styles)
    {
      HierarchicLayouter layouter=new HierarchicLayouter();
      layouter.setPositionStyle(style);
      assertEquals(style,layouter.getPositionStyle());
      // an empty graph still gets one layer for the sequencer
      layouter.doLayout(new Graph());
      build(10,DAG);
      layouter.doLayout(g);
      assertLayout(new int[]{0,1,1,2,2,2,3,3,3,3});
      build(9,new int[][]{{0,2},{2,7},{2,4},{4,6},{1,2},{6,8},{2,5},{1,3},{7,8}});
      layouter.doLayout(g);
      assertLayout(new int[]{0,0,1,1,2,2,3,2,4});
      // A root with three children of one width sits over the middle child. Compact keeps the
      // first of the equally narrow alignments, where the root follows its first child.
      build(4,new int[][]{{0,1},{0,2},{0,3}});
      // The children get one width, so the middle one's centre lies midway.
      for(int i=1;i<4;i++) g.setSize(n[i],30,30);
      layouter.doLayout(g);
      assertLayout(new int[]{0,1,1,1});
      double[] x={g.getCenterX(n[1]),g.getCenterX(n[2]),g.getCenterX(n[3])};
      java.util.Arrays.sort(x);
      // Children are sorted by centre x; compact expects the root over the leftmost, the others
      // over the middle one.
      assertEquals("style "+style,x[style==HierarchicLayouter.STYLE_COMPACT ? 0 : 1],g.getCenterX(n[0]),1e-9);
      // and a child of three parents sits under the middle parent, except in the tree style, which
      // packs the lowest layer from the left
      build(4,new int[][]{{0,3},{1,3},{2,3}});
      for(int i=0;i<4;i++) g.setSize(n[i],30,30);
      layouter.doLayout(g);
      x=new double[]{g.getCenterX(n[0]),g.getCenterX(n[1]),g.getCenterX(n[2])};
      java.util.Arrays.sort(x);
      if(style!=HierarchicLayouter.STYLE_TREE) assertEquals("style "+style,x[1],g.getCenterX(n[3]),1e-9);
    }
  }

  @Test
  public void timeLimitReachesTheSequencer()
  {
    // A one-element array, as the anonymous class may not assign a captured local.
    final long[] limit={-1};
    HierarchicLayouter layouter=new HierarchicLayouter();
    layouter.setSequencer(new ClassicLayerSequencer()
    {
      public void setTimeLimit(long l)
      {
        limit[0]=l;
        super.setTimeLimit(l);
      }
    });
    layouter.setTimeLimit(5000);
    build(10,DAG);
    layouter.doLayout(g);
    // The sequencer must receive a limit above 4000 and no more than the overall 5000.
    assertTrue(limit[0]>4000 && limit[0]<=5000);
  }
}
