/*
 * Lays out a graph in layers: each node gets a layer from the Layerer, back edges are marked,
 * edges spanning several layers become chains of 1-by-1 dummy nodes, the Sequencer orders each
 * layer and the positioner places the nodes. Afterwards each long edge gets its path from the bend
 * points of its dummy chain, nearly collinear bends are removed and back edges are reversed to
 * their original direction. Distance settings live in fields and are pushed into the positioner
 * both by the setters and again at the start of each layout. Node and edge maps are created per
 * run and disposed at its end.
 */
package layout.hierarchic;

import app.layout.AbstractLayouter;
import app.layout.EdgeDataKeys;
import app.layout.EdgeLayout;
import app.layout.EdgeLayoutUtils;
import app.layout.Graph;
import app.util.Log;
import app.geom.Point;
import app.geom.Polyline;
import app.graph.CellList;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeVisitor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.graph.Path;
import app.graph.PointCursor;

import java.util.Vector;

public class HierarchicLayouter extends AbstractLayouter implements EdgeDataKeys
{
  public static final byte STYLE_TREE=0;
  public static final byte STYLE_DEFAULT=1;
  public static final byte STYLE_COMPACT=2;
  public static final byte STYLE_SPREAD=3;
  public static final byte STYLE_STRAIGHT=4;
  public static final byte DIRECTION_DOWN=0;
  public static final byte DIRECTION_UP=1;
  /**
   * Only read by doLayoutCore, where STYLE_DEFAULT turns on compacting in the SpacingCalculator;
   * the default STYLE_TREE leaves it off.
   */
  private byte layoutStyle=STYLE_TREE;
  private long startTime;
  /**
   * Milliseconds counted from the start of doLayoutCore; computeSequence hands the remainder to a
   * ClassicLayerSequencer.
   */
  private long timeLimit=Integer.MAX_VALUE;
  private boolean fixedLayering=true;
  /**
   * Tolerance in x below which simplifyEdgePaths drops a bend.
   */
  private int minimumDistance=1;
  private double layerDistance=60;
  private double nodeDistance=20;
  private double edgeDistance=20;
  private double nodeToEdgeDistance=20;
  private boolean bridgingEnabled=true;
  private Layerer layerer;
  private Sequencer sequencer;
  private LayoutKeys positioner;
  public HierarchicLayouter()
  {
    setPositionStyle(STYLE_TREE);
    setVerbose(false);
    setIncremental(false);
    // doLayoutCore routes self-loops itself, through the SpacingCalculator's EdgeRouter
    setSelfLoopLayouterEnabled(false);
    layerer=new LongestPathLayerer();
    sequencer=new ClassicLayerSequencer();
    // This replaces the TreePositioner chosen above, so a new instance lays out with a
    // CoordinateAssigner.
    positioner=new CoordinateAssigner();
  }
  public void setLayoutStyle(byte style)
  {
    layoutStyle=style;
  }
  public byte getLayoutStyle()
  {
    return layoutStyle;
  }
  public void setPositionStyle(byte style)
  {
    Log.log(this,"Set Layout style: "+style);
    switch(style)
    {
    // The new positioner gets no distance settings here; doLayoutCore pushes them before each
    // layout.
    case STYLE_TREE:positioner=new TreePositioner();break;
    case STYLE_DEFAULT:positioner=new CoordinateAssigner();break;
    case STYLE_COMPACT:positioner=new CompactPositioner();break;
    case STYLE_SPREAD:positioner=new SpreadPositioner();break;
    case STYLE_STRAIGHT:positioner=new RowBalancer();break;
    // Any unknown style falls back to a CoordinateAssigner.
    default:positioner=new CoordinateAssigner();
    }
  }
  public byte getPositionStyle()
  {
    // The first matching check wins, and -1 is returned for a positioner of none of these types,
    // such as one set through setPositioner.
    if(positioner instanceof CompactPositioner) return STYLE_COMPACT;
    if(positioner instanceof CoordinateAssigner) return STYLE_DEFAULT;
    if(positioner instanceof SpreadPositioner) return STYLE_SPREAD;
    if(positioner instanceof TreePositioner) return STYLE_TREE;
    if(positioner instanceof RowBalancer) return STYLE_STRAIGHT;
    return (byte)-1;
  }
  public void setLayerer(Layerer layerer)
  {
    this.layerer=layerer;
  }
  public Layerer getLayerer()
  {
    return layerer;
  }
  public void setSequencer(Sequencer sequencer)
  {
    this.sequencer=sequencer;
  }
  public Sequencer getSequencer()
  {
    return sequencer;
  }
  public void setPositioner(LayoutKeys positioner)
  {
    this.positioner=positioner;
    // Only node and layer distances are copied now; edge and node-to-edge distances follow in
    // doLayoutCore.
    this.positioner.setNodeDistance(nodeDistance);
    this.positioner.setLayerDistance(layerDistance);
  }
  public boolean isBridgingEnabled()
  {
    return bridgingEnabled;
  }
  public void setNodeDistance(double nodeDistance)
  {
    this.nodeDistance=nodeDistance;
    positioner.setNodeDistance(nodeDistance);
  }
  public double getNodeDistance()
  {
    return nodeDistance;
  }
  public void setEdgeDistance(double edgeDistance)
  {
    this.edgeDistance=edgeDistance;
    positioner.setEdgeDistance(edgeDistance);
  }
  public double getEdgeDistance()
  {
    return edgeDistance;
  }
  public void setLayerDistance(double layerDistance)
  {
    this.layerDistance=layerDistance;
    positioner.setLayerDistance(layerDistance);
  }
  public double getLayerDistance()
  {
    return layerDistance;
  }
  public void setFixedLayering(boolean fixedLayering)
  {
    this.fixedLayering=fixedLayering;
  }
  public boolean isFixedLayering()
  {
    return fixedLayering;
  }
  public void setTimeLimit(long timeLimit)
  {
    this.timeLimit=timeLimit;
  }
  public long getTimeLimit()
  {
    return timeLimit;
  }
  public void setMinimumDistance(int minimumDistance)
  {
    this.minimumDistance=minimumDistance;
  }
  public int getMinimumDistance()
  {
    return minimumDistance;
  }
  public boolean canLayoutCore(Graph graph)
  {
    // Accepts every graph.
    return true;
  }
  public void doLayoutCore(Graph graph)
  {
    startTime=System.currentTimeMillis();
    // Final paths are built from this run's dummy chains, so bends are cleared first.
    EdgeLayoutUtils.clearEdgeBends(graph,false);
    NodeMap layers=graph.createNodeMap();
    NodeMap dummyEdges=graph.createNodeMap();
    // reversed is a flag map shared with CycleBreaker and SpacingCalculator; dummyEdges maps each
    // dummy node to the edge it replaces.
    EdgeVisitor reversed=graph.createEdgeMap();
    EdgeList backedges=new EdgeList();
    CycleBreaker cycleBreaker=
      new CycleBreaker(graph,layers,dummyEdges,reversed);
    cycleBreaker.setReverseCycles(true);
    SpacingCalculator spacingCalculator=
      new SpacingCalculator(graph,layers,dummyEdges,reversed);
    spacingCalculator.setCompacting
      (getLayoutStyle()==HierarchicLayouter.STYLE_DEFAULT);
    spacingCalculator.setSpacing(getEdgeDistance());
    positioner.setNodeDistance(nodeDistance);
    positioner.setLayerDistance(layerDistance);
    positioner.setEdgeDistance(edgeDistance);
    positioner.setNodeToEdgeDistance(nodeToEdgeDistance);
    positioner.setDummyEdges(dummyEdges);
    // prepare and finish bracket layer assignment, which returns the layer count and collects back
    // edges.
    spacingCalculator.prepare();
    int layerCount=layerer.assignLayers(graph,layers,backedges);
    spacingCalculator.finish();
    // back edges are marked as reversed and get their end points swapped
    EdgeCursor backedgeCursor=backedges.edges();
    while(backedgeCursor.ok())
    {
      Edge edge=backedgeCursor.edge();
      reversed.setBool(edge,true);
      Point sourcePoint=graph.getSourcePointRel(edge);
      graph.setSourcePointRel(edge,graph.getTargetPointRel(edge));
      graph.setTargetPointRel(edge,sourcePoint);
      backedgeCursor.next();
    }
    // Dummy insertion needs the final layer numbers, so it follows layering.
    insertDummyNodes(graph,layers,dummyEdges);
    layerCount=spacingCalculator.layerSpan(layerCount);
    Path[] sequence=computeSequence(graph,layers,layerCount);
    // Each stage returns a layer array that replaces the previous one, so the call order is the
    // order of the transformations.
    sequence=spacingCalculator.spacePaths(sequence);
    sequence=cycleBreaker.restorePaths(sequence);
    sequence=spacingCalculator.collectPaths(sequence);
    // Positioning includes the dummy nodes, so their positions become the bend points of long
    // edges.
    positioner.positionNodes(graph,sequence,layers);
    spacingCalculator.applySpacing(spacingCalculator.computeSpacing(sequence));
    cycleBreaker.setSpacingInfo(spacingCalculator.getSpacingInfo());
    // Dummy chains are folded back before simplifying, since simplifyEdgePaths works on the
    // restored real edges; directions are restored last.
    restoreDummyPaths(graph,dummyEdges);
    simplifyEdgePaths(graph);
    restoreEdgeDirections(graph,backedges);
    spacingCalculator.release();
    graph.disposeEdgeMap(reversed);
    graph.disposeNodeMap(dummyEdges);
    graph.disposeNodeMap(layers);
  }
  protected Path[] computeSequence(Graph graph,NodeMap layers,
    int layerCount)
  {
    if(sequencer instanceof ClassicLayerSequencer)
    {
      ClassicLayerSequencer classicSequencer=(ClassicLayerSequencer)sequencer;
      classicSequencer.setFlipping(fixedLayering);
      // Example: a limit of 1000 with 300 ms already spent leaves 700 for sequencing.
      long time=System.currentTimeMillis()-startTime;
      classicSequencer.setTimeLimit(timeLimit-time);
    }
    return sequencer.sequenceLayers(graph,layers,layerCount);
  }
  private void restoreEdgeDirections(Graph graph,EdgeList backedges)
  {
    Graph g=graph;
    EdgeCursor backedgeCursor=backedges.edges();
    while(backedgeCursor.ok())
    {
      Edge edge=backedgeCursor.edge();
      // Absolute end points are taken before reversing so they can be put on the swapped ends; the
      // bend list is reversed to run from the new source.
      Point sp=g.getSourcePointAbs(edge);
      Point tp=g.getTargetPointAbs(edge);
      g.reverseEdge(edge);
      g.setPoints(edge,g.getPoints(edge).reversed());
      g.setTargetPointAbs(edge,sp);
      g.setSourcePointAbs(edge,tp);
      backedgeCursor.next();
    }
  }
  private void restoreDummyPaths(Graph graph,NodeMap dummyEdges)
  {
    Graph g=graph;
    NodeCursor dummyNodeCursor=g.nodes();
    while(dummyNodeCursor.ok())
    {
      Node node=dummyNodeCursor.node();
      Edge realEdge=(Edge)dummyEdges.get(node);
      // Once the real edge is unhidden below, contains is true, so the other dummies of the same
      // chain skip this block.
      if(realEdge!=null && !g.contains(realEdge))
      {
        // walk back to the first dummy node of the chain
        Node pred=node.inEdges().edge().source();
        // Following the single in-edge of each dummy leads back to the chain's first dummy.
        while(dummyEdges.get(pred)!=null)
        {
          node=pred;
          pred=node.inEdges().edge().source();
        }
        g.unhide(realEdge);
        Edge edge=node.firstInEdge();
        CellList points=new CellList();
        // Each chain edge adds its source point, its bends and its target point unless equal to
        // the source; the edge into the real target is handled after the loop.
        while(dummyEdges.get(edge.target())!=null)
        {
          Point sp=g.getSourcePointAbs(edge);
          points.add(sp);
          points.addAll(g.getPoints(edge).toVector());
          Point tp=g.getTargetPointAbs(edge);
          if(!tp.equals(sp)) points.add(tp);
          edge=edge.target().firstOutEdge();
        }
        Point sp=g.getSourcePointAbs(edge);
        points.add(sp);
        points.addAll(g.getPoints(edge).toVector());
        Point tp=g.getTargetPointAbs(edge);
        if(!tp.equals(sp)) points.add(tp);
        g.setPath(realEdge,points);
      }
      dummyNodeCursor.next();
    }
    dummyNodeCursor=g.nodes();
    // A second pass removes the dummy nodes once every real edge has its path.
    while(dummyNodeCursor.ok())
    {
      if(dummyEdges.get(dummyNodeCursor.node())!=null)
        g.removeNode(dummyNodeCursor.node());
      dummyNodeCursor.next();
    }
  }
  // drops bends that lie (almost) on the line between their neighbours
  private void simplifyEdgePaths(Graph graph)
  {
    Edge edge;
    EdgeCursor edges=graph.edges();
    while(edges.ok())
    {
      edge=edges.edge();
      EdgeLayout layout=graph.getLayout(edge);
      if(layout.size()>0)
      {
        // Only inner points are ever added, so the first and last path points never become bends.
        Vector segments=new Vector(layout.size());
        PointCursor pc=graph.getPath(edge).cursor();
        Point p0=(Point)pc.current(); pc.next();
        double x0=p0.getX(); double y0=p0.getY();
        if(pc.ok())
        {
          Point p1=(Point)pc.current(); pc.next();
          double x1=p1.getX(); double y1=p1.getY();
          while(pc.ok())
          {
            Point p2=(Point)pc.current(); pc.next();
            double x2=p2.getX(); double y2=p2.getY();
            // The x of line p0-p2 at height y1 is compared with x1. Example: p0 (0,0), p1 (5,50),
            // p2 (0,100) differ by 5, kept for the default 1. If p0 and p2 share a y, division
            // gives infinity or NaN and the point is kept.
            if(!(Math.abs((x0-x2)*(y1-y2)/(y0-y2)+x2-x1)<minimumDistance))
            {
              segments.add(p1);
              // Only a kept point becomes the new anchor, so a run of dropped points is measured
              // against the last kept one.
              x0=x1;
              y0=y1;
            }
            p1=p2;
            x1=x2;
            y1=y2;
          }
        }
        // Bends are replaced only when at least one was dropped.
        if(segments.size()<layout.size())
          graph.setPoints(edge,new Polyline(segments));
      }
      edges.next();
    }
  }
  // replaces edges spanning several layers by chains of dummy nodes
  private void insertDummyNodes(Graph graph,NodeMap layers,NodeMap dummyEdges)
  {
    EdgeCursor edgeCursor=graph.getEdgeList().edges();
    edgeCursor.rewind();
    while(edgeCursor.ok())
    {
      Node src=edgeCursor.edge().source();
      Node tgt=edgeCursor.edge().target();
      int layerDiff=layers.getInt(tgt)-layers.getInt(src);
      if(layerDiff>1)
      {
        Node pred,last=null;
        pred=src;
        while(layerDiff>1)
        {
          // For an edge from layer 1 to layer 4, dummies are created at layers 2 and 3, joined by
          // three edges.
          last=graph.createNode();
          graph.setSize(last,1,1);
          graph.setLocation(last,Point.ORIGIN);
          Edge edge=graph.createEdge(pred,last);
          // The first chain edge keeps the original source port and the last keeps the target
          // port.
          if(pred==src)
          {
            graph.setSourcePointRel(edge,
              graph.getSourcePointRel(edgeCursor.edge()));
          }
          layers.setInt(last,layers.getInt(pred)+1);
          // Each dummy records the edge it replaces, which restoreDummyPaths reads to rebuild that
          // edge.
          dummyEdges.set(last,edgeCursor.edge());
          pred=last;
          layerDiff--;
        }
        graph.setTargetPointRel(graph.createEdge(last,tgt),
          graph.getTargetPointRel(edgeCursor.edge()));
        // The original edge is hidden, not removed, so it can be unhidden later with its path; new
        // chain edges span one layer each, so they are never split again.
        graph.hide(edgeCursor.edge());
      }
      edgeCursor.next();
    }
  }
}
