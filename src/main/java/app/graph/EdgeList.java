package app.graph;

/**
 * A list of edges.
 **/
public class EdgeList extends CellList {

  public EdgeList() {
  }

  /** Returns a cursor over the edges. */
  public EdgeCursor edges() {
    // The cursor follows this list as it changes.
    return new CellCursor(this);
  }

  public Edge first() {
    // An element added as a non-Edge fails this cast.
    return (Edge) super.first();
  }

  public Edge popFirst() {
    return (Edge) super.popFirst();
  }
}
