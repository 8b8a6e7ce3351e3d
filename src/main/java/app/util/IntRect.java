package app.util;

/**
 * An immutable rectangle with integer coordinates; (x, y) is the upper-left corner.
 */
public class IntRect {
  final int x;
  final int y;
  final int width;
  final int height;

  public IntRect(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  /**
   * Returns whether the two rectangles share interior area; touching borders and empty
   * rectangles do not count.
   */
  boolean intersects(IntRect r) {
    // The extents are half-open, [x, x+width) by [y, y+height). So (0,0,2,2) and (2,0,2,2) only
    // touch and do not intersect.
    return width > 0 && height > 0 && r.width > 0 && r.height > 0
        && x < r.x + r.width && r.x < x + width
        && y < r.y + r.height && r.y < y + height;
  }
}
