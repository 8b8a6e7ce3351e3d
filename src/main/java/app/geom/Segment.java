package app.geom;

/**
 * The line segment between two points.
 **/
public class Segment {

  private final Point a;
  private final Point b;

  public Segment(Point a, Point b) {
    this.a = a;
    this.b = b;
  }

  /**
   * Returns the point where the lines through s and t cross, or null if they
   * are parallel. The crossing may lie outside both segments.
   */
  public static Point intersection(Segment s, Segment t) {
    double rx = s.b.getX() - s.a.getX();
    double ry = s.b.getY() - s.a.getY();
    double qx = t.b.getX() - t.a.getX();
    double qy = t.b.getY() - t.a.getY();
    // det is the cross product of the two directions; near zero the lines are parallel or one
    // segment has zero length.
    double det = rx * qy - ry * qx;
    // The limit is fixed, not scaled by the segment lengths.
    if (Math.abs(det) < 1e-12) {
      return null;
    }
    // u runs 0 at s.a and 1 at s.b. Example: s (0,0)-(2,0), t (1,-1)-(1,1): det 4, u 0.5, point
    // (1,0).
    double u = ((t.a.getX() - s.a.getX()) * qy - (t.a.getY() - s.a.getY()) * qx) / det;
    return new Point(s.a.getX() + u * rx, s.a.getY() + u * ry);
  }
}
