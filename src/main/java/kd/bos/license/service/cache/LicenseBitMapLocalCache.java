/*
 * Keeps, per account, an in-memory cache of roaring bitmaps keyed by group id, along with a
 * version string stored next to them. Every method first fetches the local memory cache for the
 * region and the current request's account. It then reads or writes under a key made of a constant
 * plus that account id. putBitMap merges new entries into the stored map, and getBitMap returns
 * bitmaps in the same order as the requested ids.
 */
package kd.bos.license.service.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

import org.roaringbitmap.RoaringBitmap;

public class LicenseBitMapLocalCache {

    static Log logger = LogFactory.getLog(LicenseBitMapLocalCache.class);
    private static final CacheConfigInfo info = new CacheConfigInfo();
    private static final String REGION = "LicenseBitMapLocalCache";
    private static final String VERSION_LICENSEBITMAP = "VERSION_LICENSEBITMAP";
    private static final String BITMAP = "LICENSE_BITMAP";

    static {
        // The timeout is 60*60*12 = 43200, and each region holds at most 10000 items.
        info.setTimeout(60 * 60 * 12);
        info.setMaxItemSize(10000);
    }

    public static void clear() {
        getLocalCache().clear();
    }

    private static LocalMemoryCache getLocalCache() {
        // The cache is fetched again on every call, using the current request's account id, so
        // each account gets its own cache.
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(REGION, RequestContext.get().getAccountId(), info);
    }

    public static String getVersion() {
        // Appending the account id a second time also scopes the key inside the region; for
        // account "100" the key is "VERSION_LICENSEBITMAP100".
        return (String) getLocalCache().get(VERSION_LICENSEBITMAP + RequestContext.get().getAccountId());
    }

    public static void putVersion(String version) {
        // A null version is ignored, so any version stored earlier stays in place.
        if (null == version) {
            return;
        }
        getLocalCache().put(VERSION_LICENSEBITMAP + RequestContext.get().getAccountId(), version);
    }

    public static void putAllBitMap(Map<String, RoaringBitmap> bitMap) {
        // Replaces the whole stored map for the account rather than merging into it.
        getLocalCache().put(BITMAP + RequestContext.get().getAccountId(), bitMap);
    }

    public static void putBitMap(Map<String, RoaringBitmap> bitMap) {
        // Reads, merges and writes back; entries in the argument win over existing entries with
        // the same group id.
        Map<String, RoaringBitmap> allBitMap = getAllBitMap();
        if (null == allBitMap) {
            allBitMap = new HashMap<>(16);
        }
        allBitMap.putAll(bitMap);
        putAllBitMap(allBitMap);
    }

    public static Map<String, RoaringBitmap> getAllBitMap() {
        return (Map<String, RoaringBitmap>) getLocalCache().get(BITMAP + RequestContext.get().getAccountId());
    }

    public static List<RoaringBitmap> getBitMap(List<String> groupIds) {
        Map<String, RoaringBitmap> allBitMap = getAllBitMap();
        // A null or empty cached map gives an empty list whatever ids were asked for.
        if (CollectionUtils.isEmpty(allBitMap)) {
            return Collections.emptyList();
        }

        // Results line up with groupIds by position. Ids that are not cached give null elements;
        // for example ["a","b"] with only "a" cached gives [bitmapA, null]. Duplicate ids give
        // repeated entries.
        List<RoaringBitmap> result = new ArrayList<>(groupIds.size());
        for (String groupId : groupIds) {
            result.add(allBitMap.get(groupId));
        }
        return result;
    }

}
