package app.graph;

/**
 * Read access to values associated with keys, usually nodes or edges.
 **/
public interface DataProvider {

  /** Returns the value of key, or null when unset. */
  Object get(Object key);

  /** Returns the int value of key, or 0 when unset. */
  int getInt(Object key);

  /** Returns the double value of key, or 0.0 when unset. */
  double getDouble(Object key);

  /** Returns the boolean value of key, or false when unset. */
  boolean getBool(Object key);
}
