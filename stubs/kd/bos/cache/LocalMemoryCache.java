/*
 * Stand-in for the host platform's node-local cache (stubs/: not the real host).
 */
package kd.bos.cache;

public interface LocalMemoryCache {

    /** The stored value, or null when absent or expired. */
    Object get(String key);

    /** Stores the value by reference. */
    void put(String key, Object value);

    void remove(String[] keys);

    void clear();
}
