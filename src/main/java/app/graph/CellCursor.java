package app.graph;

/**
 * A cursor that walks the cells of a {@link CellList}. It stays usable while
 * the list or the graph changes, since a removed cell still knows its former
 * successor.
 **/
class CellCursor implements NodeCursor, EdgeCursor, PointCursor {

  private final CellList list;
  private ListCell cell;

  CellCursor(CellList list) {
    this.list = list;
    // An empty list gives a null cell, so ok() is false at once.
    this.cell = list.firstCell();
  }

  public boolean ok() {
    return cell != null;
  }

  public void next() {
    // A removed cell still points to its old successor, so the walk goes on from it.
    cell = cell.succ();
  }

  public void prev() {
    cell = cell.pred();
  }

  public void rewind() {
    cell = list.firstCell();
  }

  public void toLast() {
    cell = list.lastCell();
  }

  public Object current() {
    return cell.getInfo();
  }

  public Node node() {
    return (Node) cell.getInfo();
  }

  public Edge edge() {
    return (Edge) cell.getInfo();
  }

  public int size() {
    // The live size of the list, not of what the walk has seen.
    return list.size();
  }
}
