package app.graph;

/**
 * A cursor over a snapshot of the nodes or edges of a graph. Elements that
 * leave the graph after the cursor was made are stepped over, so the cursor
 * survives the removal or hiding of its current element: next() then moves to
 * the element that followed it.
 **/
class ArrayCursor implements NodeCursor, EdgeCursor {

  private final Object[] elements;
  private final Graph graph;
  /**
   * Starts at 0; the snapshot is taken when the cursor is made, so its first element is alive
   * then.
   */
  private int pos;

  ArrayCursor(Object[] elements, Graph graph) {
    this.elements = elements;
    this.graph = graph;
  }

  private boolean alive(int i) {
    Object o = elements[i];
    if (o instanceof Edge) {
      return graph.contains((Edge) o);
    }
    // A hidden or removed node has graph null.
    return ((Node) o).graph == graph;
  }

  public boolean ok() {
    // pos runs to -1 off the front and to length off the back; both end ok().
    return pos >= 0 && pos < elements.length;
  }

  public void next() {
    do {
      pos++;
    } while (pos < elements.length && !alive(pos));
  }

  public void prev() {
    do {
      pos--;
    } while (pos >= 0 && !alive(pos));
  }

  public void rewind() {
    // Starting before the first slot lets next() skip dead leading elements.
    pos = -1;
    next();
  }

  public void toLast() {
    // Starting after the last slot lets prev() skip dead trailing elements.
    pos = elements.length;
    prev();
  }

  public Node node() {
    return (Node) elements[pos];
  }

  public Edge edge() {
    return (Edge) elements[pos];
  }

  public int size() {
    // Counts the whole snapshot, dead elements included.
    return elements.length;
  }
}
