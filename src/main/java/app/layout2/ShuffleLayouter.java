package app.layout2;

import app.graph.CellList;
import app.graph.DataProvider;
import app.graph.ListCell;
import app.graph.Node;
import app.layout.CoreLayouter;
import app.layout.Graph;
import app.layout.Layouter;
import app.layout.NodeLayout;
import app.util.Boxed;
import app.util.IntRect;
import app.util.ListOps;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Layouter that removes overlaps between nodes by shifting them apart.
 * A layouter can optionally be specified that performs a layout
 * that is then used as input for further layout calculation.
 * This core layouter can be set and retrieved:
 * <PRE>
 * void setCoreLayouter(CoreLayouter layouter);
 * CoreLayouter getCoreLayouter();
 * </PRE>
 * If no layouter is set,  existing layout information will be used
 * for computation the output layout.
 * At what distance a node may be positioned in relation to a neighboring node
 * is controlled by the property <em>minimal node distance</em>.
 * This value can be set and retrieved:
 * <PRE>
 * void setMinimalDistance(double);
 * double getMinimalDistance();
 * </PRE>
 * Furthermore, the compactness of the output layout can be controlled.
 * The compactness of the output layout is set and queried by
 * <PRE>
 * void setCompact(boolean);
 * boolean isCompact();
 * </PRE>
 * <p> A DataProvider registered with the graph with the key
 * {@link #MINIMAL_DISTANCE_KEY} can be used to provide individual nodes
 * with <em>individual minimal distance</em>s to neighboring nodes. These
 * distances must be double values greater than 0
 * </p>
 */
public class ShuffleLayouter implements Layouter {

  /**
   * This key may be used to register a {@link app.graph.DataProvider} at
   * the input graph that maps nodes to their individual minimal distance.
   * The values returned by this DataProvider must be double values greater than 0,
   * else default value is taken.
   */
  public static final Object
      MINIMAL_DISTANCE_KEY = "y.layout.organic.ShuffleLayouter.MINIMAL_DISTANCE_DPKEY";
  private static final boolean DEBUG = false;
  private CoreLayouter coreLayouter;
  private double minimalDistance = 5.0d;
  private boolean compact = false;
  private Graph graph;
  private Rectangle[] boxes;
  private int[] savedWidths;
  private int[] savedX;
  private double[] sizes;
  private Node[] nodes;
  private Comparator comparator;
  private byte mode = MODE_CENTER_DISTANCE;

  /**
   * Specifies that an overlap is resolved horizontally if the intersection
   * of the two boxes is narrower than it is high.
   */
  public static final byte MODE_MINIMAL_AXIS = 0;

  /**
   * Specifies that an overlap is resolved horizontally if the centers of
   * the two boxes are further apart horizontally than vertically.
   */
  public static final byte MODE_CENTER_DISTANCE = 1;

  private boolean swapAxes;

  public ShuffleLayouter() {
  }

  public void doLayout(Graph graph) {
    if (coreLayouter != null) {
      coreLayouter.doLayout(graph);
    }
    layoutNodes(graph);
  }

  public boolean canLayout(Graph graph) {
    if (coreLayouter != null) {
      return coreLayouter.canLayout(graph);
    } else {
      return graph != null;
    }
  }

  /**
   * Sets the layouter that initially performs a layout of nodes
   * and edges.
   *
   * @see #getCoreLayouter()
   */
  public void setCoreLayouter(CoreLayouter layouter) {
    coreLayouter = layouter;
  }

  /**
   * Retrieves the layouter that previously been specified by
   * <code>setCoreLayouter</code>.
   *
   * @see #setCoreLayouter(app.layout.CoreLayouter)
   */
  public CoreLayouter getCoreLayouter() {
    return coreLayouter;
  }

  /**
   * Set the mode for overlap removal. Default is set to
   * {@link #MODE_CENTER_DISTANCE}.
   *
   * @param mode
   * @see #getMode()
   */
  public void setMode(byte mode) {
    this.mode = mode;
  }

  /**
   * Return obtained mode for overlap removal strategy.
   *
   * @return mode of overlap removal
   * @see #setMode(byte)
   */
  public byte getMode() {
    return mode;
  }

  /**
   * Sets the minimal distance of two unconnected nodes in the final layout.
   *
   * @see #getMinimalDistance()
   */
  public void setMinimalDistance(double minimalDistance) {
    if (minimalDistance < 0.0d) {
      throw new IllegalArgumentException("Minimal distance must be non-negative");
    }
    this.minimalDistance = minimalDistance;
  }

  /**
   * Retrieves the value previously set by <code>setMinimalDistance()</code>.
   * Default value is 5.0d.
   *
   * @see #setMinimalDistance(double)
   */
  public double getMinimalDistance() {
    return minimalDistance;
  }

  /**
   * Controls the compactness of the final layout.
   *
   * @see #isCompact()
   */
  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  /**
   * Retrieves whether the layouter produces a compact final layout.
   * Default value is <code>false</code>.
   *
   * @see #setCompact(boolean)
   */
  public boolean isCompact() {
    return compact;
  }

  private void layoutNodes(Graph graph) {
    this.graph = graph;
    nodes = graph.getNodeArray();
    boxes = new Rectangle[graph.nodeCount()];
    // The sizes array holds width and height at positions 2i and 2i+1 and is indexed by node
    // index. They are restored unchanged at the end because only box positions move.
    sizes = new double[graph.nodeCount() * 2];

    // calculate initial positions
    DataProvider dp = graph.getDataProvider(MINIMAL_DISTANCE_KEY);
    double minDist = this.getMinimalDistance();
    // Unless the distance is zero and no per-node provider is registered, each box is grown by
    // half the node's minimal distance on every side. Two neighbours are then separated by the sum
    // of their halves. For example, a distance of 5 adds 2.5, rounded outward.
    if (minDist == 0 && dp == null) {
      for (int i = nodes.length - 1; i >= 0; i--) {
        NodeLayout l = graph.getLayout(nodes[i]);
        sizes[i << 1] = l.getWidth();
        sizes[(i << 1) + 1] = l.getHeight();
        int xmin = (int) Math.floor(l.getX());
        int ymin = (int) Math.floor(l.getY());
        int xmax = (int) Math.ceil(l.getX() + l.getWidth());
        int ymax = (int) Math.ceil(l.getY() + l.getHeight());
        boxes[i] = new Rectangle(xmin, ymin, xmax - xmin, ymax - ymin);
      }
    } else {
      double halfDistance = minDist * 0.5d;
      for (int i = nodes.length - 1; i >= 0; i--) {
        if (dp != null) {
          double val = dp.getDouble(nodes[i]);
          // Provider values of zero or less fall back to the global minimal distance.
          if (val > 0.0d) {
            halfDistance = val * 0.5d;
          } else {
            halfDistance = minDist * 0.5d;
          }
        }
        NodeLayout l = graph.getLayout(nodes[i]);
        sizes[i << 1] = l.getWidth();
        sizes[(i << 1) + 1] = l.getHeight();
        int xmin = (int) Math.floor(l.getX() - halfDistance);
        int ymin = (int) Math.floor(l.getY() - halfDistance);
        int xmax = (int) Math.ceil(l.getX() + l.getWidth() + halfDistance);
        int ymax = (int) Math.ceil(l.getY() + l.getHeight() + halfDistance);
        boxes[i] = new Rectangle(xmin, ymin, xmax - xmin, ymax - ymin);
      }
    }

    // do packing
    comparator = new NodeOrderComparator();
    if (isCompact()) {
      // Packs the boxes top-down in sorted order, then bottom-up on the mirrored, reversed order
      // from the same start positions. The final y is the average of both passes.
      if (swapAxes) {
        int[] x0 = new int[boxes.length];
        int[] y0 = new int[boxes.length];
        int[] x1 = new int[boxes.length];
        int[] y1 = new int[boxes.length];
        saveCoordinates(boxes, x0, y0);
        Arrays.sort(nodes, comparator);
        packBoxes();
        saveCoordinates(boxes, x1, y1);
        restoreCoordinates(x0, y0, boxes);
        flipY();
        reverseArray(nodes);
        packBoxes();
        flipY();
        applyOffsets(x1, y1, boxes);
      } else {
        Arrays.sort(nodes, comparator);
        packBoxes();
      }
    } else // not compact
    {
      if (swapAxes) {
        int[] x0 = new int[boxes.length];
        int[] y0 = new int[boxes.length];
        int[] x1 = new int[boxes.length];
        int[] y1 = new int[boxes.length];
        // --- elevation
        //  double the size of all boxes
        doubleBoxes(boxes);
        //  remove overlaps (- vertical)
        removeOverlaps();
        saveCoordinates(boxes, x0, y0);
        //  pack (- vertical)
        Arrays.sort(nodes, comparator);
        packBoxes();
        saveCoordinates(boxes, x1, y1);
        restoreCoordinates(x0, y0, boxes);
        flipY();
        reverseArray(nodes);
        packBoxes();
        flipY();
        applyOffsets(x1, y1, boxes);
        // --- azimuth
        //  reset original x coordinates and widths
        restoreBoxes();
        //  double the size of all boxes
        doubleBoxes(boxes);
        //  transpose all boxes
        transposeBoxes();
        saveCoordinates(boxes, x0, y0);
        //  pack (- vertical)
        Arrays.sort(nodes, comparator);
        packBoxes();
        saveCoordinates(boxes, x1, y1);
        restoreCoordinates(x0, y0, boxes);
        flipY();
        reverseArray(nodes);
        packBoxes();
        flipY();
        applyOffsets(x1, y1, boxes);
        // transpose back and undo both doublings
        transposeBoxes();
        // Halved twice because the boxes were doubled twice, once for elevation and once for
        // azimuth.
        halveBoxes(boxes);
        halveBoxes(boxes);
      } else {
        // straightforward mode
        removeOverlaps();
        Arrays.sort(nodes, comparator);
        packBoxes();
        // This undoes the width shrinking from removeOverlaps so the horizontal pass, done by
        // transposing, packs with the full widths.
        restoreBoxes();
        transposeBoxes();
        Arrays.sort(nodes, comparator);
        packBoxes();
        transposeBoxes();
      }
    }

    // copy from the boxes to the new positions
    for (int i = nodes.length - 1; i >= 0; i--) {
      Node n = nodes[i];
      // The boxes and sizes arrays are indexed by node index, not by position in the sorted nodes
      // array, so the sort order does not matter here.
      int idx = n.index();
      graph.setSize(n, sizes[idx << 1], sizes[(idx << 1) + 1]);
      graph.setCenter(n, boxes[idx].getCenterX(), boxes[idx].getCenterY());
    }
    // These fields are released so the layouter does not keep the graph alive between runs.
    sizes = null;
    nodes = null;
    boxes = null;
    this.graph = null;
  }

  private void reverseArray(Object[] array) {
    // This swaps pairs from the middle outward; a middle element in an odd-length array stays in
    // place.
    for (int i = array.length / 2 - 1; i >= 0; i--) {
      Object tmp = array[i];
      array[i] = array[array.length - 1 - i];
      array[array.length - 1 - i] = tmp;
    }
  }

  private void restoreBoxes() {
    for (int i = nodes.length - 1; i >= 0; i--) {
      boxes[i].width = savedWidths[i];
      boxes[i].x = savedX[i];
    }
    savedWidths = null;
    savedX = null;
  }

  private void doubleBoxes(Rectangle[] boxes) {
    for (int i = boxes.length - 1; i >= 0; i--) {
      boxes[i].x <<= 1;
      boxes[i].y <<= 1;
      boxes[i].width <<= 1;
      boxes[i].height <<= 1;
    }
  }

  private void halveBoxes(Rectangle[] boxes) {
    for (int i = boxes.length - 1; i >= 0; i--) {
      boxes[i].x >>= 1;
      boxes[i].y >>= 1;
      boxes[i].width >>= 1;
      boxes[i].height >>= 1;
    }
  }

  private void removeOverlaps() {
    // These save the original widths and x positions, which restoreBoxes puts back.
    savedWidths = new int[boxes.length];
    savedX = new int[boxes.length];
    Arrays.sort(nodes, comparator);
    CellList cl = new CellList();
    for (int i = nodes.length - 1; i >= 0; i--) {
      savedWidths[i] = boxes[i].width;
      savedX[i] = boxes[i].x;
      cl.add(new BoxedRect(boxes[i]));
    }
    ListOps.forEachPair(cl, new ListOps.PairCallback() {

      public void apply(Object first, Object second) {
        Rectangle r0 = ((BoxedRect) first).rect;
        Rectangle r1 = ((BoxedRect) second).rect;
        Rectangle overlap = r0.intersection(r1);
        if (overlap.width == 0 || overlap.height == 0) {
          return;
        }
        boolean reduceWidth;
        if (mode == MODE_MINIMAL_AXIS) {
          reduceWidth = overlap.width < overlap.height;
        } else // MODE_CENTER_DISTANCE
        {
          // This is the difference of the box centers, computed in integers.
          int distanceX = Math.abs(r0.x - r1.x + ((r0.width - r1.width) / 2));
          int distanceY = Math.abs(r0.y - r1.y + ((r0.height - r1.height) / 2));
          reduceWidth = distanceX > distanceY;
        }
        if (reduceWidth) {
          // a left edge is considered inside the other box, when
          //   x <= left < x + w
          if (r1.x >= r0.x && r1.x < r0.x + r0.width) {
            // shrink 1st on right, 2nd on left
            int n = ((1 + r0.x + r0.width) - r1.x) / 2;
            // The shrink is skipped when it would leave a box with zero or negative width.
            if (n < r0.width && n < r1.width) {
              r0.width -= n;
              r1.x += n;
              r1.width -= n;
            }
          } else if (r0.x >= r1.x && r0.x < r1.x + r1.width) {
            // shrink 2nd on right, 1st on left
            int n = ((1 + r1.x + r1.width) - r0.x) / 2;
            if (n < r0.width && n < r1.width) {
              r1.width -= n;
              r0.x += n;
              r0.width -= n;
            }
          }
        }
      }
    });
  }

  private void transposeBoxes() {
    for (int i = boxes.length - 1; i >= 0; i--) {
      Rectangle r = boxes[i];
      int x = r.x;
      int y = r.y;
      int w = r.width;
      int h = r.height;
      r.x = y;
      r.y = x;
      r.width = h;
      r.height = w;
    }
  }

  private void applyOffsets(int[] offsetsX, int[] offsetsY, Rectangle[] boxes) {
    for (int i = boxes.length - 1; i >= 0; i--) {
      // Averages the two pass positions with a shift. For example, x=10 and offset 13 give 11,
      // rounded toward negative infinity.
      boxes[i].x = (boxes[i].x + offsetsX[i]) >> 1;
      boxes[i].y = (boxes[i].y + offsetsY[i]) >> 1;
    }
  }

  private void saveCoordinates(Rectangle[] boxes, int[] x0, int[] y0) {
    for (int i = boxes.length - 1; i >= 0; i--) {
      x0[i] = boxes[i].x;
      y0[i] = boxes[i].y;
    }
  }

  private void restoreCoordinates(int[] x0, int[] y0, Rectangle[] boxes) {
    for (int i = boxes.length - 1; i >= 0; i--) {
      boxes[i].x = x0[i];
      boxes[i].y = y0[i];
    }
  }

  private void flipY() {
    for (int i = boxes.length - 1; i >= 0; i--) {
      Rectangle r = boxes[i];
      // Mirrors the box about y=0 so the top edge becomes the bottom edge. Packing again in
      // reversed order then packs the boxes from the other side.
      r.y = -(r.y + r.height);
    }
  }

  /**
   * Moves each box, in the order of the sorted nodes, to the first free level
   * below the boxes already placed within its horizontal extent.
   * Only the y coordinates of the boxes are changed.
   */
  private void packBoxes() {
    // calc bounds
    int minx = Integer.MAX_VALUE;
    int miny = Integer.MAX_VALUE;
    int maxx = Integer.MIN_VALUE;
    int maxy = Integer.MIN_VALUE;
    for (int i = boxes.length - 1; i >= 0; i--) {
      Rectangle r = boxes[i];
      if (r.x < minx) {
        minx = r.x;
      }
      if (r.y < miny) {
        miny = r.y;
      }
      if (r.x + r.width > maxx) {
        maxx = r.x + r.width;
      }
      if (r.y + r.height > maxy) {
        maxy = r.y + r.height;
      }
    }
    final Rectangle bounds = new Rectangle(minx, miny, maxx - minx, maxy - miny);

    // create list of segments
    CellList cl = new CellList();
    // The sentinel segment spans the bounds plus a margin of 10 on each side, so every box's
    // x-range finds a start and an end segment and ci1, ci2 are never null.
    cl.add(new Segment(bounds.y, bounds.x - 10, bounds.x + bounds.width + 10));

    for (int i = 0; i < nodes.length; i++) {
      Rectangle box = boxes[nodes[i].index()];

      // place box at the top of the area available between x1 and x2
      int y1 = box.y;
      int x1 = box.x;
      int x2 = box.x + box.width;
      ListCell ci1 = null;
      ListCell ci2 = null;
      // Boxes are never lifted above the top of the initial bounds; the later max with y1 also
      // keeps a box from moving up.
      int top = bounds.y;
      ListCell c;
      for (c = cl.firstCell(); c != null; c = c.succ()) {
        Segment s = (Segment) c.getInfo();
        // This finds the first segment whose right end lies past the box's left edge, meaning the
        // box starts inside it.
        if (x1 < s.x2) {
          ci1 = c;
          top = Math.max(top, s.y);
          break;
        }
      }
      while (c != null) {
        Segment s = (Segment) c.getInfo();
        top = Math.max(top, s.y);
        // Accumulates the highest floor over every segment the box spans, up to the one that
        // contains its right edge.
        if (x2 <= s.x2) {
          ci2 = c;
          break;
        }
        c = c.succ();
      }

      int y = Math.max(y1, top);
      int yb = y + box.height;

      // adjust box
      box.y = y;

      // replace current area by box + remaining stripes
      Segment ns = new Segment(yb, x1, x2);
      Segment s1 = (Segment) ci1.getInfo();
      Segment s2 = (Segment) ci2.getInfo();
      // When the box spans several segments, the two end segments are trimmed to the parts outside
      // the box, the segments in between are dropped, and the new floor is inserted before ci2. A
      // trimmed end of zero width is removed so segments never have zero length.
      if (ci1 != ci2) {
        s1.x2 = x1;
        s2.x1 = x2;
        ListCell lc;
        for (lc = ci1.succ(); lc != ci2; lc = lc.succ()) {
          cl.removeCell(lc);
        }
        cl.insertBefore(ns, ci2);
        if (s1.x2 == s1.x1) {
          cl.removeCell(ci1);
        }
        if (s2.x2 == s2.x1) {
          cl.removeCell(ci2);
        }
      } else {
        // When the box fits inside one segment, that segment is split into a left remainder, the
        // box floor and a right remainder. For example, a segment [0,100) with a box at [30,50)
        // becomes [0,30), [30,50) and [50,100).
        if (s1.x1 == x1 && s1.x2 == x2) {
          ci1.setInfo(ns);
        } else {
          Segment s3 = new Segment(s1.y, s1.x1, x1);
          s1.x1 = x2;
          ListCell lc = cl.insertBefore(s3, ci1);
          cl.insertBefore(ns, ci1);
          if (s1.x2 == s1.x1) {
            cl.removeCell(ci1);
          }
          if (s3.x2 == s3.x1) {
            cl.removeCell(lc);
          }
        }
      }
    }
  }

  /**
   * Returns whether the boxes are packed a second time with flipped
   * y-axis and reversed order, and the positions of both passes are averaged.
   */
  public boolean getSwapAxes() {
    return swapAxes;
  }

  /**
   * Sets whether the boxes are packed a second time with flipped
   * y-axis and reversed order, and the positions of both passes are averaged.
   *
   * @param swapAxes
   */
  public void setSwapAxes(boolean swapAxes) {
    this.swapAxes = swapAxes;
  }

  static class BoxedRect implements Boxed {
    public Rectangle rect;
    private IntRect box;

    BoxedRect(Rectangle rr) {
      rect = rr;
      box = new IntRect(rr.x, rr.y, rr.width, rr.height);
    }

    public IntRect getBox() {
      return box;
    }
  }

  static class Segment {
    int y;
    int x1, x2;

    Segment(int y, int x1, int x2) {
      this.y = y;
      this.x1 = x1;
      this.x2 = x2;
    }

    public String toString() {
      return new StringBuffer().append("y=").append(y).append(" x1=").append(x1)
          .append(" x2=").append(x2).toString();
    }
  }

  final class NodeOrderComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      Rectangle r1 = boxes[((Node) o1).index()];
      Rectangle r2 = boxes[((Node) o2).index()];
      // Boxes are ordered by their top y; ties go to the higher node index first, which gives a
      // deterministic order.
      int dy = r1.y - r2.y;
      if (dy != 0) {
        return dy;
      } else {
        return ((Node) o2).index() - ((Node) o1).index();
      }
    }
  }
}
