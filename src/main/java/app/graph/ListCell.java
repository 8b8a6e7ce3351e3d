package app.graph;

/**
 * A cell of a {@link CellList}. A cell that was removed from its list keeps
 * its info and its former neighbours, so that a walk over the list can go on
 * from it, and it can be linked into the list again.
 **/
public class ListCell {

  Object info;
  /**
   * Set only by CellList; after removal they keep their old values.
   */
  ListCell succ;
  ListCell pred;

  ListCell(Object info) {
    this.info = info;
  }

  /** Returns the next cell, or null at the end of the list. */
  public ListCell succ() {
    return succ;
  }

  /** Returns the previous cell, or null at the start of the list. */
  public ListCell pred() {
    return pred;
  }

  /** Returns the element stored in this cell. */
  public Object getInfo() {
    return info;
  }

  /** Replaces the element stored in this cell. */
  public void setInfo(Object info) {
    // Cursors standing on this cell see the new element at once.
    this.info = info;
  }
}
