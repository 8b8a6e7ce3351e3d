package graph.util.heap;

import app.graph.Node;

/**
 * A min-priority queue of nodes keyed by a double distance.
 **/
public interface DistanceQueue {

  /**
   * Inserts <code>n</code> with the given key.
   **/
  void add(Node n, double key);

  /**
   * Returns true when no node is queued. removeMin throws in that state.
   */
  boolean isEmpty();

  /**
   * Removes and returns a node with minimum key.
   **/
  Node removeMin();

  /**
   * Lowers the key of the queued node <code>n</code>; does nothing if
   * <code>n</code> is not queued.
   **/
  void decreaseKey(Node n, double key);

  /**
   * Returns true while <code>n</code> is queued, i.e. added and not yet
   * removed.
   **/
  boolean contains(Node n);
}
