package app.graph;

/**
 * A list of nodes.
 **/
public class Path extends CellList {

  public Path() {
  }

  public Path(Node n) {
    add(n);
  }

  /** Returns a cursor over the nodes. */
  public NodeCursor nodes() {
    return new CellCursor(this);
  }

  public Node first() {
    return (Node) super.first();
  }

  public Node last() {
    return (Node) super.last();
  }

  /** Removes the last node. */
  public void removeCurrent() {
    // The path must not be empty: lastCell is null then and removeCell fails.
    removeCell(lastCell());
  }
}
