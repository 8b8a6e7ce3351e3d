package app.geom;

/**
 * A direction vector, pointing from b to a.
 **/
public class Ray {

  private double dx;
  private double dy;

  public Ray(Point a, Point b) {
    // Example: a = (3,4), b = (0,0) gives the ray (3,4).
    this(a.getX() - b.getX(), a.getY() - b.getY());
  }

  private Ray(double dx, double dy) {
    this.dx = dx;
    this.dy = dy;
  }

  /** Returns a copy of r with length 1 (a zero ray stays zero). */
  public static Ray normalize(Ray r) {
    double len = Math.sqrt(r.dx * r.dx + r.dy * r.dy);
    // Without this guard the division would yield NaN.
    if (len == 0.0) {
      return new Ray(0, 0);
    }
    return new Ray(r.dx / len, r.dy / len);
  }

  /** Scales the ray so that its signed length becomes newLength; a negative newLength turns it around. */
  public void extend(double newLength) {
    double len = Math.sqrt(dx * dx + dy * dy);
    // A zero ray has no direction to scale, so it stays zero.
    if (len == 0.0) {
      return;
    }
    // Example: (3,4) with newLength 10 becomes (6,8); with -5 it becomes (-3,-4).
    dx = dx * newLength / len;
    dy = dy * newLength / len;
  }

  /**
   * Returns p moved perpendicular to r by r's length. The offset is r turned by
   * 90 degrees: (dx, dy) gives (-dy, dx), so a ray pointing along +x moves p
   * along +y.
   */
  public static Point offsetPoint(Point p, Ray r) {
    return new Point(p.getX() - r.dy, p.getY() + r.dx);
  }
}
