/*
 * Builds and serves a per-group view of license data (total count, date range, activation and
 * expiry dates) from a two-level cache: a shared cache (Redis, per the comments) that stores each
 * group as JSON plus a "version" entry, and a process-local cache that holds parsed objects and
 * its own version. Readers compare the two versions: if they match and local data exists, they use
 * local; otherwise they copy the shared data into local. If the shared cache is empty, they
 * rebuild it from the newest decrypted snapshot row. Rebuild and local refresh each run under a
 * per-account distributed lock and re-check versions after locking, so concurrent callers that
 * find the work already done skip it.
 */
package kd.bos.license.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.license.LocalCache.LicGroupRuntimeLocalCache;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.bean.LicGroupRuntime;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.RangeDate;
import kd.bos.license.config.AESUtil;
import kd.bos.license.pojo.LicenseDetailSnapshot;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.pojo.LicenseSnapshot;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * @Description License分组详情工具类
 */
public class LicGroupRuntimeUtil {
    /**
     * Shared by every path here, including the background reload task.
     */
    private static Log logger = LogFactory.getLog(LicGroupRuntimeUtil.class);

    /**
     * Key of the version entry. It lives in the same shared-cache type as the group entries, so
     * the full map read from the shared cache contains this key next to the group IDs.
     */
    private static final String VERSION = "version";
    /**
     * Fixed pool of five threads, used only to run the background rebuild when the shared cache is
     * empty but stale local data can still be served.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("LIC_GROUP_RUNTIME_POOL", 5);
    /**
     * Entity queried for the encrypted snapshot rows that a full rebuild decodes.
     */
    private static final String ENTITY_SNAPSHOT = "lic_snapshot";


    /**
     * 获取所有分组详情
     *
     * @return Map(key:groupId --> val:LicGroupRuntime)
     */
    public static Map<String, LicGroupRuntime> getAllGroupRumtimeInfos() {
        // The "group" breaker is checked before any cache read; while it is set, callers get an
        // empty map instead of triggering a rebuild. A failed rebuild writes a "group" entry under
        // the circuit-breaker cache type, and a successful one clears it.
        if (LicenseCache.isCircuitBreaker("group")) {
            return Collections.emptyMap();
        }
        return getGroupRuntimeInfos();
    }


    /**
     * 根据group id获取 LicGroupRuntime
     *
     * @param groupIds groupId groupId list
     * @return Map(key:groupId --> val:LicGroupRuntime)
     */
    public static Map<String, LicGroupRuntime> getGroupRumtimeInfosById(Collection<String> groupIds) {
        // An empty or null request short-circuits before the breaker check and before any cache or
        // lock work.
        if (CollectionUtils.isEmpty(groupIds)) {
            return Collections.emptyMap();
        }
        if (LicenseCache.isCircuitBreaker("group")) {
            return Collections.emptyMap();
        }

        Map<String, LicGroupRuntime> groupRuntimeInfos = getGroupRuntimeInfos();
        if (CollectionUtils.isEmpty(groupRuntimeInfos)) {
            return Collections.emptyMap();
        }

        // Filters the full cached map rather than looking up each requested ID. For example,
        // requesting ["101", "999"] when the cache holds 101 and 102 returns only 101; unknown IDs
        // are simply absent.
        Map<String, LicGroupRuntime> result = new HashMap<>(groupIds.size());
        for (Map.Entry<String, LicGroupRuntime> info : groupRuntimeInfos.entrySet()) {
            String groupId = info.getKey();
            if (groupIds.contains(groupId)) {
                result.put(groupId, info.getValue());
            }
        }
        return result;
    }


    /**
     * 读缓存
     *
     * @return Map(key:groupId --> val:LicGroupRuntime)
     */
    private static Map<String, LicGroupRuntime> getGroupRuntimeInfos() {
        // Both versions are read up front without a lock. The locked methods re-check them, so a
        // race here only costs a redundant call into them.
        String versionFromRedisCache = getVersionFromRedisCache();
        String verisonFromLocalCache = getVerisonFromLocalCache();
        logger.info("LicGroupRuntimeUtil.getGroupRuntimeInfos. versionFromRedisCache : " + versionFromRedisCache + "verisonFromLocalCache : " + verisonFromLocalCache);
        if (StringUtils.equals(versionFromRedisCache, verisonFromLocalCache)) { // 版本一致时
            // Versions agree. The local map is trusted as-is when present; when absent, it is
            // filled from the shared cache, or a full rebuild runs if the shared cache is also
            // empty.
            Map<String, LicGroupRuntime> groupRuntimeFromLocalCache = getGroupRuntimeFromLocalCache();
            if (null == groupRuntimeFromLocalCache) { // 本地为空时，拉取redis 数据，并填充本地
                logger.info("LicGroupRuntimeUtil.getGroupRuntimeInfos. local is blank.");
                Map<String, String> groupRuntimeFromRedisCache = getGroupRuntimeFromRedisCache();
                if (CollectionUtils.isEmpty(groupRuntimeFromRedisCache)) { // 如果 redis为空，则 全量加载数据
                    logger.info("LicGroupRuntimeUtil.getGroupRuntimeInfos. redis is blank.");
                    // A rebuild with null data reads the snapshot table. Its result is returned
                    // directly and is not written into the local cache here, so the local copy is
                    // filled on a later call through replaceLocalCache.
                    return reloadRedisCache(null);
                } else {
                    return replaceLocalCache(groupRuntimeFromRedisCache);
                }
            } else { // 本地不空
                return groupRuntimeFromLocalCache;
            }
        } else { // 版本不一致
            // Versions differ, meaning another node or a rebuild has published newer data, or this
            // process never loaded any.
            Map<String, String> groupRuntimeFromRedisCache = getGroupRuntimeFromRedisCache();
            if (CollectionUtils.isEmpty(groupRuntimeFromRedisCache)) { // redis为空
                logger.info("LicGroupRuntimeUtil.getGroupRuntimeInfos. redis is blank.");
                Map<String, LicGroupRuntime> groupRuntimeFromLocalCache = getGroupRuntimeFromLocalCache();
                if (null == groupRuntimeFromLocalCache) { // 本地为空时，全量加载数据
                    logger.info("LicGroupRuntimeUtil.getGroupRuntimeInfos. local is blank.");
                    return reloadRedisCache(null);
                } else { // 本地不空，异步重新加载redis
                    logger.info("LicGroupRuntimeUtil.getGroupRuntimeInfos. reloadRedisCacheTask.");
                    // The stale local map is returned at once, and the rebuild runs on the pool
                    // with the caller's RequestContext, which is needed because the lock name and
                    // queries depend on the account.
                    THREAD_POOL.submit(reloadRedisCacheTask(), RequestContext.get());
                    return groupRuntimeFromLocalCache;
                }
            } else { // 更新本地
                return replaceLocalCache(groupRuntimeFromRedisCache);
            }
        }
    }


    /**
     * 重新加载分组详情并写入redis缓存
     *
     * @param data 加密的快照数据，为空时从快照表读取
     */
    public static Map<String, LicGroupRuntime> reloadRedisCache(String data) {
        // A non-blank data argument forces a rebuild from that encrypted payload. Null or blank
        // means rebuild from the snapshot table, but only if the shared cache has no version yet.
        logger.info("LicGroupRuntimeUtil.reloadRedisCache start.");
        Map<String, LicGroupRuntime> result = new HashMap<>(16);
        Map<String, String> redisResult = new HashMap<>(16);
        try {
            // The lock is per account, so rebuilds for different accounts do not block each other.
            try (DLock dlock = DLock.createReentrant("reloadGroupRuntimeRedisCache" + RequestContext.get().getAccountId())) {
                dlock.lock();
                logger.debug("LicGroupRuntimeUtil.reloadRedisCache get lock.");
                String versionFromRedisCache = getVersionFromRedisCache();
                boolean isBlankData = StringUtils.isBlank(data);
                logger.debug("LicGroupRuntimeUtil.reloadRedisCache versionFromRedisCache : " + versionFromRedisCache + ",isBlankData: " + isBlankData);
                // Re-checked after locking: if another caller already published a version while
                // this one waited, the local cache map is returned and no rebuild runs.
                if (!StringUtils.isBlank(versionFromRedisCache) && isBlankData) { // 已经有缓存数据，不为空，且不需要强制更新
                    return getGroupRuntimeFromLocalCache();
                }
                // Only groups known to this table are kept. Snapshot details for any other group
                // ID are dropped in the loop below.
                Map<Long, String> allGroupIdAndNumber = LicenseGroupUtil.getAllGroupIdAndNumber(); // key:id value:number
                if (CollectionUtils.isEmpty(allGroupIdAndNumber)) {
                    return Collections.emptyMap();
                }
                if (isBlankData) {
                    String select = "data, snapshottype";

                    DynamicObjectCollection snapshotDoc = QueryServiceHelper.query(ENTITY_SNAPSHOT, select, null);
                    if (null == snapshotDoc || snapshotDoc.isEmpty()) {
                        LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
                        // With no snapshot rows, a license download is attempted first. It throws
                        // a KDBizException on failure, which the outer catch turns into the error
                        // path.
                        downloadAndUpdateLic(true, licenseSyncLog);
                        snapshotDoc = QueryServiceHelper.query(ENTITY_SNAPSHOT, select, null);
                    }
                    // 类型为数字大的优先使用
                    snapshotDoc.sort((o1, o2) -> {
                        int type1 = Integer.parseInt(o1.getString("snapshottype"));
                        int type2 = Integer.parseInt(o2.getString("snapshottype"));
                        // 根据类型升序排序，取最后一个
                        return type1 - type2;
                    });
                    data = snapshotDoc.get(snapshotDoc.size() - 1).getString("data");
                }
                // The payload is decrypted, then parsed with SerializationUtils. On any parse
                // exception, fastjson is tried as a second format, and a null result from either
                // is turned into a KDException.
                String snapshotStr = AESUtil.decrypt(data);
                LicenseGeneralSnapshot snapshot = null;
                try {
                    snapshot = SerializationUtils.fromJsonString(snapshotStr, LicenseGeneralSnapshot.class);
                } catch (Exception e) {
                    snapshot = JSON.parseObject(snapshotStr, LicenseGeneralSnapshot.class);
                }

                if (null == snapshot) {
                    throw new KDException("LicGroupRuntimeUtil.reloadRedisCache：LicenseSnapshots is Empty.");
                }

                List<LicenseSnapshot> licenseSnapshots = snapshot.getLicenseSnapshots();
                if (licenseSnapshots == null) {
                    licenseSnapshots = new ArrayList<>(16);
                }
                for (LicenseSnapshot licenseSnapshot : licenseSnapshots) {
                    Date licActivedate = licenseSnapshot.getActivedate();
                    Date licExpdate = licenseSnapshot.getExpdate();
                    List<LicenseDetailSnapshot> detailSnapshotList = licenseSnapshot.getDetailSnapshotList();
                    if (CollectionUtils.isEmpty(detailSnapshotList)) {
                        continue;
                    }
                    for (LicenseDetailSnapshot licenseDetailSnapshot : detailSnapshotList) {
                        // If the same group ID appears in several license snapshots, each later
                        // detail overwrites the earlier one in both maps. Each entry therefore
                        // keeps one date range and the activation and expiry dates of the license
                        // it came from.
                        long groupId = licenseDetailSnapshot.getGroupId();
                        String groupNumber = allGroupIdAndNumber.get(groupId); // 检查是否存在，否则忽略
                        if (StringUtils.isBlank(groupNumber)) {
                            continue;
                        }

                        // 只有存在分组才保存信息
                        int totalcount = licenseDetailSnapshot.getTotalcount();
                        Date groupBegindate = licenseDetailSnapshot.getBegindate();
                        Date groupEnddate = licenseDetailSnapshot.getEnddate();
                        String groupStr = String.valueOf(groupId);
                        List<RangeDate> rangeDates = new ArrayList<>(1);
                        rangeDates.add(new RangeDate(groupBegindate, groupEnddate));
                        LicGroupRuntime licGroupRuntime = new LicGroupRuntime(groupId, groupNumber, totalcount, rangeDates, licActivedate, licExpdate);

                        redisResult.put(groupStr, SerializationUtils.toJsonString(licGroupRuntime));
                        result.put(groupStr, licGroupRuntime);
                    }
                }
                // A fresh ID serves as the new version. The group entries are written before the
                // version key, so the version only changes after the new entries are stored.
                String version = DB.genStringId("");
                LicenseCacheMrg.putCache(LicenseCacheMrg.getLicGroupRuntimeType(), redisResult);

                LicenseCacheMrg.putCache(LicenseCacheMrg.getLicGroupRuntimeType(), VERSION, version);
                LicenseCache.clearCircuitBreaker("group");
                logger.info("LicGroupRuntimeUtil.reloadRedisCache putRedisCache. version : " + version);
            }
        } catch (Exception e) {
            // The failure is logged and recorded under the circuit-breaker type and in the
            // application log. The exception is not rethrown, so the caller gets whatever result
            // held before the failure, which is usually empty.
            logger.error("LicGroupRuntimeUtil.reloadRedisCache get license failed.", e);
            LicenseCacheMrg.putCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), "group", "DATA_LOADED");
            AppLogInfo appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID("83bfebc8000037ac");
            appLogInfo.setBizObjID("lic_license");
            appLogInfo.setOpDescription(ResManager.loadKDString("加载许可分组详情，详情请查看monitor日志，关键字：LicGroupRuntimeUtil.reloadRedisCache。", "LicGroupRuntimeUtil_0", "bos-license-business", new Object[0]));
            appLogInfo.setOpName(ResManager.loadKDString("加载许可分组详情", "LicGroupRuntimeUtil_1", "bos-license-business", new Object[0]));
            LogServiceHelper.addLog(appLogInfo);
        }
        return result;
    }

    /**
     * 下载并更新许可数据
     *
     * @param isHighAvailabilityMode 高可用模式
     */
    private static void downloadAndUpdateLic(boolean isHighAvailabilityMode, LicenseSyncLog licenseSyncLog) {
        // Exceptions from the download are logged and swallowed. They leave the result false, so
        // the caller still gets the single KDBizException thrown below.
        UpdateLicGroupUser updateLicGroupUser = new UpdateLicGroupUser();
        boolean updateLicenseResult = false;
        try {
            updateLicenseResult = updateLicGroupUser.downloadAndUpdateLicUser(true, licenseSyncLog, isHighAvailabilityMode);
        } catch (Exception e) {
            logger.error("更新许可异常", e);
        }
        if (null != licenseSyncLog) {
            licenseSyncLog.setOperator(-10000L);
        }
        if (!updateLicenseResult) {
            logger.error("更新许可异常");
            throw new KDBizException(ResManager.loadKDString("更新许可异常", "LicenseCache_0", "bos-license-business", new Object[0]));
        }
    }

    /**
     * 将从缓存中获取的map 数据，填充至本地，并更新本地version
     *
     * @return Map(key:groupId --> val:LicGroupRuntime)
     */
    private static Map<String, LicGroupRuntime> replaceLocalCache(Map<String, String> redisCacheData) {
        logger.debug("LicGroupRuntimeUtil.replaceLocalCache start. ");
        // Returns null rather than an empty map for empty input, so callers cannot tell this case
        // from an absent local cache.
        if (CollectionUtils.isEmpty(redisCacheData)) {
            return null;
        }

        Map<String, LicGroupRuntime> result = new HashMap<>(16);
        try (DLock dlock = DLock.createReentrant("replaceLocalCache_LicGroupRuntime" + RequestContext.get().getAccountId())) {
            dlock.lock();
            logger.debug("LicGroupRuntimeUtil.replaceLocalCache get lock. ");
            String versionFromRedisCache = getVersionFromRedisCache();
            String verisonFromLocalCache = getVerisonFromLocalCache();
            // Double-check under the lock: if another thread already synced this version, its
            // local map is returned without parsing again.
            if (StringUtils.equals(verisonFromLocalCache, versionFromRedisCache) && !StringUtils.isBlank(versionFromRedisCache)) {
                logger.debug("LicGroupRuntimeUtil.replaceLocalCache. versionFromRedisCache " + versionFromRedisCache + " verisonFromLocalCache：" + verisonFromLocalCache);
                return getGroupRuntimeFromLocalCache();
            }
            logger.debug("LicGroupRuntimeUtil.replaceLocalCache. versionFromRedisCache " + versionFromRedisCache + " verisonFromLocalCache：" + verisonFromLocalCache);
            String version = null;
            // Splits the shared map. The version entry becomes the local version, and every other
            // non-blank value is parsed as a group. For example, {"version":"v1","101":json}
            // yields local data {101: runtime} and local version "v1".
            for (Map.Entry<String, String> cacheData : redisCacheData.entrySet()) {
                String groupId = cacheData.getKey();
                String licGroupRuntimeJsonStr = cacheData.getValue();
                if (VERSION.equals(groupId)) {
                    version = licGroupRuntimeJsonStr;
                } else {
                    if (StringUtils.isBlank(licGroupRuntimeJsonStr)) {
                        continue;
                    }
                    LicGroupRuntime licGroupRuntime = SerializationUtils.fromJsonString(licGroupRuntimeJsonStr, LicGroupRuntime.class);
                    // The map key comes from the parsed object's group ID, not from the
                    // shared-cache key.
                    result.put(String.valueOf(licGroupRuntime.getGroupId()), licGroupRuntime);
                }
            }
            // Data is stored locally before the version is set. The local version then only
            // matches the shared version once the data is in place.
            LicGroupRuntimeLocalCache.putAllLicenseGroupRunTimeInfo(result);
            // When the shared map had groups but no version entry, one is created and published.
            // This lets later reads see matching versions and stay on the local path.
            if (null == version) { // version 为空时生成新版本
                version = DB.genStringId("");
                LicenseCacheMrg.putCache(LicenseCacheMrg.getLicGroupRuntimeType(), VERSION, version);  // 更新redis 缓存
            }
            LicGroupRuntimeLocalCache.setVersion(version); // 更新本地
            logger.debug("LicGroupRuntimeUtil.replaceLocalCache end. version " + version);
        }
        return result;
    }


    /**
     * Wraps a table-driven rebuild as a Callable for the pool. Its result is discarded because the
     * caller has already returned stale local data.
     */
    private static Callable<Map<String, Object>> reloadRedisCacheTask() {
        return () -> {
            reloadRedisCache(null);
            return null;
        };
    }

    /**
     * The version entry is read from the same shared-cache type that holds the group JSON.
     */
    private static String getVersionFromRedisCache() {
        return LicenseCacheMrg.getCache(LicenseCacheMrg.getLicGroupRuntimeType(), VERSION);
    }

    /**
     * The returned map includes the version entry, which replaceLocalCache separates out.
     */
    private static Map<String, String> getGroupRuntimeFromRedisCache() {
        return LicenseCacheMrg.getCache(LicenseCacheMrg.getLicGroupRuntimeType());
    }

    private static String getVerisonFromLocalCache() {
        return LicGroupRuntimeLocalCache.getVersion();
    }

    /**
     * Null here means nothing has been stored locally, and callers use that to choose a reload.
     */
    private static Map<String, LicGroupRuntime> getGroupRuntimeFromLocalCache() {
        return LicGroupRuntimeLocalCache.getAllLicGroupRunTimeInfo();
    }

}
