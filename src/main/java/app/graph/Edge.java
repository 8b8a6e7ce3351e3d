package app.graph;

/**
 * A directed edge of a {@link Graph}. Edges are created by
 * {@link Graph#createEdge(Node, Node)}.
 **/
public class Edge {

  Graph graph;
  int index;
  /**
   * present is false while hidden; graph turns null only on removal.
   */
  boolean present;
  Node source;
  Node target;
  /**
   * Links within the source's out-list and the target's in-list, kept by Graph.
   */
  Edge outNext;
  Edge outPrev;
  Edge inNext;
  Edge inPrev;

  Edge(Graph graph, Node source, Node target) {
    this.graph = graph;
    this.source = source;
    this.target = target;
  }

  /** Returns the position of this edge in the edge sequence of its graph. */
  public int index() {
    // Shifts when an earlier edge is hidden or removed; not updated while this edge is hidden.
    return index;
  }

  public Node source() {
    return source;
  }

  public Node target() {
    return target;
  }

  /** Returns the end node of this edge that is not n. */
  public Node opposite(Node n) {
    // For a self-loop both ends are n; for a node that is neither end, the source comes back.
    return n == source ? target : source;
  }

  /** Returns the next edge in the out-list of the source, or null. */
  public Edge nextOutEdge() {
    return outNext;
  }

  /** Returns the next edge in the in-list of the target, or null. */
  public Edge nextInEdge() {
    return inNext;
  }

  public boolean isSelfLoop() {
    return source == target;
  }

  public String toString() {
    return source + "->" + target;
  }
}
