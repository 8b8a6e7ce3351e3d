package app.util;

import app.graph.CellList;
import app.graph.ListCell;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Operations on lists of elements.
 */
public class ListOps {

  /**
   * Callback for {@link #forEachPair(CellList, PairCallback)}.
   */
  public interface PairCallback {
    /**
     * Called for one pair; <code>first</code> precedes <code>second</code> in the list.
     */
    void apply(Object first, Object second);
  }

  /**
   * Calls <code>cb.apply(a, b)</code> once for each unordered pair of list
   * elements (all {@link Boxed}) whose boxes intersect.
   * The boxes are read once, before the first call.
   */
  public static void forEachPair(CellList list, PairCallback cb) {
    int n = list.size();
    final Object[] elements = new Object[n];
    final IntRect[] boxes = new IntRect[n];
    // The indices are boxed so a Comparator can sort them. The sort is stable, so boxes with equal
    // x keep their list order.
    Integer[] order = new Integer[n];
    int i = 0;
    for (ListCell c = list.firstCell(); c != null; c = c.succ()) {
      elements[i] = c.getInfo();
      boxes[i] = ((Boxed) elements[i]).getBox();
      order[i] = Integer.valueOf(i);
      i++;
    }
    // sweep from left to right: only boxes starting before the right end of a box can meet it
    Arrays.sort(order, new Comparator() {
      public int compare(Object o1, Object o2) {
        int x1 = boxes[((Integer) o1).intValue()].x;
        int x2 = boxes[((Integer) o2).intValue()].x;
        // Compares instead of returning x1 - x2, which could overflow for far-apart coordinates.
        return x1 < x2 ? -1 : (x1 > x2 ? 1 : 0);
      }
    });
    for (i = 0; i < n; i++) {
      int a = order[i].intValue();
      IntRect ra = boxes[a];
      for (int j = i + 1; j < n; j++) {
        int b = order[j].intValue();
        // Later boxes start at least this far right, so none can overlap ra and the scan stops.
        // Each pair is checked once, because j > i.
        if (boxes[b].x >= ra.x + ra.width) {
          break;
        }
        if (ra.intersects(boxes[b])) {
          // Passes the pair in list order, as PairCallback promises, whatever order the sweep
          // found it in.
          if (a < b) {
            cb.apply(elements[a], elements[b]);
          } else {
            cb.apply(elements[b], elements[a]);
          }
        }
      }
    }
  }
}
