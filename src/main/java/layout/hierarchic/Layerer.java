package layout.hierarchic;

import app.layout.Graph;
import app.graph.EdgeList;
import app.graph.NodeMap;

/**
 * Assigns each node a layer so that every edge points to a higher layer.
 */
public interface Layerer
{
  /**
   * Writes a 0-based layer per node into layers (setInt). Edges that close cycles are reversed in
   * the graph and appended to backEdges. Returns the number of layers.
   */
  public int assignLayers(Graph graph,NodeMap layers,EdgeList backEdges);
}
