package kd.bos.license.service.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;

/**
 * Per-account local cache of licence-derived values (e.g. "ProductInfo"), dropped after a
 * licence update.
 */
public class LicenseLocaleCache {

    private static final CacheConfigInfo info = new CacheConfigInfo();
    private static final String REGION = "LicenseLocaleCache";

    static {
        // 12 hours and at most 10000 entries, as in the other local licence caches.
        info.setTimeout(43200);
        info.setMaxItemSize(10000);
    }

    private static LocalMemoryCache getLocalCache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(REGION, RequestContext.get().getAccountId(), info);
    }

    /**
     * Removes the entry of the current account.
     */
    public static void remove(String key) {
        getLocalCache().remove(new String[]{key});
    }
}
