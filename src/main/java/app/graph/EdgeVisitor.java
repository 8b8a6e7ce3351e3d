package app.graph;

/**
 * A writable map that associates values with edges.
 **/
public interface EdgeVisitor extends DataProvider {

  /**
   * Keys are declared Object; the maps from Graph accept any key.
   */
  void set(Object edge, Object value);

  void setInt(Object edge, int value);

  void setDouble(Object edge, double value);

  void setBool(Object edge, boolean value);
}
