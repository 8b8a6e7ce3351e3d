package graph.util;

import app.graph.Edge;
import app.graph.EdgeVisitor;

/**
 * Array-backed maps.
 **/
public class Maps {

  private Maps() {
  }

  /**
   * Returns an edge map backed by <code>a</code>: the value of edge
   * <code>e</code> is the slot <code>a[e.index()]</code>. Unset slots read as
   * null, 0, 0.0 or false.
   **/
  public static EdgeVisitor createIndexEdgeMap(final Object[] a) {
    return new EdgeVisitor() {
      public Object get(Object edge) {
        return a[((Edge) edge).index()];
      }

      public int getInt(Object edge) {
        Object o = get(edge);
        // A stored Number is narrowed by intValue, so Double 2.7 reads as 2.
        return o == null ? 0 : ((Number) o).intValue();
      }

      public double getDouble(Object edge) {
        Object o = get(edge);
        return o == null ? 0.0 : ((Number) o).doubleValue();
      }

      public boolean getBool(Object edge) {
        Object o = get(edge);
        // A non-null value that is not a Boolean throws ClassCastException.
        return o == null ? false : ((Boolean) o).booleanValue();
      }

      public void set(Object edge, Object value) {
        // Writes go straight into the caller's array, which the map holds by reference.
        a[((Edge) edge).index()] = value;
      }

      public void setInt(Object edge, int value) {
        set(edge, Integer.valueOf(value));
      }

      public void setDouble(Object edge, double value) {
        set(edge, Double.valueOf(value));
      }

      public void setBool(Object edge, boolean value) {
        set(edge, Boolean.valueOf(value));
      }
    };
  }
}
