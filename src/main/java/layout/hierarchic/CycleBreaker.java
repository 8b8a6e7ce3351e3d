package layout.hierarchic;

import app.layout.Graph;
import app.geom.Point;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeVisitor;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.graph.Path;

/**
 * Keeps the edges reversed to break cycles apart from the edges they now run beside. A cycle of
 * two edges between adjacent layers becomes two parallel edges once one is reversed; their ports
 * are moved to opposite sides so the two lines do not coincide.
 */
class CycleBreaker
{
  private Graph graph;
  private EdgeVisitor reversed;
  /**
   * Defaults to false, in which case restorePaths records no pairs.
   */
  private boolean reverseCycles;
  // pairs: a reversed edge followed by an edge it runs beside
  private EdgeList twins=new EdgeList();
  /**
   * reversed marks the reversed edges; layers and dummyEdges are not needed here.
   */
  CycleBreaker(Graph graph,NodeMap layers,NodeMap dummyEdges,EdgeVisitor reversed)
  {
    this.graph=graph;
    this.reversed=reversed;
  }
  // whether reversed edges are drawn apart from their parallel partners
  void setReverseCycles(boolean reverseCycles)
  {
    this.reverseCycles=reverseCycles;
  }
  /**
   * Finds, layer by layer, each reversed edge that shares both end nodes with an edge that was
   * not reversed. The paths are returned unchanged.
   */
  Path[] restorePaths(Path[] paths)
  {
    // Pairs are cleared on every call, so none carry over from an earlier layout, even when
    // disabled.
    twins.clear();
    if(!reverseCycles) return paths;
    for(int i=0;i<paths.length;i++)
    {
      for(NodeCursor nc=paths[i].nodes();nc.ok();nc.next())
      {
        // edges() yields both in- and out-edges of the node, and a reversed edge is met from both
        // of its ends.
        for(EdgeCursor ec=nc.node().edges();ec.ok();ec.next())
        {
          Edge edge=ec.edge();
          if(!reversed.getBool(edge)) continue;
          for(EdgeCursor other=nc.node().edges();other.ok();other.next())
          {
            if(other.edge().target()==edge.target() && !reversed.getBool(other.edge()))
            {
              // twins always grows by two: a reversed edge, then its partner. setSpacingInfo
              // relies on this pairing.
              twins.add(edge);
              twins.add(other.edge());
              // Only the first matching partner is taken for each reversed edge.
              break;
            }
          }
        }
      }
    }
    return paths;
  }
  /**
   * Moves both ports of each reversed edge found by restorePaths right by half the spacing and
   * those of its partner left, as far as the node widths allow.
   */
  void setSpacingInfo(double spacing)
  {
    EdgeCursor ec=twins.edges();
    while(ec.ok())
    {
      Edge edge=ec.edge();
      ec.next();
      Edge partner=ec.edge();
      ec.next();
      // Half the smaller of the spacing and the narrower end node. For example, spacing 20 and
      // widths 30 and 12 give d = 6.
      double d=Math.min(spacing,
        Math.min(graph.getWidth(edge.source()),graph.getWidth(edge.target())))/2;
      shift(edge,d);
      shift(partner,-d);
    }
  }
  private void shift(Edge edge,double d)
  {
    // Both port offsets are relative to their node and move by the same d.
    Point p=graph.getSourcePointRel(edge);
    graph.setSourcePointRel(edge,new Point(p.getX()+d,p.getY()));
    p=graph.getTargetPointRel(edge);
    graph.setTargetPointRel(edge,new Point(p.getX()+d,p.getY()));
  }
}
