package app.graph;

/**
 * A cursor over a sequence of nodes. A fresh cursor stands on the first
 * element.
 **/
public interface NodeCursor {

  /** Returns true while the cursor stands on an element. */
  boolean ok();

  /** Moves to the next element. */
  void next();

  /** Moves to the previous element. */
  void prev();

  /** Moves to the first element. */
  void rewind();

  /** Moves to the last element. */
  void toLast();

  /** Returns the current node. */
  Node node();

  /** Returns the number of elements of the whole sequence. */
  int size();
}
