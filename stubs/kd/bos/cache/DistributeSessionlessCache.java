/*
 * Stand-in for the host platform's shared (Redis-like) cache of String values (stubs/: not the
 * real host). A "type" is a hash key; plain keys, hashes and sets share one key space.
 */
package kd.bos.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface DistributeSessionlessCache {

    /** The value of a plain key, null when absent. */
    Object get(String key);

    /** One field of a hash, null when absent. */
    Object get(String type, String field);

    /** The values of the fields, in the same order, with null for each missing field. */
    List<String> get(String type, String[] fields);

    /** A copy of the whole hash (a plain value: one field named by the key); an empty map when there is none. */
    Map<String, String> getAll(String type);

    /** Field names of the hash that start with the prefix. */
    List<String> getKeysWithPrefix(String type, String prefix);

    /** Sets a plain key with no expiry. */
    void put(String key, String value);

    /** Sets a plain key that expires after the timeout. */
    void put(String key, String value, int timeout, TimeUnit unit);

    /** Sets a hash field, keeping the hash's expiry. */
    void put(String type, String field, String value);

    /** Sets a hash field; the whole hash expires after the timeout. */
    void put(String type, String field, String value, int timeout, TimeUnit unit);

    /** Merges the fields into the hash; the whole hash expires after the timeout. */
    void put(String type, Map<String, String> values, int timeout, TimeUnit unit);

    void remove(String type, String field);

    void remove(String type, String[] fields);

    /** Drops whatever is stored under the key: a hash, a set or a plain value. */
    void removeType(String type);

    /** Adds 1 to the decimal number held by a plain key (0 when absent). */
    void inc(String key);

    /** Adds the step to the decimal number held by a plain key (0 when absent). */
    void incrBy(String key, int step);

    void addToSet(String key, String[] values);

    /** The members of the set; an empty array when there is none. */
    String[] getSetValues(String key);

    void removeSetValues(String key, String[] values);
}
