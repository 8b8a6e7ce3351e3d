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
  public static final Object LEFT_KEY="layout.hierarchic.LayoutKeys.LEFT_KEY";
  /**
   * Node DataProvider key: extra space (double) kept free right of a node.
   */
  public static final Object RIGHT_KEY="layout.hierarchic.LayoutKeys.RIGHT_KEY";
  /**
   * Gap between two real nodes of a row (nodeSpacing in LayoutBase).
   */
  public void setNodeDistance(double distance);
  public void setLayerDistance(double distance);
  /**
   * Gap used when a dummy node is one of the neighbours (dummySpacing in LayoutBase).
   */
  public void setEdgeDistance(double distance);
  /**
   * Gap between a node and an edge. LayoutBase.gap() takes the least of this and the two above.
   */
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
