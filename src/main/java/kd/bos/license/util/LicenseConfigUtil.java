/*
 * Serves license configuration maps from two cache tiers: a local cache (LicenseConfigLocalCache)
 * and a shared Redis cache (LicenseCacheMrg). Each tier holds an app map (the groups of each app)
 * and a ctrl map (the group and module behind an app's object), in a current slot and a latest
 * slot. A read compares the Redis version string with the local one. When they match, the local
 * map is used; when they differ, the Redis map is copied into the local slot under a per-account
 * lock. When both tiers are empty, quickReloadLocalCache fills the local slots from the database
 * and Redis is rebuilt in the background, or on the caller's thread if the database returned
 * nothing.
 */
package kd.bos.license.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.cache.LicenseConfigLocalCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * @description license控制配置通用类
 */
public class LicenseConfigUtil {
    private static final Log logger = LogFactory.getLog(LicenseConfigUtil.class);
    /**
     * Type selector for the private getters; they only test for LATEST, so this value and any
     * other string pick the current slots and current Redis type names.
     */
    private static final String CURR = "curr";
    /**
     * Type selector that picks the latest slots in both tiers and the latest Redis type names.
     */
    private static final String LATEST = "latest";
    /**
     * Pool used only by AsynchronousReloadRedisCache, so a background Redis rebuild never blocks
     * the reading thread.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("LIC_CONFIG_POOL", 0, 1);

    /**
     * @description 当前版本 [license渲染配套功能]
     */
    public static Map<String, String> getCurrAppConfig() {
        // Delegates with CURR; the map returned is whichever tier getLicenseAppConfig settles on,
        // local or Redis.
        return getLicenseAppConfig(CURR);
    }

    /**
     * @description 最新版本 [license渲染配套功能]
     */
    public static Map<String, String> getLatestAppConfig() {
        // Delegates with LATEST, using the latest app-group Redis type and the latest local app
        // slot and version.
        return getLicenseAppConfig(LATEST);
    }


    /**
     * @description 当前版本 [license功能控制]
     */
    public static Map<String, String> getCurrLicenseConfig() {
        // Whole current ctrl map, resolved through the same version comparison as the app map but
        // over the ctrl group cache type.
        return getLicenseConfig(CURR);
    }
    public static String getCurrLicenseConfig(String key) {
        // Single current ctrl entry. In the database-loaded map, keys are the app id followed
        // directly by the object id, and values are groupId_moduleNum pairs joined by ";".
        return getLicenseConfig(key, CURR);
    }

    /**
     * @description 最新版本 [license功能控制]
     */
    public static Map<String, String> getLatestLicenseConfig() {
        // Whole latest ctrl map, taken from the latest ctrl Redis type and the latest local ctrl
        // slot.
        return getLicenseConfig(LATEST);
    }
    public static String getLatestLicenseConfig(String key) {
        // Single latest ctrl entry, looked up with the same key format as the current variant.
        return getLicenseConfig(key, LATEST);
    }

    /**
     * @description 获取license配置信息 [license渲染配套功能]
     */
    private static Map<String, String> getLicenseAppConfig(String type) {
        //获取redis中配置基础数据&版本
        boolean isLatestVersion = LATEST.equals(type);
        // Redis type name of the app-group cache; getRedisVersion reads its version under this
        // name plus "_VERSION".
        String redisType = LATEST.equals(type) ? LicenseCacheMrg.getLatestTypeLicenseGroupConfig() : LicenseCacheMrg.getType4LicenseGroupConfig();
        String redisVersion = getRedisVersion(redisType);
        // Version stored when this local slot was last filled; if it differs from redisVersion,
        // the local map is treated as out of date.
        String localCacheVersion = isLatestVersion ? LicenseConfigLocalCache.getLatestAppCtrlVersion() : LicenseConfigLocalCache.getCurrAppCtrlVersion();
        // 直接获取本地缓存
        if (StringUtils.equals(redisVersion, localCacheVersion)) {
            // Versions agree, so the local slot is used when it has entries. Every path inside
            // this block returns, so the code after it runs only on a version mismatch.
            Map<String, String> licAppConfigLocalCacheMap = isLatestVersion ? LicenseConfigLocalCache.getLatestAPPConfig(): LicenseConfigLocalCache.getCurrAPPConfig();
            //如果本地缓存为空 则查redis
            if (!CollectionUtils.isEmpty(licAppConfigLocalCacheMap)){
                return licAppConfigLocalCacheMap;
            } else {
                // The local slot is empty although the versions agree, so the Redis map is tried
                // next.
                Map<String, String> licCtrlConfigRedisCacheMap = LicenseCacheMrg.getCache(redisType);
                if(CollectionUtils.isEmpty(licCtrlConfigRedisCacheMap)) {
                    // 从数据库快速加载到本地缓存
                    boolean success = quickReloadLocalCache();
                    // quickReloadLocalCache is true when the local current ctrl version was
                    // already set or the query found at least one row. In that case the local
                    // slots are read while Redis is rebuilt in the background.
                    if (success) {
                        //异步加载redis
                        AsynchronousReloadRedisCache(redisType);
                        return isLatestVersion ? LicenseConfigLocalCache.getLatestAPPConfig() : LicenseConfigLocalCache.getCurrAPPConfig();
                    } else {
                        // The database had no rows, so Redis is rebuilt on this thread and read
                        // back. The map can still be empty if the rebuild loads nothing, is
                        // skipped by the circuit breaker, or fails.
                        reloadRedisCache(redisType);
                        return LicenseCacheMrg.getCache(redisType);
                    }
                } else {
                    // Redis has data, so it is copied into the local slot. The local version is
                    // left alone because it already equals the Redis version.
                    if (isLatestVersion) {
                        LicenseConfigLocalCache.putLatestAPPConfig(licCtrlConfigRedisCacheMap);
                    } else {
                        LicenseConfigLocalCache.putCurrAPPConfig(licCtrlConfigRedisCacheMap);
                    }
                    return licCtrlConfigRedisCacheMap;
                }
            }
        }
        // 本地缓存数据不一致时直接取redis数据
        Map<String, String> licCtrlConfigRedisCacheMap = LicenseCacheMrg.getCache(redisType);
        // Version mismatch. For example, Redis "v2" and local "v1": if Redis holds no map, the
        // local or database path below is taken; otherwise the locked sync further down copies
        // Redis locally.
        if(CollectionUtils.isEmpty(licCtrlConfigRedisCacheMap)){
            Map<String, String> licAppConfigLocalCacheMap = isLatestVersion ? LicenseConfigLocalCache.getLatestAPPConfig(): LicenseConfigLocalCache.getCurrAPPConfig();
            //如果本地缓存为空 则重新加载
            if (!CollectionUtils.isEmpty(licAppConfigLocalCacheMap)){
                // Redis is empty but the local slot still has entries from the older version, so
                // those entries are returned as they are.
                return licAppConfigLocalCacheMap;
            } else {
                // 从数据库快速加载到本地缓存
                boolean success = quickReloadLocalCache();
                // Same database fallback as in the matching-version block: on success the local
                // slot answers and Redis is rebuilt asynchronously.
                if (success) {
                    //异步加载redis
                    AsynchronousReloadRedisCache(redisType);
                    return isLatestVersion ? LicenseConfigLocalCache.getLatestAPPConfig() : LicenseConfigLocalCache.getCurrAPPConfig();
                } else {
                    reloadRedisCache(redisType);
                    // Reached only when the database load found no rows; Redis was rebuilt
                    // synchronously just above.
                    return LicenseCacheMrg.getCache(redisType);
                }
            }
        } else {
            // 上锁版本间缓存同步
            try (DLock dlock = DLock.createReentrant("reloadLicConfigLocalCache_" + RequestContext.get().getAccountId())) {
                // The lock name is per account and the same one quickReloadLocalCache takes, so a
                // database load and a Redis-to-local copy for one account never overlap.
                dlock.lock();
                // Both versions are re-read under the lock because another holder may already have
                // synced this slot; in that case the copy below is skipped.
                redisVersion = getRedisVersion(redisType);
                localCacheVersion = isLatestVersion? LicenseConfigLocalCache.getLatestAppCtrlVersion() : LicenseConfigLocalCache.getCurrAppCtrlVersion();
                // Syncs when the versions still differ, or when Redis has no version. In the
                // second case, a new id is generated so later reads have a version to compare
                // against.
                if(!StringUtils.equals(redisVersion, localCacheVersion) || null == redisVersion){
                    if(isLatestVersion){
                        // Copies the Redis map fetched before the lock was taken. With Redis "v2"
                        // and local "v1", the local slot then holds that map with version "v2",
                        // and the next call takes the matching branch.
                        LicenseConfigLocalCache.putLatestAPPConfig(licCtrlConfigRedisCacheMap);
                        if (null == redisVersion) {
                            redisVersion = DB.genStringId("");
                            // The generated id is written to Redis under the key from
                            // getTypeLicenseConfigVersion(redisType), and the same id becomes the
                            // local version just after.
                            LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(redisType), redisVersion);
                        }
                        LicenseConfigLocalCache.putLatestAppCtrlVersion(redisVersion);
                    } else {
                        LicenseConfigLocalCache.putCurrAPPConfig(licCtrlConfigRedisCacheMap);
                        if (null == redisVersion) {
                            redisVersion = DB.genStringId("");
                            LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(redisType), redisVersion);
                        }
                        LicenseConfigLocalCache.putCurrAppCtrlVersion(redisVersion);
                    }
                }
            }
            // Answers from the local slot after the sync, whether this thread or an earlier lock
            // holder did the copy.
            return isLatestVersion ? LicenseConfigLocalCache.getLatestAPPConfig(): LicenseConfigLocalCache.getCurrAPPConfig();
        }
    }

    /**
     * Loads the license group control rows from the database into all four local maps in one pass,
     * holding the per-account local-cache lock. It returns true without querying when the current
     * ctrl version is already set, and false when the query yields no rows, leaving the local maps
     * untouched.
     */
    private static boolean quickReloadLocalCache() {
        boolean isSuccess = true;
        logger.info("LicenseConfigUtil.quickReloadLocalCache start.");
        try (DLock dlock = DLock.createReentrant("reloadLicConfigLocalCache_" + RequestContext.get().getAccountId())) {
            dlock.lock();
            logger.info("LicenseConfigUtil.quickReloadLocalCache get lock.");
            Map<String, String> appConfig = new HashMap<>(16);
            // The DATA_LOADED key mirrors the marker that the Redis checks look up to decide
            // whether a cache type has been loaded.
            appConfig.put("DATA_LOADED", "DATA_LOADED");
            Map<String, String> licConfig = new HashMap<>(16);
            appConfig.put("DATA_LOADED", "DATA_LOADED");
            // Only the current ctrl version is checked, because this method writes all four local
            // versions together below.
            String localCacheVersion = LicenseConfigLocalCache.getCurrCtrlVersion();
            if (!StringUtils.isBlank(localCacheVersion)) {
                logger.info("LicenseConfigUtil.quickReloadLocalCache get lock. localCacheVersion " + localCacheVersion);
                return true;
            }
            logger.info("LicenseConfigUtil.quickReloadLocalCache get lock. localCacheVersion " + localCacheVersion);
            // The left join keeps rows with no matching t_lic_module row. Their moduleNum is null,
            // and string concatenation writes it as "null" in the ctrl value.
            isSuccess = DB.query(DBRoute.base, "select a.fgroupId groupId,a.fbizappid appId,a.fbizobjectid objectId,b.fnumber moduleNum from t_lic_licensegroupctrl a left join t_lic_module b on a.fmoduleid = b.fid ", rs -> {
                boolean isExist = false;
                while (rs.next()){
                    // merge joins values for a repeated key with ";". For example, rows (A, O, g1,
                    // m1) and (A, O, g2, m2) give app map A -> "g1;g2" and ctrl map "AO" ->
                    // "g1_m1;g2_m2".
                    String groupId = rs.getString("groupId");
                    String appId = rs.getString("appId");
                    String objectId = rs.getString("objectId");
                    String moduleNum = rs.getString("moduleNum");
                    // 填充渲染要留数据版本的缓存
                    appConfig.merge(appId, groupId, (existingValue, additionalValue) -> String.join(";", existingValue, additionalValue));
                    // 填充功能控制缓存数据
                    licConfig.merge(appId+objectId, groupId +"_"+ moduleNum, (existingValue, additionalValue) -> String.join(";", existingValue, additionalValue));
                    // The flag becomes the query result, so an empty result set yields false and
                    // nothing is written to the local cache.
                    isExist = true;
                }
                return isExist;
            });
            if(isSuccess){
                // The current and latest slots receive the same map instances, so both start with
                // identical data.
                LicenseConfigLocalCache.putCurrAPPConfig(appConfig);
                LicenseConfigLocalCache.putLatestAPPConfig(appConfig);
                LicenseConfigLocalCache.putCurrCtrlConfig(licConfig);
                LicenseConfigLocalCache.putLatestCtrlConfig(licConfig);

                //刷新本地版本号
                String versionTemp = DB.genStringId("111");
                // One generated id becomes all four local versions. It is not written to Redis, so
                // a later read compares it with the Redis version and, once Redis has data and the
                // versions differ, replaces these maps with the Redis copy.
                LicenseConfigLocalCache.putCurrAppCtrlVersion(versionTemp);
                LicenseConfigLocalCache.putLatestAppCtrlVersion(versionTemp);
                LicenseConfigLocalCache.putCurrCtrlVersion(versionTemp);
                LicenseConfigLocalCache.putLatestCtrlVersion(versionTemp);
                logger.info("LicenseConfigUtil.quickReloadLocalCache end. versionTemp " + versionTemp);
            }
        }
        // False only when the query found no rows; an exception from the lock or the query
        // propagates to the caller.
        return isSuccess;
    }

    /**
     * @description 异步刷新redis缓存
     */
    private static void AsynchronousReloadRedisCache(String type) {
        // While the ctrl circuit breaker is on, nothing is scheduled, and the caller returns its
        // freshly loaded local map anyway.
        if(LicenseCache.isCircuitBreaker("ctrl")){
            logger.warn("License Ctrl isCircuitBreaker. return; ");
            return;
        }
        logger.info("LicenseConfigUtil.AsynchronousReloadRedisCache start.");
        //异步更新redis
        Callable<Map<String, Object>> task = reloadCtrlTask(type);
        // The current RequestContext is passed to submit together with the task, and the task
        // reads the account id from RequestContext.get() for its lock name. The caller does not
        // wait for the result.
        THREAD_POOL.submit(task, RequestContext.get());
    }


    /**
     * @description 同步刷新redis缓存
     */
    private static void reloadRedisCache(String type) {
        // Rebuilds Redis on the caller's thread, but only when this type's version or DATA_LOADED
        // entry is missing.
        try {
            // 上锁防止大量的线程来查redis数据库及更新redis
            try (DLock dlock = DLock.createReentrant("LicenseGroupConfig_" + RequestContext.get().getAccountId())) {
                // The LicenseGroupConfig_ lock is separate from the local-cache lock and is shared
                // with reloadCtrlTask, so Redis rebuilds for one account run one at a time.
                dlock.lock();
                String redisVersion = getRedisVersion(type);
                String dataLoaded = LicenseCacheMrg.getCache(type, "DATA_LOADED");
                // Checked again under the lock, so threads queued behind a finished rebuild find
                // the version and marker present and skip a second rebuild.
                if (StringUtils.isBlank(redisVersion) || StringUtils.isBlank(dataLoaded)) {
                    if(!LicenseCache.isCircuitBreaker("ctrl")){
                        LicenseCache.reloadCtrlGroup();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including one from the lock, is logged and recorded as an app log
            // entry, and the ctrl breaker flag is written to Redis. Nothing is rethrown, so the
            // caller goes on to read whatever Redis holds.
            logger.error("reloadLicCtrlRedisCache error.", e);
            AppLogInfo appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID("83bfebc8000037ac");
            appLogInfo.setBizObjID("lic_license");
            appLogInfo.setOpDescription(ResManager.loadKDString("加载许可控制清单出错，详情请查看monitor日志，关键字：reloadLicCtrlRedisCache。", "LicenseConfigUtil_0", "bos-license-business"));
            appLogInfo.setOpName(ResManager.loadKDString("加载许可控制清单", "LicenseConfigUtil_1", "bos-license-business"));
            LogServiceHelper.addLog(appLogInfo);
            //设置熔断器
            LicenseCacheMrg.putCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), "ctrl", "true");
        }
    }

    /**
     * @description 获取license控制信息 [license功能控制]
     */
    private static Map<String, String> getLicenseConfig(String type) {
        //获取redis中配置基础数据&版本
        boolean isLatestVersion = LATEST.equals(type);
        // Same flow as getLicenseAppConfig, but over the ctrl group Redis type and the local ctrl
        // slots and ctrl versions.
        String redisType = isLatestVersion ? LicenseCacheMrg.getLatestTypeCtrlGroup() : LicenseCacheMrg.getType4CtrlGroup();
        String redisVersion = getRedisVersion(redisType);
        String localCacheVersion = isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlVersion() : LicenseConfigLocalCache.getCurrCtrlVersion();
        // All paths inside this matching-version block return; the code after it handles only a
        // mismatch.
        if (StringUtils.equals(redisVersion, localCacheVersion)) {
            // 直接获取本地缓存
            Map<String, String> licCtrlConfigLocalCacheMap = isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlConfig(): LicenseConfigLocalCache.getCurrCtrlConfig();
            //如果本地缓存为空 则查redis
            if (!CollectionUtils.isEmpty(licCtrlConfigLocalCacheMap)){
                return licCtrlConfigLocalCacheMap;
            } else {
                Map<String, String> licCtrlConfigRedisCacheMap = LicenseCacheMrg.getCache(redisType);
                if(CollectionUtils.isEmpty(licCtrlConfigRedisCacheMap)) {
                    // 从数据库快速加载到本地缓存
                    boolean success = quickReloadLocalCache();
                    if (success) {
                        //异步加载redis
                        AsynchronousReloadRedisCache(redisType);
                        return isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlConfig() : LicenseConfigLocalCache.getCurrCtrlConfig();
                    } else {
                        reloadRedisCache(redisType);
                        return LicenseCacheMrg.getCache(redisType);
                    }
                } else {
                    // The versions already agree, so only the map is copied into the local slot.
                    if (isLatestVersion) {
                        LicenseConfigLocalCache.putLatestCtrlConfig(licCtrlConfigRedisCacheMap);
                    } else {
                        LicenseConfigLocalCache.putCurrCtrlConfig(licCtrlConfigRedisCacheMap);
                    }
                    return licCtrlConfigRedisCacheMap;
                }
            }
        }
        // 本地缓存数据不一致时直接取redis数据
        Map<String, String> licCtrlConfigRedisCacheMap = LicenseCacheMrg.getCache(redisType);
        // Redis is empty on a mismatch, so local entries from the older version are returned if
        // present; otherwise a database load is tried.
        if(CollectionUtils.isEmpty(licCtrlConfigRedisCacheMap)){
            Map<String, String> licCtrlConfigLocalCacheMap = isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlConfig(): LicenseConfigLocalCache.getCurrCtrlConfig();
            //如果本地缓存为空 则重新加载
            if (!CollectionUtils.isEmpty(licCtrlConfigLocalCacheMap)){
                return licCtrlConfigLocalCacheMap;
            } else {
                // 从数据库快速加载到本地缓存
                boolean success = quickReloadLocalCache();
                if (success) {
                    //异步加载redis
                    AsynchronousReloadRedisCache(redisType);
                    return isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlConfig() : LicenseConfigLocalCache.getCurrCtrlConfig();
                } else {
                    reloadRedisCache(redisType);
                    return LicenseCacheMrg.getCache(redisType);
                }
            }
        } else {
            // 上锁版本间缓存同步
            try (DLock dlock = DLock.createReentrant("reloadLicConfigLocalCache_" + RequestContext.get().getAccountId())) {
                // Same per-account local-cache lock as quickReloadLocalCache and the app-map sync.
                dlock.lock();
                redisVersion = getRedisVersion(redisType);
                localCacheVersion = isLatestVersion? LicenseConfigLocalCache.getLatestCtrlVersion() : LicenseConfigLocalCache.getCurrCtrlVersion();
                // Copies the Redis map read before the lock, and publishes a generated version
                // when Redis has none, exactly as the app-map variant does.
                if(!StringUtils.equals(redisVersion, localCacheVersion) || null == redisVersion){
                    if(isLatestVersion){
                        LicenseConfigLocalCache.putLatestCtrlConfig(licCtrlConfigRedisCacheMap);
                        if (null == redisVersion) {
                            redisVersion = DB.genStringId("");
                            LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(redisType), redisVersion);
                        }
                        LicenseConfigLocalCache.putLatestCtrlVersion(redisVersion);
                    } else {
                        LicenseConfigLocalCache.putCurrCtrlConfig(licCtrlConfigRedisCacheMap);
                        if (null == redisVersion) {
                            redisVersion = DB.genStringId("");
                            LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(redisType), redisVersion);
                        }
                        LicenseConfigLocalCache.putCurrCtrlVersion(redisVersion);
                    }
                }
            }
            // Returns the local ctrl slot after any sync done here or by an earlier lock holder.
            return isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlConfig(): LicenseConfigLocalCache.getCurrCtrlConfig();
        }
    }


    /**
     * Single-key variant of the ctrl lookup. It decides whether Redis is loaded by checking the
     * DATA_LOADED entry rather than the size of the whole map. The local-cache branches return
     * null when the map they read is empty.
     */
    private static String getLicenseConfig(String key, String type) {
        //获取redis中配置基础数据&版本
        boolean isLatestVersion = LATEST.equals(type);
        String redisType = LATEST.equals(type) ? LicenseCacheMrg.getLatestTypeCtrlGroup() : LicenseCacheMrg.getType4CtrlGroup();
        String redisVersion = getRedisVersion(redisType);
        String localCacheVersion = isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlVersion() : LicenseConfigLocalCache.getCurrCtrlVersion();
        // Both versions are logged because the choice of tier below depends only on whether they
        // are equal.
        logger.info("LicenseConfigUtil.getLicenseConfig. redisVersion : " + redisVersion + " localCacheVersion : " + localCacheVersion);
        // 直接获取本地缓存
        if (StringUtils.equals(redisVersion, localCacheVersion)) {
            Map<String, String> licCtrlConfigLocalCacheMap = isLatestVersion? LicenseConfigLocalCache.getLatestCtrlConfig() : LicenseConfigLocalCache.getCurrCtrlConfig();
            //如果本地缓存为空 则查redis
            if(CollectionUtils.isEmpty(licCtrlConfigLocalCacheMap)){
                logger.info("LicenseConfigUtil.getLicenseConfig. localCache is blank.");

                // A blank DATA_LOADED entry means Redis has not been built for this type.
                String load = LicenseCacheMrg.getCache(redisType, "DATA_LOADED");
                if(StringUtils.isBlank(load)) {
                    logger.info("LicenseConfigUtil.getLicenseConfig. redis is blank,quickReloadLocalCache.");
                    // 从数据库快速加载到本地缓存
                    boolean success = quickReloadLocalCache();
                    if (success) {
                        //异步加载redis
                        logger.info("LicenseConfigUtil.getLicenseConfig. AsynchronousReloadRedisCache.");
                        AsynchronousReloadRedisCache(redisType);
                        Map<String, String> ctrlMap = isLatestVersion? LicenseConfigLocalCache.getLatestCtrlConfig() : LicenseConfigLocalCache.getCurrCtrlConfig();
                        logger.info("LicenseConfigUtil.getLicenseConfig. return localCache.");
                        // Reads the slot that quickReloadLocalCache just filled or found filled;
                        // null if it is still empty.
                        return CollectionUtils.isEmpty(ctrlMap) ? null : ctrlMap.get(key);
                    } else {
                        logger.info("LicenseConfigUtil.getLicenseConfig. quickReloadLocalCache is fail,reloadRedisCache.");
                        // The database had no rows, so Redis is rebuilt synchronously and the key
                        // is read from the whole Redis map.
                        reloadRedisCache(redisType);
                        Map<String, String> ctrlMap = LicenseCacheMrg.getCache(redisType);
                        logger.info("LicenseConfigUtil.getLicenseConfig. return redisCache.");
                        return CollectionUtils.isEmpty(ctrlMap) ? null : ctrlMap.get(key);
                    }
                } else {
                    // Redis is loaded, so the whole Redis map replaces the local slot; the local
                    // version stays because it already equals Redis. The single value is then read
                    // from Redis directly.
                    if(isLatestVersion){
                        logger.info("LicenseConfigUtil.getLicenseConfig. replace localCache.");
                        LicenseConfigLocalCache.putLatestCtrlConfig(LicenseCacheMrg.getCache(redisType));
                    } else {
                        logger.info("LicenseConfigUtil.getLicenseConfig. replace localCache.");
                        LicenseConfigLocalCache.putCurrCtrlConfig(LicenseCacheMrg.getCache(redisType));
                    }
                    logger.info("LicenseConfigUtil.getLicenseConfig. return redisCache.");
                    return LicenseCacheMrg.getCache(redisType, key);
                }
            } else {
                logger.info("LicenseConfigUtil.getLicenseConfig. return localCache.");
                return CollectionUtils.isEmpty(licCtrlConfigLocalCacheMap) ? null : licCtrlConfigLocalCacheMap.get(key);
            }
        } else {
            // Version mismatch. Without the DATA_LOADED marker, Redis is not used: the local slot
            // answers even if it is from an older version, or a database load is tried.
            String load = LicenseCacheMrg.getCache(redisType, "DATA_LOADED");
            if(StringUtils.isBlank(load)){
                logger.info("LicenseConfigUtil.getLicenseConfig. redisCache is blank.");
                Map<String, String> licCtrlConfigLocalCacheMap = isLatestVersion? LicenseConfigLocalCache.getLatestCtrlConfig(): LicenseConfigLocalCache.getCurrCtrlConfig();
                //如果本地缓存为空 则重新加载
                if (CollectionUtils.isEmpty(licCtrlConfigLocalCacheMap)){
                    logger.info("LicenseConfigUtil.getLicenseConfig. localCache is blank.quickReloadLocalCache");
                    // 从数据库快速加载到本地缓存
                    boolean success = quickReloadLocalCache();
                    if (success) {
                        logger.info("LicenseConfigUtil.getLicenseConfig. quickReloadLocalCache. AsynchronousReloadRedisCache");
                        //异步加载redis
                        AsynchronousReloadRedisCache(redisType);
                        Map<String, String> ctrlMap = isLatestVersion ? LicenseConfigLocalCache.getLatestCtrlConfig() : LicenseConfigLocalCache.getCurrCtrlConfig();
                        logger.info("LicenseConfigUtil.getLicenseConfig. return localCache");
                        return CollectionUtils.isEmpty(ctrlMap) ? null : ctrlMap.get(key);
                    } else {
                        logger.info("LicenseConfigUtil.getLicenseConfig. quickReloadLocalCache fail.reloadRedisCache. ");
                        // The database load found no rows, so the value can only come from Redis
                        // after a synchronous rebuild.
                        reloadRedisCache(redisType);
                        logger.info("LicenseConfigUtil.getLicenseConfig.return redisCache");
                        return LicenseCacheMrg.getCache(redisType, key);
                    }
                } else {
                    logger.info("LicenseConfigUtil.getLicenseConfig.return localCache");
                    return CollectionUtils.isEmpty(licCtrlConfigLocalCacheMap)? null : licCtrlConfigLocalCacheMap.get(key);
                }
            }

            // 上锁版本间缓存同步
            try (DLock dlock = DLock.createReentrant("reloadLicConfigLocalCache_" + RequestContext.get().getAccountId())) {
                // Unlike the map variants, this one fetches the Redis map inside the lock, just
                // before copying it into the local slot.
                dlock.lock();
                logger.info("LicenseConfigUtil.getLicenseConfig,reloadLicConfigLocalCache");
                redisVersion = getRedisVersion(redisType);
                localCacheVersion = isLatestVersion? LicenseConfigLocalCache.getLatestCtrlVersion() : LicenseConfigLocalCache.getCurrCtrlVersion();
                // Example: Redis version null and local "v1" make the condition true. The Redis
                // map is copied, and a new id is generated and stored both in Redis and as the
                // local version.
                if(!StringUtils.equals(redisVersion, localCacheVersion) || null == redisVersion){
                    Map<String, String> ctrlMap = LicenseCacheMrg.getCache(redisType);
                    if(isLatestVersion){
                        LicenseConfigLocalCache.putLatestCtrlConfig(ctrlMap);
                        if (null == redisVersion) {
                            redisVersion = DB.genStringId("");
                            LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(redisType), redisVersion);
                        }
                        LicenseConfigLocalCache.putLatestCtrlVersion(redisVersion);
                    } else {
                        LicenseConfigLocalCache.putCurrCtrlConfig(ctrlMap);
                        if (null == redisVersion) {
                            redisVersion = DB.genStringId("");
                            LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(redisType), redisVersion);
                        }
                        LicenseConfigLocalCache.putCurrCtrlVersion(redisVersion);
                    }
                }
            }
            // Logs the versions as re-read inside the lock, then answers from the local slot.
            logger.info("LicenseConfigUtil.getLicenseConfig. return localCache. redisVersion : " + redisVersion + " localCacheVersion : " + localCacheVersion);
            Map<String, String> ctrlMap = isLatestVersion? LicenseConfigLocalCache.getLatestCtrlConfig() : LicenseConfigLocalCache.getCurrCtrlConfig();
            return CollectionUtils.isEmpty(ctrlMap) ? null : ctrlMap.get(key);
        }
    }

    /**
     * Builds the background job for AsynchronousReloadRedisCache. It repeats the locked check of
     * reloadRedisCache: under the per-account LicenseGroupConfig_ lock, it calls
     * LicenseCache.reloadCtrlGroup only when the version or DATA_LOADED entry is blank and the
     * ctrl breaker is off.
     */
    private static Callable<Map<String, Object>> reloadCtrlTask(String type) {
        Callable<Map<String, Object>> task = () -> {
            logger.info("LicenseConfigUtil.AsynchronousReloadRedisCache starting.");
            try {
                // 上锁防止大量的线程来查redis数据库及更新redis
                try (DLock dlock = DLock.createReentrant("LicenseGroupConfig_" + RequestContext.get().getAccountId())) {
                    dlock.lock();
                    logger.info("LicenseConfigUtil.AsynchronousReloadRedisCache get lock.");
                    // The version is read with the type name as given, without the "_VERSION"
                    // suffix that getRedisVersion appends.
                    String redisVersion = LicenseCacheMrg.getVersion(type);
                    String dataLoaded = LicenseCacheMrg.getCache(type, "DATA_LOADED");
                    if (StringUtils.isBlank(redisVersion) || StringUtils.isBlank(dataLoaded)) {
                        if(!LicenseCache.isCircuitBreaker("ctrl")){
                            logger.info("LicenseConfigUtil.AsynchronousReloadRedisCache get lock. redisVersion ： " + redisVersion + " dataLoaded : " + dataLoaded );
                            LicenseCache.reloadCtrlGroup();
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are only logged: unlike reloadRedisCache, no app log entry is written and
                // no breaker flag is set. The task always returns null.
                logger.error("LicenseCache.getLicenseGroupCtrl error.", e);
            }
            return null;
        };
        return task;
    }

    /**
     * The version key is the cache type with "_VERSION" appended; for a type named X, the lookup
     * key is "X_VERSION".
     */
    public static String getRedisVersion(String type) {
        return LicenseCacheMrg.getVersion(type + "_VERSION");
    }
}
