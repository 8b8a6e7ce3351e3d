package app.util;

/**
 * Plain console logging. Messages from <code>log</code> go to
 * <code>System.err</code>, prefixed with the class name of their source; the
 * debug prints <code>print</code> and <code>println</code> go to
 * <code>System.out</code>.
 **/
public class Log {

  /**
   * No instances; every method is static.
   */
  private Log() {
  }

  /**
   * Logs a message from <code>source</code>.
   **/
  public static void log(Object source, String msg) {
    // A null source is logged as "null" instead of failing.
    System.err.println(name(source) + ": " + msg);
  }

  /**
   * Logs a message from <code>source</code> with the given level.
   **/
  public static void log(Object source, int level, String msg) {
    System.err.println(name(source) + " [" + level + "]: " + msg);
  }

  /**
   * Debug print without a line break.
   **/
  public static void print(String s) {
    System.out.print(s);
  }

  /**
   * Debug print of <code>String.valueOf(o)</code> with a line break.
   **/
  public static void println(Object o) {
    // A null object prints as "null".
    System.out.println(String.valueOf(o));
  }

  private static String name(Object source) {
    return source == null ? "null" : source.getClass().getName();
  }
}
