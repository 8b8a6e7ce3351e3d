package layout.hierarchic;

import app.layout.Graph;
import app.graph.NodeMap;
import app.graph.Path;

/**
 * The positioner contract of HierarchicLayouter, plus the keys of the node margin providers a
 * positioner reads.
 */
public interface LayoutKeys
{
  /**
   * Node DataProvider key: extra space (double) kept free left of a node.
   */
  public static final Object X_OFFSET="layout.hierarchic.LayoutKeys.X_OFFSET";
  /**
   * Node DataProvider key: extra space (double) kept free right of a node.
   */
  public static final Object Y_OFFSET="layout.hierarchic.LayoutKeys.Y_OFFSET";
  public void setNodeDistance(double distance);
  public void setLayerDistance(double distance);
  public void setEdgeDistance(double distance);
  public void setNodeToEdgeDistance(double distance);
  /**
   * Maps each dummy node to the edge it stands for; real nodes are unmapped.
   */
  public void setDummyEdges(NodeMap dummyEdges);
  /**
   * Places the nodes of the ordered layers: layers[i] left to right, layer 0 at the top.
   */
  public void positionNodes(Graph graph,Path[] layers,NodeMap layerOf);
}
