/*
 * Stand-in for the host platform's shared cache (stubs/: not the real host). Every instance uses
 * ONE store for the whole process, so regions do not separate keys. Expiry is checked lazily,
 * when a key is touched. Values are kept as given.
 */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Keeps every key, hash and set in one static map in this JVM, locked on that map. Values
 * therefore last only as long as the process and are never seen by another process or node, unlike
 * the host's distributed shared cache, whose entries are shared between nodes.
 */
class InProcessSessionlessCache implements DistributeSessionlessCache {

    /** A stored key: its value (String, Map of fields or Set of members) and its expiry time. */
    private static final class Entry {
        Object value;
        long expireAt = Long.MAX_VALUE;

        Entry(Object value) {
            this.value = value;
        }
    }

    private static final Map<String, Entry> STORE = new HashMap<>();

    /** The live entry of a key, dropping it when it has expired. */
    private static Entry entry(String key) {
        Entry entry = STORE.get(key);
        if (entry != null && System.currentTimeMillis() >= entry.expireAt) {
            STORE.remove(key);
            return null;
        }
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> hash(String type) {
        Entry entry = entry(type);
        return entry != null && entry.value instanceof Map ? (Map<String, String>) entry.value : null;
    }

    /** The hash of the type, created (replacing any other kind of value) when missing. */
    @SuppressWarnings("unchecked")
    private static Entry hashEntry(String type) {
        Entry entry = entry(type);
        if (entry == null || !(entry.value instanceof Map)) {
            entry = new Entry(new HashMap<String, String>());
            STORE.put(type, entry);
        }
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static Set<String> set(String key) {
        Entry entry = entry(key);
        return entry != null && entry.value instanceof Set ? (Set<String>) entry.value : null;
    }

    private static long expireAt(int timeout, TimeUnit unit) {
        long now = System.currentTimeMillis();
        long millis = unit.toMillis(timeout);
        return millis >= Long.MAX_VALUE - now ? Long.MAX_VALUE : now + millis;
    }

    @Override
    public Object get(String key) {
        synchronized (STORE) {
            Entry entry = entry(key);
            return entry != null && entry.value instanceof String ? entry.value : null;
        }
    }

    @Override
    public Object get(String type, String field) {
        synchronized (STORE) {
            Map<String, String> hash = hash(type);
            return hash == null ? null : hash.get(field);
        }
    }

    @Override
    public List<String> get(String type, String[] fields) {
        synchronized (STORE) {
            Map<String, String> hash = hash(type);
            List<String> values = new ArrayList<>(fields.length);
            for (String field : fields) {
                values.add(hash == null ? null : hash.get(field));
            }
            return values;
        }
    }

    @Override
    public Map<String, String> getAll(String type) {
        synchronized (STORE) {
            Entry entry = entry(type);
            // A plain value comes back as one field named by the key, so a flag set as a plain
            // value in one region is seen by a hash read in another (LICENSE_UPDATE_BITMAPP<acct>).
            if (entry != null && entry.value instanceof String) {
                Map<String, String> single = new HashMap<>();
                single.put(type, (String) entry.value);
                return single;
            }
            Map<String, String> hash = hash(type);
            return hash == null ? new HashMap<>() : new HashMap<>(hash);
        }
    }

    @Override
    public List<String> getKeysWithPrefix(String type, String prefix) {
        synchronized (STORE) {
            Map<String, String> hash = hash(type);
            List<String> keys = new ArrayList<>();
            if (hash != null) {
                for (String field : hash.keySet()) {
                    if (field.startsWith(prefix)) {
                        keys.add(field);
                    }
                }
            }
            return keys;
        }
    }

    @Override
    public void put(String key, String value) {
        synchronized (STORE) {
            STORE.put(key, new Entry(value));
        }
    }

    @Override
    public void put(String key, String value, int timeout, TimeUnit unit) {
        synchronized (STORE) {
            Entry entry = new Entry(value);
            entry.expireAt = expireAt(timeout, unit);
            STORE.put(key, entry);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void put(String type, String field, String value) {
        synchronized (STORE) {
            ((Map<String, String>) hashEntry(type).value).put(field, value);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void put(String type, String field, String value, int timeout, TimeUnit unit) {
        synchronized (STORE) {
            Entry entry = hashEntry(type);
            ((Map<String, String>) entry.value).put(field, value);
            entry.expireAt = expireAt(timeout, unit);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void put(String type, Map<String, String> values, int timeout, TimeUnit unit) {
        synchronized (STORE) {
            Entry entry = hashEntry(type);
            ((Map<String, String>) entry.value).putAll(values);
            entry.expireAt = expireAt(timeout, unit);
        }
    }

    @Override
    public void remove(String type, String field) {
        remove(type, new String[]{field});
    }

    @Override
    public void remove(String type, String[] fields) {
        synchronized (STORE) {
            Map<String, String> hash = hash(type);
            if (hash == null) {
                return;
            }
            for (String field : fields) {
                hash.remove(field);
            }
            if (hash.isEmpty()) {
                STORE.remove(type);
            }
        }
    }

    @Override
    public void removeType(String type) {
        synchronized (STORE) {
            STORE.remove(type);
        }
    }

    @Override
    public void inc(String key) {
        incrBy(key, 1);
    }

    @Override
    public void incrBy(String key, int step) {
        synchronized (STORE) {
            Entry entry = entry(key);
            if (entry == null || !(entry.value instanceof String)) {
                STORE.put(key, new Entry(String.valueOf((long) step)));
            } else {
                entry.value = String.valueOf(Long.parseLong((String) entry.value) + step);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void addToSet(String key, String[] values) {
        synchronized (STORE) {
            Entry entry = entry(key);
            if (entry == null || !(entry.value instanceof Set)) {
                entry = new Entry(new LinkedHashSet<String>());
                STORE.put(key, entry);
            }
            for (String value : values) {
                ((Set<String>) entry.value).add(value);
            }
        }
    }

    @Override
    public String[] getSetValues(String key) {
        synchronized (STORE) {
            Set<String> set = set(key);
            return set == null ? new String[0] : set.toArray(new String[0]);
        }
    }

    @Override
    public void removeSetValues(String key, String[] values) {
        synchronized (STORE) {
            Set<String> set = set(key);
            if (set == null) {
                return;
            }
            for (String value : values) {
                set.remove(value);
            }
            if (set.isEmpty()) {
                STORE.remove(key);
            }
        }
    }
}
