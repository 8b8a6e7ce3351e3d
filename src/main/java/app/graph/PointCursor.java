package app.graph;

/**
 * A cursor over a sequence of arbitrary objects, such as the infos of a
 * {@link CellList} or the points of a polyline.
 **/
public interface PointCursor {

  /** Returns true while the cursor stands on an element. */
  boolean ok();

  /** Moves to the next element. */
  void next();

  /** Returns the current element. */
  Object current();
}
