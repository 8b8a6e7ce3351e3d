package app.algo;

/**
 * Lets long-running layout loops notice that their thread was interrupted.
 **/
public class InterruptHandler {

  /**
   * Only static methods; no instances are made.
   */
  private InterruptHandler() {
  }

  /**
   * Throws an unchecked exception if the current thread has been interrupted.
   * The interrupt flag is left set, so later checks abort as well.
   **/
  public static void check() {
    // isInterrupted leaves the flag set, where Thread.interrupted would clear it.
    if (Thread.currentThread().isInterrupted()) {
      // Unchecked, so layout loops need not declare it.
      throw new RuntimeException("layout interrupted");
    }
  }
}
