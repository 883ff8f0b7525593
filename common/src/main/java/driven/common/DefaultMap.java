package driven.common;

import java.util.HashMap;

/** A map that answers a default value for keys that are absent or mapped to null. */
public class DefaultMap<K, V> extends HashMap<K, V> {
  private final V defaultValue;

  public DefaultMap(V defaultValue) {
    this.defaultValue = defaultValue;
  }

  /**
   * Keys that are absent and keys mapped to null both answer the default value.
   */
  @Override
  public V get(Object key) {
    V value = super.get(key);
    return value == null ? defaultValue : value;
  }
}
