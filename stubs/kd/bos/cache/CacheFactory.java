/*
 * Stand-in for the host platform's cache factory (stubs/: not the real host). Caches live in
 * this process: one local cache per (region, account), and shared caches that all use one store.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** The local cache of the (region, account) pair, created with the given options on first use. */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String accountId, CacheConfigInfo info) {
        return localCaches.computeIfAbsent(region + "\u0000" + accountId, k -> new InProcessLocalMemoryCache(info));
    }

    /** A shared cache; the region and policy do not matter, as every region uses the same store. */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return new InProcessSessionlessCache();
    }
}
