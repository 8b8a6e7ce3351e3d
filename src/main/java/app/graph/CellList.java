package app.graph;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

/**
 * A doubly linked list of {@link ListCell}s.
 **/
public class CellList {

  /**
   * head and tail are null exactly when size is 0.
   */
  private ListCell head;
  private ListCell tail;
  private int size;

  public CellList() {
  }

  public CellList(Object[] a) {
    for (int i = 0; i < a.length; i++) {
      add(a[i]);
    }
  }

  /** Appends o and returns its new cell. */
  public ListCell add(Object o) {
    ListCell c = new ListCell(o);
    insertCellBefore(c, null);
    return c;
  }

  /** Prepends o and returns its new cell. */
  public ListCell addFirst(Object o) {
    ListCell c = new ListCell(o);
    insertCellBefore(c, head);
    return c;
  }

  /** Appends all elements of c in iteration order. */
  public void addAll(Collection c) {
    for (Iterator it = c.iterator(); it.hasNext();) {
      add(it.next());
    }
  }

  public int size() {
    return size;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public void clear() {
    // The old cells keep their links; relink and insertCellBefore overwrite them.
    head = tail = null;
    size = 0;
  }

  /** Returns the first element, or null if the list is empty. */
  public Object first() {
    return head == null ? null : head.info;
  }

  /** Returns the last element, or null if the list is empty. */
  public Object last() {
    return tail == null ? null : tail.info;
  }

  /** Removes and returns the first element. */
  public Object popFirst() {
    // The list must not be empty: c is null then and removeCell fails.
    ListCell c = head;
    removeCell(c);
    return c.info;
  }

  public ListCell firstCell() {
    return head;
  }

  public ListCell lastCell() {
    return tail;
  }

  /**
   * Unlinks c. The cell keeps its info and its former neighbours, and can be
   * linked in again with insertCellBefore or insertCellAfter.
   **/
  public void removeCell(ListCell c) {
    // c's own pred and succ are left as they were, so a cursor on c can move on.
    if (c.pred == null) {
      head = c.succ;
    } else {
      c.pred.succ = c.succ;
    }
    if (c.succ == null) {
      tail = c.pred;
    } else {
      c.succ.pred = c.pred;
    }
    // c must be linked in this list right now; size is not checked.
    size--;
  }

  /** Links a new cell holding o before ref (at the end if ref is null). */
  public ListCell insertBefore(Object o, ListCell ref) {
    ListCell c = new ListCell(o);
    insertCellBefore(c, ref);
    return c;
  }

  /** Links the removed cell c before ref (at the end if ref is null). */
  public void insertCellBefore(ListCell c, ListCell ref) {
    // c's old links are overwritten, so c must not be linked into any list at this point.
    c.succ = ref;
    // With ref null, c goes after tail.
    c.pred = ref == null ? tail : ref.pred;
    if (c.pred == null) {
      head = c;
    } else {
      c.pred.succ = c;
    }
    if (ref == null) {
      tail = c;
    } else {
      ref.pred = c;
    }
    size++;
  }

  /** Links the removed cell c after ref (at the start if ref is null). */
  public void insertCellAfter(ListCell c, ListCell ref) {
    // ref null gives head, so c goes first; on an empty list head is null too and c becomes the
    // only cell.
    insertCellBefore(c, ref == null ? head : ref.succ);
  }

  /** Returns the first cell whose info equals o, or null. */
  public ListCell find(Object o) {
    for (ListCell c = head; c != null; c = c.succ) {
      // Matches by equals; a null o matches a null info.
      if (o == null ? c.info == null : o.equals(c.info)) {
        return c;
      }
    }
    return null;
  }

  /** Sorts the elements stably; every element stays in its cell. */
  public void sort(final Comparator comp) {
    ListCell[] cells = cells();
    // Arrays.sort on objects is a stable merge sort, so equal elements keep their order.
    Arrays.sort(cells, new Comparator() {
      public int compare(Object a, Object b) {
        return comp.compare(((ListCell) a).info, ((ListCell) b).info);
      }
    });
    // Relinking the same cells keeps ListCell references held elsewhere pointing at the same
    // elements.
    relink(cells);
  }

  /** Reverses the order of the cells. */
  public void reverse() {
    ListCell[] cells = cells();
    for (int i = 0, j = cells.length - 1; i < j; i++, j--) {
      ListCell c = cells[i];
      cells[i] = cells[j];
      cells[j] = c;
    }
    relink(cells);
  }

  private ListCell[] cells() {
    ListCell[] cells = new ListCell[size];
    int i = 0;
    for (ListCell c = head; c != null; c = c.succ) {
      cells[i++] = c;
    }
    return cells;
  }

  private void relink(ListCell[] cells) {
    // clear sets size to 0; each insert adds one back.
    clear();
    for (int i = 0; i < cells.length; i++) {
      insertCellBefore(cells[i], null);
    }
  }

  /** Copies the elements in order into a and returns it. */
  public Object[] toArray(Object[] a) {
    // a needs at least size slots; slots past size are left as they were.
    int i = 0;
    for (ListCell c = head; c != null; c = c.succ) {
      a[i++] = c.info;
    }
    return a;
  }

  /** Returns a cursor over the elements. */
  public PointCursor cursor() {
    // The cursor follows the live list, not a copy.
    return new CellCursor(this);
  }
}
