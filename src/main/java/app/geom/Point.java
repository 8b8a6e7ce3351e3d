package app.geom;

/**
 * An immutable point in the plane. Points are equal when their coordinates are.
 **/
public class Point {

  /**
   * Shared instance; Point cannot change, so one copy serves everyone.
   */
  public static final Point ORIGIN = new Point(0, 0);

  private final double x;
  private final double y;

  public Point(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  /** Returns the Euclidean distance between (x1,y1) and (x2,y2). */
  public static double distance(double x1, double y1, double x2, double y2) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    return Math.sqrt(dx * dx + dy * dy);
  }

  public boolean equals(Object o) {
    if (!(o instanceof Point)) {
      return false;
    }
    Point p = (Point) o;
    // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching the bits
    // used by hashCode.
    return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
  }

  public int hashCode() {
    // Built from the same bits equals compares, so equal points hash alike.
    long bits = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y);
    return (int) (bits ^ (bits >>> 32));
  }

  public String toString() {
    return "(" + x + ", " + y + ")";
  }
}
