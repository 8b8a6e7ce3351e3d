package app.graph;

import java.util.HashMap;

/**
 * The node and edge maps created by {@link Graph}: values are kept by key
 * identity, so the map accepts elements created after it and survives edge
 * reversal and hiding.
 **/
class HashMapProvider implements NodeMap, EdgeVisitor {

  /**
   * Node and Edge do not override equals or hashCode, so keys compare by identity.
   */
  private final HashMap values = new HashMap();

  public Object get(Object key) {
    return values.get(key);
  }

  public int getInt(Object key) {
    Object v = values.get(key);
    // A value stored with set must be a Number here, else the cast fails.
    return v == null ? 0 : ((Number) v).intValue();
  }

  public double getDouble(Object key) {
    Object v = values.get(key);
    return v == null ? 0.0 : ((Number) v).doubleValue();
  }

  public boolean getBool(Object key) {
    Object v = values.get(key);
    // A value stored with set must be a Boolean here, else the cast fails.
    return v != null && ((Boolean) v).booleanValue();
  }

  public void set(Object key, Object value) {
    // Storing null makes the key read as unset.
    values.put(key, value);
  }

  public void setInt(Object key, int value) {
    values.put(key, Integer.valueOf(value));
  }

  public void setDouble(Object key, double value) {
    values.put(key, Double.valueOf(value));
  }

  public void setBool(Object key, boolean value) {
    values.put(key, Boolean.valueOf(value));
  }
}
