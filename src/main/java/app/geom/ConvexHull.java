package app.geom;

import app.graph.CellList;
import app.graph.PointCursor;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Convex hull of a set of points (monotone chain).
 **/
public class ConvexHull {

  /**
   * Returns the corners of the convex hull of the Points in the list, as the
   * same Point instances. The hull starts at the leftmost point (the lowest y
   * among ties) and runs first towards larger y, then larger x, then smaller y.
   * Points on a hull side are left out.
   */
  public static CellList compute(CellList points) {
    // Every element must be a Point; anything else fails the cast.
    Point[] p = new Point[points.size()];
    int n = 0;
    for (PointCursor pc = points.cursor(); pc.ok(); pc.next()) {
      p[n++] = (Point) pc.current();
    }
    // Sorting by x, then y, puts equal points next to each other and gives the chains their order.
    Arrays.sort(p, new Comparator() {
      public int compare(Object o1, Object o2) {
        Point a = (Point) o1, b = (Point) o2;
        int c = Double.compare(a.getX(), b.getX());
        return c != 0 ? c : Double.compare(a.getY(), b.getY());
      }
    });
    CellList hull = new CellList();
    // With fewer than three points there is no turn to test; adjacent duplicates are dropped, so
    // two equal points give one.
    if (n < 3) {
      for (int i = 0; i < n; i++) {
        if (i == 0 || !p[i].equals(p[i - 1])) {
          hull.add(p[i]);
        }
      }
      return hull;
    }
    // The two chains together hold at most 2n points. Example: the unit square gives (0,0), (0,1),
    // (1,1), (1,0).
    Point[] h = new Point[2 * n];
    int k = 0;
    // chain along larger y, left to right
    for (int i = 0; i < n; i++) {
      // A non-negative cross product is a left turn or a straight run; popping it keeps only right
      // turns and drops points on a side.
      while (k >= 2 && cross(h[k - 2], h[k - 1], p[i]) >= 0) {
        k--;
      }
      h[k++] = p[i];
    }
    // chain along smaller y, right to left
    for (int i = n - 2, low = k + 1; i >= 0; i--) {
      while (k >= low && cross(h[k - 2], h[k - 1], p[i]) >= 0) {
        k--;
      }
      h[k++] = p[i];
    }
    // the last point is the first one again
    for (int i = 0; i < k - 1; i++) {
      hull.add(h[i]);
    }
    return hull;
  }

  private static double cross(Point o, Point a, Point b) {
    return (a.getX() - o.getX()) * (b.getY() - o.getY())
        - (a.getY() - o.getY()) * (b.getX() - o.getX());
  }
}
