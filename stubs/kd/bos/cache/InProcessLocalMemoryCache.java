/*
 * Stand-in for the host platform's node-local cache (stubs/: not the real host): a map held in
 * this process, one per (region, account), whose entries expire after the configured timeout.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class InProcessLocalMemoryCache implements LocalMemoryCache {

    private static final class Entry {
        final Object value;
        final long expireAt;

        Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final long timeoutMillis;

    InProcessLocalMemoryCache(CacheConfigInfo info) {
        this.timeoutMillis = info == null ? 0L : info.getTimeout() * 1000L;
    }

    @Override
    public Object get(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() >= entry.expireAt) {
            entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    @Override
    public void put(String key, Object value) {
        long expireAt = timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : Long.MAX_VALUE;
        entries.put(key, new Entry(value, expireAt));
    }

    @Override
    public void remove(String[] keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }

    @Override
    public void clear() {
        entries.clear();
    }
}
