package app.graph;

/**
 * Thrown when lower and upper bounds of a problem contradict each other.
 **/
public class InvalidBoundsException extends RuntimeException {

  /**
   * Unchecked, so callers need not declare it.
   */
  public InvalidBoundsException(String msg) {
    super(msg);
  }
}
