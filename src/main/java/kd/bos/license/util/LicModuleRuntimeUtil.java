/*
 * Serves license module runtime info (each module's licensed date range), keyed both by module
 * number and by app id, through two cache tiers: a node-local cache and a shared cache reached
 * through LicenseCacheMrg, each tagged with a version string. A read compares the two versions.
 * When they match, the local copy is used. Otherwise the shared entries are deserialized into the
 * local cache, which then adopts the shared version. When the shared cache is empty,
 * reloadRedisCache rebuilds it from the decrypted lic_snapshot data and stamps a fresh version.
 * Distributed locks keyed by account id stop concurrent rebuilds and local refreshes from
 * repeating work.
 */
package kd.bos.license.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.license.LocalCache.LicModuleRuntimeLocalCache;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.bean.LicModuleRuntime;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.RangeDate;
import kd.bos.license.config.AESUtil;
import kd.bos.license.pojo.LicenseDetailSnapshot;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.pojo.LicenseGroupAppSnapshot;
import kd.bos.license.pojo.LicenseSnapshot;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class LicModuleRuntimeUtil {

    private static Log logger = LogFactory.getLog(LicModuleRuntimeUtil.class);
    /**
     * Reserved key inside the shared module map that holds the cache version instead of a
     * serialized module; replaceLocalCache skips it when deserializing.
     */
    private final static String VERSION = "version";
    /**
     * Pool used only for background rebuilds of the shared cache, when a stale local copy can
     * still be returned at once.
     */
    private static final ThreadPool THREAD_POOL =
            ThreadPools.newCachedThreadPool("LIC_MODULE_RUNTIME_POOL", 0, 1);
    /**
     * Entity holding encrypted license snapshot rows; reloadRedisCache reads its data and
     * snapshottype fields.
     */
    private static final String ENTITY_SNAPSHOT = "lic_snapshot";


    /**
     * Returns the whole map built by the version-checked lookup, so the result may be served from
     * the local cache, the shared cache or a fresh rebuild.
     */
    public static Map<String, LicModuleRuntime> getAllModuleRuntimeInfos() {
        return getModuleRuntimeInfos();
    }


    /**
     * Filters the full runtime map down to the requested keys, which can be module numbers or app
     * ids since the map holds both; unknown keys are simply absent, and empty input or an empty
     * cache gives an empty immutable map.
     */
    public static Map<String, LicModuleRuntime> getModuleRuntimeInfosById(Collection<String> moduleNums) {
        if (CollectionUtils.isEmpty(moduleNums)) {
            return Collections.emptyMap();
        }
        Map<String, LicModuleRuntime> moduleRuntimeInfos = getModuleRuntimeInfos();
        if (CollectionUtils.isEmpty(moduleRuntimeInfos)) {
            return Collections.emptyMap();
        }
        Map<String, LicModuleRuntime> result = new HashMap<>(moduleNums.size());
        // The loop walks the cached entries rather than the requested keys, calling contains on
        // the caller's collection once per cached entry.
        for (Map.Entry<String, LicModuleRuntime> info : moduleRuntimeInfos.entrySet()) {
            String moduelNumber = info.getKey();
            if (moduleNums.contains(moduelNumber)) {
                result.put(moduelNumber, info.getValue());
            }
        }
        return result;
    }

    private static Map<String, LicModuleRuntime> getModuleRuntimeInfos() {
        String versionFromRedisCache = getVersionFromRedisCache();
        String verisonFromLocalCache = getVerisonFromLocalCache();

        logger.debug("LicModuleRuntimeUtil.getModuleRuntimeInfos. versionFromRedisCache : " +
                versionFromRedisCache + "verisonFromLocalCache : " + verisonFromLocalCache);

        // 本地缓存和缓存中心一致
        if (StringUtils.equals(versionFromRedisCache, verisonFromLocalCache)) {
            // The local cache can be missing even when the versions agree, so it falls back to the
            // shared cache and then to a full rebuild.
            Map<String, LicModuleRuntime> moduleRuntimeFromLocalCache = getModuleRuntimeFromLocalCache();
            if (null == moduleRuntimeFromLocalCache) {
                logger.debug("LicModuleRuntimeUtil.getModuleRuntimeInfos. local is blank.");
                Map<String, String> moduleRuntimeFromRedisCache = getModuleRuntimeFromRedisCache();
                if (CollectionUtils.isEmpty(moduleRuntimeFromRedisCache)) {
                    logger.debug("LicModuleRuntimeUtil.getModuleRuntimeInfos. redis is blank.");
                    // Both tiers are empty, so the caller waits for a synchronous rebuild from the
                    // snapshot table.
                    return reloadRedisCache(null);
                }
                return replaceLocalCache(moduleRuntimeFromRedisCache);
            }
            return moduleRuntimeFromLocalCache;
        } else { // 本地缓存和缓存中心不一致
            // The versions differ, so the shared cache is treated as the more current tier.
            Map<String, String> moduleRuntimeFromRedisCache = getModuleRuntimeFromRedisCache();
            if (CollectionUtils.isEmpty(moduleRuntimeFromRedisCache)) {
                logger.debug("LicModuleRuntimeUtil.getModuleRuntimeInfos. redis is blank.");
                Map<String, LicModuleRuntime> moduleRuntimeFromLocalCache = getModuleRuntimeFromLocalCache();
                if (null == moduleRuntimeFromLocalCache) {
                    logger.debug("LicModuleRuntimeUtil.getModuleRuntimeInfos. local is blank.");
                    // 缓存中心和本地缓存都没有数据，重新加载
                    return reloadRedisCache(null);
                } else {
                    logger.debug("LicModuleRuntimeUtil.getModuleRuntimeInfos.reloadRedisCacheTask.");
                    // The shared cache is empty but a local copy exists, so the rebuild runs in
                    // the background and this call returns the possibly stale local data without
                    // waiting; the request context is passed so the task can read the account id
                    // its lock name needs.
                    THREAD_POOL.submit(reloadRedisCacheTask(), RequestContext.get());
                    return moduleRuntimeFromLocalCache;
                }
            }
            // Loading the shared entries also copies their version locally, so the next call takes
            // the matching-version path.
            return replaceLocalCache(moduleRuntimeFromRedisCache);
        }
    }


    /**
     * 解析许可快照数据（为空时取 lic_snapshot 中最新的一条），
     * 按模块编码和应用ID生成模块运行信息并写入缓存中心。
     */
    public static Map<String, LicModuleRuntime> reloadRedisCache(String data) {

        // With blank data the snapshot comes from the table; with non-blank data the given
        // encrypted snapshot is always parsed and published, even when the shared cache already
        // has a version.
        logger.debug("LicModuleRuntimeUtil.reloadRedisCache start.");

        Map<String, LicModuleRuntime> result = new HashMap<>(16);

        Map<String, String> redisResult = new HashMap<>(16);

        // The lock is per account, so only one node rebuilds a tenant's shared cache at a time;
        // callers that waited re-check the version below instead of rebuilding again.
        try (DLock dlock = DLock.createReentrant("reloadModuleRuntimeRedisCache" + RequestContext.get().getAccountId())) {
            dlock.lock();
            logger.debug("LicModuleRuntimeUtil.reloadRedisCache get lock.");
            //获取缓存中心的版本号
            String versionFromRedisCache = getVersionFromRedisCache();

            boolean isBlankData = StringUtils.isBlank(data);

            // Another holder has already published a version, so the work is skipped and the local
            // cache is returned, which may still be null if this node has not loaded it.
            if (!StringUtils.isBlank(versionFromRedisCache) && isBlankData) {
                logger.debug("LicModuleRuntimeUtil.reloadRedisCache versionFromRedisCache is blank.");
                //抢到锁时缓存中心已有数据，直接返回本地缓存
                return getModuleRuntimeFromLocalCache();
            }

            logger.debug("LicModuleRuntimeUtil.reloadRedisCache versionFromRedisCache : " + versionFromRedisCache);

            if (isBlankData) {
                // If no snapshot row exists, a license download is forced first; a failed download
                // throws and ends up in the catch block below.
                DynamicObjectCollection snapshotDoc = QueryServiceHelper.query(ENTITY_SNAPSHOT, "data, snapshottype", null);
                if (null == snapshotDoc || snapshotDoc.isEmpty()) {
                    LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
                    downloadAndUpdateLic(licenseSyncLog);
                    snapshotDoc = QueryServiceHelper.query(ENTITY_SNAPSHOT, "data, snapshottype", null);
                }
                // Sorting by the numeric snapshottype in ascending order and taking the last row
                // picks the highest type, e.g. rows of types 1 and 2 give the data of type 2.
                snapshotDoc.sort((first, second) -> {
                    int type1 = Integer.parseInt(first.getString("snapshottype"));
                    int type2 = Integer.parseInt(second.getString("snapshottype"));
                    return type1 - type2;
                });
                data = snapshotDoc.get(snapshotDoc.size() - 1).getString("data");
            }

            String snapshotStr = AESUtil.decrypt(data);

            LicenseGeneralSnapshot snapshot = null;
            try {
                // The project serializer is tried first; if it throws, fastjson parses the same
                // decrypted text.
                snapshot = SerializationUtils.fromJsonString(snapshotStr, LicenseGeneralSnapshot.class);
            } catch (Exception e) {
                snapshot = JSON.parseObject(snapshotStr, LicenseGeneralSnapshot.class);
            }

            if (null == snapshot) {
                throw new KDException("LicGroupRuntimeUtil.reloadRedisCache：LicenseSnapshots is Empty.");
            }

            List<LicenseSnapshot> licenseSnapshots = snapshot.getLicenseSnapshots();
            // A snapshot without a license list yields an empty result, but a new version is still
            // published below.
            if (licenseSnapshots == null) {
                licenseSnapshots = new ArrayList<>(16);
            }
            Map<String, String> appNumToModuleNum = new HashMap<>(16);
            for (LicenseSnapshot licenseSnapshot : licenseSnapshots) {
                List<LicenseDetailSnapshot> detailSnapshotList = licenseSnapshot.getDetailSnapshotList();

                if (CollectionUtils.isEmpty(detailSnapshotList)) {
                    continue;
                }

                for (LicenseDetailSnapshot licenseDetailSnapshot : detailSnapshotList) {

                    List<LicenseGroupAppSnapshot> appSnapshotList = licenseDetailSnapshot.getAppSnapshotList();

                    if (CollectionUtils.isEmpty(appSnapshotList)) {
                        continue;
                    }

                    for (LicenseGroupAppSnapshot licenseGroupAppSnapshot : appSnapshotList) {
                        if (null == licenseGroupAppSnapshot) {
                            continue;
                        }
                        String moduleNumber = licenseGroupAppSnapshot.getModule();

                        if (StringUtils.isBlank(moduleNumber)) {
                            continue;
                        }

                        // Maps the lower-cased module number back to its original spelling, so the
                        // app lookup below can match bizapp numbers stored in lower case.
                        appNumToModuleNum.put(moduleNumber.toLowerCase(Locale.ENGLISH), moduleNumber);

                        Date moduleBeginDate = licenseGroupAppSnapshot.getModuleBeginDate();
                        Date moduleEndDate = licenseGroupAppSnapshot.getModuleEndDate();

                        // Each module gets exactly one date range; if several app snapshots share
                        // a module number, the last one seen overwrites the earlier ones.
                        List<RangeDate> rangeDates = new ArrayList<RangeDate>(1);
                        rangeDates.add(new RangeDate(moduleBeginDate, moduleEndDate));

                        LicModuleRuntime licModuleRuntime = new LicModuleRuntime(moduleNumber, rangeDates);
                        result.put(moduleNumber, licModuleRuntime);
                        // The shared map stores JSON strings while the returned map holds objects;
                        // both receive the same entries.
                        redisResult.put(moduleNumber, SerializationUtils.toJsonString(licModuleRuntime));
                    }
                }
            }

            if (!appNumToModuleNum.isEmpty()) {
                // Finds the apps whose number equals a lower-cased module number, so each module's
                // range can also be looked up by app id.
                DynamicObject[] load = BusinessDataServiceHelper.load("bos_devportal_bizapp", "number",
                        new QFilter("number", "in", appNumToModuleNum.keySet()).toArray());
                if (load != null && load.length != 0) {
                    for (DynamicObject appObj : load) {
                        String appId = appObj.getPkValue().toString();
                        String number = appObj.getString("number");
                        // The returned number is turned back into the original module key; if it
                        // matches no key, the get returns null and the app is skipped.
                        LicModuleRuntime licModuleNumRuntime = result.get(appNumToModuleNum.get(number));
                        if (null != licModuleNumRuntime) {
                            // Example: module "HR" matched to app number "hr" with primary key 123
                            // gives the entries "HR" and "123", both holding the same date ranges.
                            LicModuleRuntime licappIdRuntime = new LicModuleRuntime(appId, licModuleNumRuntime.getRangeDates());
                            result.put(appId, licappIdRuntime);
                            redisResult.put(appId, SerializationUtils.toJsonString(licappIdRuntime));
                        }
                    }
                }
            }

            // Every successful rebuild gets a new unique version, which makes every node's local
            // version differ and forces a refresh on its next read.
            String version = DB.genStringId("");
            redisResult.put(VERSION, version);

            // The version travels in the same map as the modules, so readers see the data and its
            // version together.
            LicenseCacheMrg.putCache(LicenseCacheMrg.getLicModuelRuntimeType(), redisResult);
            // Clears the module circuit-breaker entry that an earlier failed rebuild may have set.
            LicenseCacheMrg.clearCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), "module");
            logger.debug("LicModuleRuntimeUtil.reloadRedisCache putRedisCache end . version : " + version);
        } catch (Exception e) {
            // Any failure here, including a failed license download or decryption, is logged
            // rather than rethrown, so callers get whatever was built before it.
            logger.error("LicModuleRuntimeUtil.reloadRedisCache get license failed.", e);

            // Records the failure under the module circuit-breaker key and writes an operation log
            // entry for administrators.
            LicenseCacheMrg.putCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), "module", "DATA_LOADED");
            AppLogInfo appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID("83bfebc8000037ac");
            appLogInfo.setBizObjID("lic_license");
            appLogInfo.setOpDescription(ResManager.loadKDString("加载模块分组详情，详情请查看monitor日志，关键字：LicModuleRuntimeUtil.reloadRedisCache。",
                    "LicModuleRuntimeUtil_0", "bos-license-business"));
            appLogInfo.setOpName(ResManager.loadKDString("加载许可模块详情", "LicModuleRuntimeUtil_1",
                    "bos-license-business"));

            LogServiceHelper.addLog(appLogInfo);
        }
        // Holds both module-number and app-id keys; it is empty when the rebuild failed early.
        return result;
    }


    /**
     * Forces a license download and update; an exception from the download is logged and counts as
     * failure, and any failure ends in a KDBizException.
     */
    private static void downloadAndUpdateLic(LicenseSyncLog licenseSyncLog) {
        UpdateLicGroupUser updateLicGroupUser = new UpdateLicGroupUser();
        boolean updateLicenseResult = false;
        try {
            updateLicenseResult = updateLicGroupUser.downloadAndUpdateLicUser(true, licenseSyncLog, true);
        } catch (Exception e) {
            logger.error("更新许可异常", e);
        }
        if (null != licenseSyncLog) {
            // The sync log is stamped with a fixed operator id whether or not the update
            // succeeded.
            licenseSyncLog.setOperator(-10000L);
        }
        if (!updateLicenseResult) {
            logger.error("更新许可异常");
            throw new KDBizException(ResManager.loadKDString("更新许可异常","LicenseCache_0","bos-license-business"));
        }
    }

    /**
     * Copies the shared cache into the local cache under a per-account lock, and returns null for
     * empty input so callers can tell that nothing was loaded.
     */
    private static Map<String, LicModuleRuntime> replaceLocalCache(Map<String, String> redisCacheData) {
        logger.debug("LicModuleRuntimeUtil.replaceLocalCache start.");

        if (CollectionUtils.isEmpty(redisCacheData)) {
            return null;
        }
        Map<String, LicModuleRuntime> result = new HashMap<>(16);

        // 避免重复从缓存中心获取。
        try (DLock dlock = DLock.createReentrant("replaceLocalCache_" + "LicModuleRuntime" + RequestContext.get().getAccountId())) {
            dlock.lock();
            logger.debug("LicModuleRuntimeUtil.replaceLocalCache get lock.");
            String versionFromRedisCache = getVersionFromRedisCache();
            String verisonFromLocalCache = getVerisonFromLocalCache();
            // Double-check after taking the lock: if another thread already brought the local
            // version up to date, its data is reused and the shared map is not parsed again.
            if (StringUtils.equals(verisonFromLocalCache, versionFromRedisCache)
                    && !StringUtils.isBlank(versionFromRedisCache)) {
                logger.debug("LicModuleRuntimeUtil.replaceLocalCache verisonFromLocalCache : " + verisonFromLocalCache
                        + " versionFromRedisCache : " + versionFromRedisCache);
                return getModuleRuntimeFromLocalCache();
            }

            logger.debug("LicModuleRuntimeUtil.replaceLocalCache verisonFromLocalCache : " + verisonFromLocalCache
                    + " versionFromRedisCache : " + versionFromRedisCache);

            String version = null;
            for (Map.Entry<String, String> cacheData : redisCacheData.entrySet()) {
                String moduleNumber = cacheData.getKey();
                String licModuleRuntimeJsonStr = cacheData.getValue();
                // The version entry is only remembered, not parsed as a module.
                if (VERSION.equals(moduleNumber)) {
                    version = licModuleRuntimeJsonStr;
                    continue;
                }
                if (StringUtils.isBlank(licModuleRuntimeJsonStr)) {
                    continue;
                }
                LicModuleRuntime licModuleRuntime = SerializationUtils.fromJsonString(licModuleRuntimeJsonStr, LicModuleRuntime.class);

                // The key comes from the deserialized object rather than the map key;
                // String.valueOf turns a null module number into the key "null".
                result.put(String.valueOf(licModuleRuntime.getModuleNumber()), licModuleRuntime);
            }
            LicModuleRuntimeLocalCache.putAllLicenseModuleRunTimeInfo(result);

            // Shared data without a version gets one generated and written back, so later
            // comparisons between the two tiers can match.
            if (null == version) {
                version = DB.genStringId("");
                LicenseCacheMrg.putCache(LicenseCacheMrg.getLicModuelRuntimeType(), VERSION, version);
            }
            // The version is set after the data is stored, so a reader that sees the new version
            // also finds the data it belongs to.
            LicModuleRuntimeLocalCache.setVersion(version);
            logger.debug("LicModuleRuntimeUtil.replaceLocalCache putAllLicenseModuleRunTimeInfo. version : " + version);
        }
        return result;
    }


    /**
     * Wraps a rebuild from the snapshot table for the thread pool; the returned value is always
     * null and is not used.
     */
    private static Callable<Map<String, Object>> reloadRedisCacheTask() {
        return () -> {
            reloadRedisCache(null);
            return null;
        };
    }


    /**
     * Reads only the version entry of the shared module map; a null or blank result means the
     * shared tier is unpopulated.
     */
    private static String getVersionFromRedisCache() {
        return LicenseCacheMrg.getCache(LicenseCacheMrg.getLicModuelRuntimeType(), VERSION);
    }

    /**
     * Returns the whole shared map, including the version entry, with values as JSON strings.
     */
    private static Map<String, String> getModuleRuntimeFromRedisCache() {
        return LicenseCacheMrg.getCache(LicenseCacheMrg.getLicModuelRuntimeType());
    }

    /**
     * Version of the data this node last loaded into its local cache.
     */
    private static String getVerisonFromLocalCache() {
        return LicModuleRuntimeLocalCache.getVersion();
    }

    /**
     * May return null when this node has not loaded any module data.
     */
    private static Map<String, LicModuleRuntime> getModuleRuntimeFromLocalCache() {
        return LicModuleRuntimeLocalCache.getAllLicModuleRunTimeInfo();
    }
}
