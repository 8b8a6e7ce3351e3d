package app.graph;

/**
 * A cursor over a sequence of edges. A fresh cursor stands on the first
 * element.
 **/
public interface EdgeCursor {

  /** Returns true while the cursor stands on an element. */
  boolean ok();

  /** Moves to the next element. */
  void next();

  /** Moves to the first element. */
  void rewind();

  /** Returns the current edge. */
  Edge edge();

  /** Returns the number of elements of the whole sequence. */
  int size();
}
