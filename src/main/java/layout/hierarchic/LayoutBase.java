package layout.hierarchic;

import app.layout.Graph;
import app.graph.DataProvider;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.graph.Path;

/**
 * Base of the positioners. positionNodes gives every layer its y, layer distance apart, and
 * leaves the x coordinates to the subclass hook assignCoordinates.
 */
public abstract class LayoutBase implements LayoutKeys
{
  protected Graph graph;
  // non-null for dummy nodes
  NodeMap dummyNodes;
  // gap between two real nodes
  double nodeSpacing=20;
  // gap when a dummy node is involved
  double dummySpacing=20;
  // gap between a node and an edge
  double spacing=20;
  double layerDistance=60;
  public void setNodeDistance(double distance)
  {
    nodeSpacing=distance;
  }
  public void setLayerDistance(double distance)
  {
    layerDistance=distance;
  }
  /**
   * Stored as dummySpacing. setNodeToEdgeDistance below sets spacing.
   */
  public void setEdgeDistance(double distance)
  {
    dummySpacing=distance;
  }
  public void setNodeToEdgeDistance(double distance)
  {
    spacing=distance;
  }
  public void setDummyEdges(NodeMap dummyEdges)
  {
    // Only whether a node maps to null is ever tested.
    dummyNodes=dummyEdges;
  }
  public void positionNodes(Graph graph,Path[] layers,NodeMap layerOf)
  {
    // graph must be set before assignCoordinates, since distance reads the margin providers from
    // it.
    this.graph=graph;
    // y is set first, so assignCoordinates sees final rows.
    prepareRows(graph,layers);
    assignCoordinates(layers,layerOf);
  }
  /**
   * Sets x coordinates; y is already set. layerOf gives each node's index into layers.
   */
  protected abstract void assignCoordinates(Path[] layers,DataProvider layerOf);
  /**
   * Centres each row on one horizontal line. A row starts layerDistance below the lowest node of
   * the row above; row 0 starts at y 0.
   */
  void prepareRows(Graph g,Path[] rows)
  {
    double top=0;
    for(int r=0;r<rows.length;r++)
    {
      double height=0;
      for(NodeCursor nc=rows[r].nodes();nc.ok();nc.next())
        height=Math.max(height,g.getHeight(nc.node()));
      for(NodeCursor nc=rows[r].nodes();nc.ok();nc.next())
        g.setCenter(nc.node(),g.getCenterX(nc.node()),top+height/2);
      // An empty row still adds layerDistance.
      top+=height+layerDistance;
    }
  }
  /**
   * The gap between two neighbours of a row: nodeSpacing, or dummySpacing if one is a dummy, plus
   * the margins published under LEFT_KEY (left of right) and RIGHT_KEY (right of left).
   */
  double distance(Node left,Node right)
  {
    double d=nodeSpacing;
    // One dummy end is enough to use dummySpacing.
    if(dummyNodes!=null && (dummyNodes.get(left)!=null || dummyNodes.get(right)!=null))
      d=dummySpacing;
    DataProvider margin=graph.getDataProvider(LEFT_KEY);
    // For example, nodeSpacing 20, LEFT_KEY 5 on right and RIGHT_KEY 3 on left give 28.
    if(margin!=null) d+=margin.getDouble(right);
    margin=graph.getDataProvider(RIGHT_KEY);
    if(margin!=null) d+=margin.getDouble(left);
    return d;
  }
  // the smallest gap allowed between two neighbours of a row
  double gap()
  {
    // The least of the three gaps.
    return Math.min(spacing,Math.min(nodeSpacing,dummySpacing));
  }
}
