package kd.bos.license.LocalCache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.license.bean.LicEnvironmentalInfo;

/**
 * Per-account local copy of the licence environment info and its version, mirroring the shared
 * cache type LicenseCacheMrg.getLicEnvironmentalType().
 */
public class LicEnvironLocalCache {

    private static final CacheConfigInfo info = new CacheConfigInfo();
    private static final String REGION = "LicEnvironLocalCache";

    private static final String VERSION = "VERSION_LIC_ENVIRONMENTAL_INFO";

    private static final String DATA = "LIC_ENVIRONMENTAL_INFO";

    static {
        // 12 hours and at most 10000 entries, as in LicenseConfigLocalCache.
        info.setTimeout(60*60*12);
        info.setMaxItemSize(10000);
    }

    private static LocalMemoryCache getLocalCache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(REGION, RequestContext.get().getAccountId(), info);
    }

    public static void setLicEnvironmentalInfo(LicEnvironmentalInfo value) {
        getLocalCache().put(DATA + RequestContext.get().getAccountId(), value);
    }

    /**
     * Null when nothing is stored.
     */
    public static LicEnvironmentalInfo getLicEnvironmentalInfo() {
        return (LicEnvironmentalInfo) getLocalCache().get(DATA + RequestContext.get().getAccountId());
    }

    public static void setVersion(String version) {
        if (null == version) {
            // A null version is ignored, leaving any stored version in place.
            return;
        }
        getLocalCache().put(VERSION + RequestContext.get().getAccountId(), version);
    }

    /**
     * Null when nothing is stored.
     */
    public static String getVersion() {
        return (String) getLocalCache().get(VERSION + RequestContext.get().getAccountId());
    }
}
