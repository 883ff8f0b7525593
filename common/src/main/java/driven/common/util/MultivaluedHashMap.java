/*
 * Implements the JAX-RS MultivaluedMap as a HashMap from each key to an ArrayList of values, so
 * plain Map methods see the lists directly. add appends to a key's list and creates it on first
 * use, and putSingle and the other helpers build on it. The nested string variant turns objects
 * into strings via toString and returns itself so calls can be chained, and the static factories
 * start such maps.
 */
package driven.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

public class MultivaluedHashMap<K, V> extends HashMap<K, List<V>> implements MultivaluedMap<K, V> {
    public static class MultivaluedStringHashMap extends MultivaluedHashMap<String, String> {
        /**
         * value.toString() means a null value throws NullPointerException; the same holds for null
         * elements in addStrings.
         */
        public MultivaluedStringHashMap addString(String key, Object value) {
            add(key, value.toString());
            return this;
        }
        public MultivaluedStringHashMap addStrings(String key, Object[] values) {
            for (Object val : values)
                add(key, val.toString());
            return this;
        }
        public MultivaluedStringHashMap addStrings(String key, Collection values) {
            for (Object val : values)
                add(key, val.toString());
            return this;
        }
    }

    public static MultivaluedStringHashMap getStringMap()
    {
        return new MultivaluedStringHashMap();
    }
    public static MultivaluedStringHashMap makeStringMap(String key, String... vals){
        MultivaluedStringHashMap map = new MultivaluedStringHashMap();
        for (String val: vals)
            map.add(key, val);
        return map;
    }

    public static MultivaluedStringHashMap makeStringMap(String key, Collection<String> vals){
        MultivaluedStringHashMap map = new MultivaluedStringHashMap();
        map.addAll(key, vals);
        return map;
    }

    /**
     * Replaces any existing list for the key with a new one-element list, discarding earlier
     * values.
     */
    public void putSingle(K key, V value) {
        List<V> values = new ArrayList<V>();
        values.add(value);
        put(key, values);
    }

    /**
     * Calling add("a","x") then add("a","y") leaves "a" mapped to [x, y].
     */
    public void add(K key, V value) {
        if (containsKey(key))
            get(key).add(value);
        else
            putSingle(key, value);
    }

    public V getFirst(K key)
    {
        // A missing key gives null; a key mapped to an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        if (!containsKey(key))
            return null;
        return get(key).get(0);
    }

    public void addAll(final K key, final Collection<V> c) {
        final Iterator<V> iter =c.iterator();
        while (iter.hasNext()) {
            add(key, iter.next());
        }
    }
}
