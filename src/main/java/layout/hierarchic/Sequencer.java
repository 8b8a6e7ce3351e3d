package layout.hierarchic;

import app.layout.Graph;
import app.graph.NodeMap;
import app.graph.Path;

/**
 * Orders the nodes within their layers.
 */
public interface Sequencer
{
  /**
   * layers.getInt(node) lies in 0 to layerCount - 1. Returns the layers, each left to right.
   */
  public Path[] sequenceLayers(Graph graph,NodeMap layers,int layerCount);
}
