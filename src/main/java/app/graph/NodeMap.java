package app.graph;

/**
 * A writable map that associates values with nodes.
 **/
public interface NodeMap extends DataProvider {

  /**
   * Keys are declared Object; values are read back through DataProvider.
   */
  void set(Object node, Object value);

  void setInt(Object node, int value);

  void setDouble(Object node, double value);

  void setBool(Object node, boolean value);
}
