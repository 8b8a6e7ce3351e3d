package graph.util;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.Node;

/**
 * Data provider views of edge arrays.
 **/
public class EdgeArrayWeights {

  private EdgeArrayWeights() {
  }

  /**
   * Returns a provider whose <code>get(node)</code> is
   * <code>a[node.index()]</code>. The array is indexed by node, as the
   * predecessor arrays of the shortest-path algorithms are.
   **/
  public static DataProvider fromArray(final Edge[] a) {
    // Only get works; the typed getters throw.
    return new DataProvider() {
      public Object get(Object key) {
        // The key must be a Node whose index has a slot in a.
        return a[((Node) key).index()];
      }

      public int getInt(Object key) {
        throw new UnsupportedOperationException("edge array holds no ints");
      }

      public double getDouble(Object key) {
        throw new UnsupportedOperationException("edge array holds no doubles");
      }

      public boolean getBool(Object key) {
        throw new UnsupportedOperationException("edge array holds no booleans");
      }
    };
  }
}
