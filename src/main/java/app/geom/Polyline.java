package app.geom;

import app.graph.PointCursor;

import java.util.Vector;

/**
 * A sequence of {@link Point}s, such as the bends of an edge or its whole route.
 **/
public class Polyline {

  /**
   * No method here changes the Vector after construction, so cursors and copies see a fixed
   * sequence.
   */
  private final Vector points;

  public Polyline() {
    points = new Vector();
  }

  /** Copies the points of v, so the caller may reuse v afterwards. */
  public Polyline(Vector v) {
    points = new Vector(v);
  }

  /** Returns a cursor over the points, in order. */
  public PointCursor cursor() {
    return new PointCursor() {
      private int i = 0;

      public boolean ok() {
        return i < points.size();
      }

      public void next() {
        i++;
      }

      public Object current() {
        // Past the end Vector.elementAt throws ArrayIndexOutOfBoundsException; check ok() first.
        return points.elementAt(i);
      }
    };
  }

  public int size() {
    return points.size();
  }

  /** Returns a new Vector holding the points. */
  public Vector toVector() {
    // Changes to the returned Vector do not reach this polyline.
    return new Vector(points);
  }

  public Polyline copy() {
    // The copy shares the Point instances, which cannot change.
    return new Polyline(points);
  }

  /** Returns a copy with the points in reverse order. */
  public Polyline reversed() {
    Vector v = new Vector(points.size());
    for (int i = points.size() - 1; i >= 0; i--) {
      v.addElement(points.elementAt(i));
    }
    return new Polyline(v);
  }
}
