package app.util;

/**
 * An object that occupies a rectangular area, given by its bounding box.
 */
public interface Boxed {

  /**
   * Returns the bounding box of this object.
   */
  IntRect getBox();
}
