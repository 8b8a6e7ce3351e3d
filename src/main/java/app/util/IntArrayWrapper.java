package app.util;

import app.graph.Edge;
import app.graph.EdgeVisitor;
import app.graph.Node;
import app.graph.NodeMap;

/**
 * A node or edge map backed by an array: the value of a key (a Node or an
 * Edge) is the array slot <code>key.index()</code>. Reads and writes go
 * through to the wrapped array.
 **/
public class IntArrayWrapper implements NodeMap, EdgeVisitor {

  private int[] ints;
  private double[] doubles;
  private boolean[] bools;

  /**
   * Only the wrap factories create instances, each setting exactly one of the three arrays.
   */
  private IntArrayWrapper() {
  }

  /**
   * Returns a getInt/setInt view of <code>a</code>.
   **/
  public static IntArrayWrapper wrap(int[] a) {
    IntArrayWrapper w = new IntArrayWrapper();
    w.ints = a;
    return w;
  }

  /**
   * Returns a getDouble/setDouble view of <code>a</code>.
   **/
  public static IntArrayWrapper wrap(double[] a) {
    IntArrayWrapper w = new IntArrayWrapper();
    w.doubles = a;
    return w;
  }

  /**
   * Returns a getBool/setBool view of <code>a</code>.
   **/
  public static IntArrayWrapper wrap(boolean[] a) {
    IntArrayWrapper w = new IntArrayWrapper();
    w.bools = a;
    return w;
  }

  public Object get(Object key) {
    int i = index(key);
    if (ints != null) {
      // get boxes the value of whichever array is wrapped, so it works for every kind.
      return Integer.valueOf(ints[i]);
    }
    if (doubles != null) {
      return Double.valueOf(doubles[i]);
    }
    return Boolean.valueOf(bools[i]);
  }

  public int getInt(Object key) {
    // The typed accessors throw on the wrong array kind instead of converting.
    if (ints == null) {
      throw new UnsupportedOperationException("not an int array");
    }
    return ints[index(key)];
  }

  public double getDouble(Object key) {
    if (doubles == null) {
      throw new UnsupportedOperationException("not a double array");
    }
    return doubles[index(key)];
  }

  public boolean getBool(Object key) {
    if (bools == null) {
      throw new UnsupportedOperationException("not a boolean array");
    }
    return bools[index(key)];
  }

  public void set(Object key, Object value) {
    if (ints != null) {
      // Any Number is accepted for numeric arrays. An int array stores 2.7 as 2. For a boolean
      // array, a value that is not a Boolean throws ClassCastException.
      setInt(key, ((Number) value).intValue());
    } else if (doubles != null) {
      setDouble(key, ((Number) value).doubleValue());
    } else {
      setBool(key, ((Boolean) value).booleanValue());
    }
  }

  public void setInt(Object key, int value) {
    if (ints == null) {
      throw new UnsupportedOperationException("not an int array");
    }
    ints[index(key)] = value;
  }

  public void setDouble(Object key, double value) {
    if (doubles == null) {
      throw new UnsupportedOperationException("not a double array");
    }
    doubles[index(key)] = value;
  }

  public void setBool(Object key, boolean value) {
    if (bools == null) {
      throw new UnsupportedOperationException("not a boolean array");
    }
    bools[index(key)] = value;
  }

  private static int index(Object key) {
    // Any key that is not a Node is cast to Edge, and other types throw ClassCastException. An
    // index outside the array throws ArrayIndexOutOfBoundsException.
    return key instanceof Node ? ((Node) key).index() : ((Edge) key).index();
  }
}
