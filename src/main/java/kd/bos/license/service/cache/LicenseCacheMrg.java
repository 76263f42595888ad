/*
 * Builds the type names used in a distributed sessionless cache for license data, and wraps reads,
 * writes and removals on that cache. Most type names are a "LICENSE_" constant plus the current
 * account id, and getAcctId throws when that id is empty. A few use cluster name plus tenant id
 * instead. Writes that take a key or map expire after 365 days. Loaded-but-empty entries hold the
 * LOADED marker, which isData and isLoaded tell apart. A tenant-scoped counter holds the highest
 * user bitmap index.
 */
package kd.bos.license.service.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/***
 * 授权缓存管理类
 *
 */
public class LicenseCacheMrg {

    private static Log logger = LogFactory.getLog(LicenseCacheMrg.class);

    private static final String LICENSE = "LICENSE";

    /***
     * 授权管理缓存类。
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(LICENSE, new DistributeCacheHAPolicy(true, true));

    /***
     * 缓存超时天数
     */
    private static final int TIME_OUT_DAYS = 365;

    /**
     * Prefix of every type name built below.
     */
    private static final String BS_LICENSE = "LICENSE_";

    public static final String GROUP =  BS_LICENSE + "GROUP";

    public static final String GROUP_ID =  BS_LICENSE + "GROUP_ID";

    public static final String USER_GROUPS = BS_LICENSE + "USER_GROUPS";

    public static final String LICENSE_CTRLCONFIG = BS_LICENSE + "LICENSE_CTRLCONFIG";

    public static final String CTRL_GROUP = BS_LICENSE + "CTRL_GROUP";

    public static final String UPLOAD_REG_USER_PROGRESS = BS_LICENSE + "UPLOAD_REG_USER_PROGRESS";

    public static final String LICENSE_DETAIL = BS_LICENSE + "LICENSE_DETAIL";

    public static final String LICENSE_CHECKCODE = BS_LICENSE + "LICENSE_CHECKCODE";

    public static final String PRODUCT_INSTANCE = BS_LICENSE + "PRODUCT_INSTANCE";

    public static final String LICENSE_ISTEMPORARYLICENSE = BS_LICENSE + "LICENSE_ISTEMPORARYLICENSE";

    public static final String LICENSE_ISTEMPORARYLICENSE_TRIAL = BS_LICENSE + "LICENSE_ISTEMPORARYLICENSE_TRIAL";

    public static final String LICENSE_ISCTRLAMOUNT = BS_LICENSE + "LICENSE_ISCTRLAMOUNT";

    public static final String LICENSE_MODE_TYPE = BS_LICENSE + "MODE_TYPE";

    public static final String LICENSE_AVAILABLEAPP = BS_LICENSE + "LICENSE_AVAILABLEAPP";

    public static final String LICENSE_BEGINDATE = BS_LICENSE + "LICENSE_BEGINDATE";

    public static final String LICENSE_EXPIREDATE = BS_LICENSE + "LICENSE_EXPIREDATE";

    public static final String LICENSE_MODULES = BS_LICENSE + "LICENSE_MODULES";

    private static final String LICENSE_USERINDEX = BS_LICENSE + "USERINDEX";

    private static final String LICENSE_INDEXUSER = BS_LICENSE + "INDEXUSER";

    public static final String LICENSE_USERMAXBITMAPINDEX = BS_LICENSE + "USERMAXBITMAPINDEX";

    public static final String LICENSE_USERGROUPBITMAP = BS_LICENSE + "USERGROUPBITMAP";

    public static final String LICENSE_UPDATEING = BS_LICENSE + "UPDATEING";

    public static final String LICENSE_TRIAL_REDISMAP = BS_LICENSE + "TRIAL_REDISMAP";

    public static final String LICENSE_MODULE_CTRL_VERSION = BS_LICENSE + "MODULE_CTRL_VERSION";

    public static final String LICENSE_MODULE_VALID_DATE = BS_LICENSE + "MODULE_VALID_DATE";

    public static final String LICENSE_GROUP_LICFILE_VALID_DATE = BS_LICENSE + "GROUP_LICFILE_VALID_DATE";

    public static final String LICENSE_ISV_BIZ_OBJ_PROD = BS_LICENSE + "ISV_BIZ_OBJ_PROD";
    public static final String LICENSE_CIRCUITBREAKER = BS_LICENSE + "CIRCUIT_BREAK";
    public static final String LICENSE_ENVIRONMENT = BS_LICENSE + "Environment";
    public static final String LICENSE_RUNTIMEGROUP = BS_LICENSE + "groupRuntime";

    public static final String LICENSE_RUNTIMEMODULE = BS_LICENSE + "moduleRuntime";

    /***
     * 按照bitmap查询授权的redis缓存类型
     */
    public static final String LICENSE_UPDATELIC_BITMAP = BS_LICENSE + "UPDATE_BITMAPP";

    private static final String ENTITY_SNAPSHOT = "lic_snapshot";

    /**
     * Marker that loaded() writes to record a load with no real data; isData rejects it while
     * isLoaded accepts it.
     */
    public static final String LOADED = "DATA_LOADED";

    /**
     * Every account-scoped type getter goes through here, so each of them throws when the account
     * id is null or empty.
     */
    static String getAcctId() {
        String acctenantId = CacheKeyUtil.getAcctId();
        if (acctenantId == null || acctenantId.length() == 0) {
            throw new RuntimeException(ResManager.loadKDString("当前租户为空.", "LicenseCacheMrg_0", "bos-license-business", new Object[0]));
        } else {
            return acctenantId;
        }
    }

    private static String getTenantId(){
        // Built without an emptiness check; cluster "c1" and tenant "t1" give "c1.t1".
        return Instance.getClusterName() + "." + RequestContext.get().getTenantId();
    }

    public static String getUpdateLicByBitMapType() {
        // Unlike the getType4 methods, this adds no "_" separator; account "100" gives
        // "LICENSE_UPDATE_BITMAPP100" where getType4Group gives "LICENSE_GROUP_100".
        return LICENSE_UPDATELIC_BITMAP + getAcctId();
    }

    public static String getLicEnvironmentalType() {
        return LICENSE_ENVIRONMENT + getAcctId();
    }

    public static String getLicGroupRuntimeType() {
        return LICENSE_RUNTIMEGROUP + getAcctId();
    }

    public static String getLicModuelRuntimeType() {
        return LICENSE_RUNTIMEMODULE + getAcctId();
    }

    public static String getLicenseCircuitBreakerType() {
        return LICENSE_CIRCUITBREAKER + getAcctId();
    }
    
    public static String getTypeLicenseConfigVersion(String redisType) {
        // Adds no account scope of its own, so the type passed in must already carry one if it
        // needs it.
        return redisType + "_VERSION";
    }

    public static String getTypeLicUpdate() {
        return LICENSE_UPDATEING + "_" + getAcctId();
    }

    public static String getType4UserMaxBitMapIndex() {
        // Tenant-scoped with no separator, e.g. "LICENSE_USERMAXBITMAPINDEXc1.t1"; all four
        // bitmap-index methods below use this type.
        return LICENSE_USERMAXBITMAPINDEX + getTenantId();
    }

    public static String getType4UserGroupBitMap() {
        // Takes the account id straight from RequestContext, so unlike getAcctId there is no empty
        // check.
        return getType4UserGroupBitMap(RequestContext.get().getAccountId());
    }

    public static String getType4UserGroupBitMap(String accountId) {
        // Cluster "c1" and account "100" give "LICENSE_USERGROUPBITMAPc1.100".
        return String.format("%s%s.%s", LICENSE_USERGROUPBITMAP, Instance.getClusterName(), accountId);
    }

    public static String getType4Group() {
        return GROUP + "_" + getAcctId();
    }

    public static String getType4GroupByID() {
        return GROUP_ID + "_" + getAcctId();
    }

    public static String getType4UserLicenseGroups() {
        return USER_GROUPS + "_" + getAcctId();
    }

    /**
     * The "Original" getters return exactly the same string as their plain counterparts, so both
     * name the same cache type.
     */
    public static String getType4UserLicenseGroupsOriginal() {
        return USER_GROUPS + "_" + getAcctId();
    }

    public static String getType4LicenseGroupConfig() {
        return LICENSE_CTRLCONFIG + "_" + getAcctId();
    }

    public static String getType4LicenseGroupConfigOriginal() {
        return LICENSE_CTRLCONFIG + "_" + getAcctId();
    }

    @Deprecated
    public static String getV4Type4LicenseGroupConfig() {
        // Suffix "_v4" added to the account-scoped config type.
        return  getType4LicenseGroupConfig() + "_v4";
    }

    @Deprecated
    public static String getV4Type4LicenseGroupConfigOriginal() {
        return  getType4LicenseGroupConfig() + "_v4";
    }

    public static String getLatestTypeLicenseGroupConfig() {
        // Lowercase "_vlatest"; the ctrl-group latest types below use "_Vlatest". Because the
        // strings differ in case, the suffixes must stay exactly as written to match stored data.
        return  getType4LicenseGroupConfig() + "_vlatest";
    }
    public static String getLatestTypeLicenseGroupConfigOriginal() {
        return  getType4LicenseGroupConfig() + "_vlatest";
    }

    @Deprecated
    public static String getV4Type4CtrlGroup() {
        return  getType4CtrlGroup() + "_v4";
    }

    public static String getType4CtrlGroup() {
        return CTRL_GROUP + "_" + getAcctId();
    }
    public static String getType4CtrlGroupOriginal() {
        return CTRL_GROUP + "_" + getAcctId();
    }

    public static String getLatestTypeCtrlGroup() {
        return  getType4CtrlGroupOriginal() + "_Vlatest";
    }

    public static String getLatestTypeCtrlGroupOriginal() {
        // Gives the same string as getLatestTypeCtrlGroup, because both base getters return the
        // same value.
        return  getType4CtrlGroup() + "_Vlatest";
    }

    public static String getType4UploadRegUserProgress() {
        return UPLOAD_REG_USER_PROGRESS + "_" + getAcctId();
    }

    public static String getType4LicenseDetail() {
        return LICENSE_DETAIL + "_" + getAcctId();
    }

    public static String getType4LicenseDetailOriginal() {
        return LICENSE_DETAIL + "_" + getAcctId();
    }

    public static String getType4CheckCode() {
        return LICENSE_CHECKCODE + "_" + getAcctId();
    }

    public static String getType4isTemporaryLicense() {
        return LICENSE_ISTEMPORARYLICENSE + "_" + getAcctId();
    }

    public static String getType4isTemporaryLicenseTrial() {
        return LICENSE_ISTEMPORARYLICENSE_TRIAL + "_" + getAcctId();
    }
    
    public static String getType4ProductInstance() {
        return PRODUCT_INSTANCE + "_" + getAcctId();
    }

    public static String getType4IsCtrlAmount() {
        return LICENSE_ISCTRLAMOUNT + "_" + getAcctId();
    }

    public static String getType4ModeType() {
        return LICENSE_MODE_TYPE + "_" + getAcctId();
    }

    public static String getType4AvailableApp() {
        return LICENSE_AVAILABLEAPP + "_" + getAcctId();
    }

    public static String getType4LicenseBeginDate() {
        return LICENSE_BEGINDATE + "_" + getAcctId();
    }
    public static String getType4LicenseBeginDateOriginal() {
        return LICENSE_BEGINDATE + "_" + getAcctId();
    }

    public static String getType4LicenseExpireDate() {
        return LICENSE_EXPIREDATE + "_" + getAcctId();
    }
    public static String getType4LicenseExpireDateOriginal() {
        return LICENSE_EXPIREDATE + "_" + getAcctId();
    }

    public static String getType4LicenseModules() {
        return LICENSE_MODULES + "_" + getAcctId();
    }

    public static String getType4LicenseModulesOriginal() {
        return LICENSE_MODULES + "_" + getAcctId();
    }

    public static String getTypeLicenseTrialRedisMap() {
        // Tenant-scoped with a "_" separator, e.g. "LICENSE_TRIAL_REDISMAP_c1.t1".
        return LICENSE_TRIAL_REDISMAP + "_" + getTenantId();
    }


    public static String getType4LicenseUserIndex() {
        return LICENSE_USERINDEX + "_" + getTenantId();
    }

    public static String getType4LicenseIndexUser() {
        return LICENSE_INDEXUSER + "_" + getTenantId();
    }

    public static String getType4ModuleCtrlVersion() {
        return LICENSE_MODULE_CTRL_VERSION + "_" + getAcctId();
    }

    public static String getType4ModuleValidDate() {
        return LICENSE_MODULE_VALID_DATE + "_" + getAcctId();
    }

    public static String getType4GroupLicFileValidDate() {
        return LICENSE_GROUP_LICFILE_VALID_DATE + "_" + getAcctId();
    }

    public static String getType4IsvBizObjProd() {
        return LICENSE_ISV_BIZ_OBJ_PROD + "_" + getAcctId();
    }

    /**
     * 清除所有授权缓存。
     */
    public static void clearAllCache() {
        logger.info("LicenseCache.clearAllCache.");
        // Each getter checks the account id, so an empty account throws before anything is
        // removed. Only these 13 types are cleared; check code, temporary-license,
        // product-instance, tenant-scoped and bitmap types are left as they are.
        cache.removeType(getType4Group());
        cache.removeType(getType4LicenseDetail());
        cache.removeType(getType4CtrlGroup());
        cache.removeType(getType4LicenseGroupConfig());
        cache.removeType(getType4UserLicenseGroups());
        cache.removeType(getType4AvailableApp());
        cache.removeType(getType4LicenseExpireDate());
        cache.removeType(getType4LicenseModules());
        cache.removeType(getType4ModuleValidDate());
        cache.removeType(getType4GroupLicFileValidDate());
        cache.removeType(getLicEnvironmentalType());
        cache.removeType(getLicGroupRuntimeType());
        cache.removeType(getLicModuelRuntimeType());
    }

    /***
     * 清除授权信息缓存。
     * @param type 缓存类型。
     */
    public static void clearCache(String type) {
        logger.info("LicenseCache.clearCache type : " + type);
        cache.removeType(type);
    }

    /***
     * 清除某个授权信息缓存。
     * @param type 缓存类型，key 缓存key。
     */
    public static void clearCache(String type, String key) {
        logger.info("LicenseCache.clearCache type : " + type + " key : " + key);
        cache.remove(type, key);
    }

    /***
     * 模糊删除
     * @param type
     * @param keyPrefix
     */
    public static void clearCacheWithPrefix(String type, String keyPrefix) {
        // Lists matching keys in the type, then removes and logs each one through clearCache; a
        // null or empty list does nothing.
        List<String> cacheKeysWithPrefix = cache.getKeysWithPrefix(type, keyPrefix);
        if (cacheKeysWithPrefix == null || cacheKeysWithPrefix.isEmpty()) {
            return;
        }
        for (String key : cacheKeysWithPrefix) {
            clearCache(type, key);
        }
    }

    /**
     * 获取某一个授权信息缓存.
     * @param type 缓存类型
     */
    public static String getSingleCache(String type) {
        // Reads the value stored directly under the type, as setVersion writes it, rather than a
        // key inside the type.
        String value = (String) cache.get(type);
        return value;
    }
    /***
     * 获取某个授权信息缓存。
     * @param type 缓存类型。
     * @param key 缓存Key。
     * @return 缓存值。
     */
    public static String getCache(String type, String key) {
        String value = (String) cache.get(type, key);
        return value;
    }

    /***
     * 获取某个授权信息缓存。
     * @param type 缓存类型。
     * @param keys 缓存Key。
     * @return 缓存值。
     */
    public static List<String> getCache(String type, String[] keys) {
        // Bulk read of several keys from one type in a single call.
        List<String> value = cache.get(type, keys);
        return value;
    }

    public static void putCache(String type, String key, String value) {
        // Each write resets the key's expiry to 365 days.
        cache.put(type, key, value, TIME_OUT_DAYS, TimeUnit.DAYS);
    }

    public static void putCache(String type, Map<String, String> values) {
        // Writes every entry of the map into the type with the same 365-day expiry.
        cache.put(type, values, TIME_OUT_DAYS, TimeUnit.DAYS);
    }

    public static void setVersion(String type, String version) {
        // Stores the version as the single value of the type itself; getVersion and getSingleCache
        // read it back.
        cache.put(type, version, TIME_OUT_DAYS, TimeUnit.DAYS);
    }

    public static Map<String, String> getCache(String type) {
        // Returns every key and value held in the type.
        return cache.getAll(type);
    }

    /***
     * 标识数据已加载 。
     * @param type
     * @param key
     */
    public static void loaded(String type, String key) {
        // Records that the key was loaded even when there was no data, so callers can tell
        // "loaded, nothing there" apart from "never loaded".
        cache.put(type, key , LOADED, TIME_OUT_DAYS, TimeUnit.DAYS);
    }

    /***
     * 判断返回值是否为真实数据。
     * @param value
     * @return
     */
    public static boolean isData(String value) {
        // null, "" and "null" in any case give false; "DATA_LOADED" matches exactly and also gives
        // false; any other value such as "abc" gives true.
        if (value == null || value.length() == 0 || "null".equalsIgnoreCase(value)) {
            return false;
        }

        return !value.equals(LOADED);
    }

    /***
     * 判断返回值是否加载过实际数据,包括真实数据和标记。
     * @param value
     * @return
     */
    public static boolean isLoaded(String value) {
        // Same empty checks as isData, but "DATA_LOADED" gives true here because the marker counts
        // as loaded.
        if (value == null || value.length() == 0 || "null".equalsIgnoreCase(value)) {
            return false;
        }
        return true;
    }

    /***
     * 获取某个版本信息。
     * @param type 版本号类型。
     * @return 版本号。
     */
    public static String getVersion(String type)
    {
        String value = (String) cache.get(type);
        return value;
    }

    public static int getMaxUserBitMapIndex() {
        String type4UserBitMapIndex = getType4UserMaxBitMapIndex();
        String value = (String) cache.get(type4UserBitMapIndex);
        // An absent or empty value gives 0; a value that is not numeric makes Integer.parseInt
        // throw NumberFormatException.
        return StringUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    public static void IncrMaxUserBitMapIndex() {
        String type4UserBitMapIndex = getType4UserMaxBitMapIndex();
        // Increments the counter held under the tenant-scoped type in the distributed cache
        // itself, not by read-modify-write here.
        cache.inc(type4UserBitMapIndex);
    }

    public static void IncrStepMaxUserBitMapIndex(int step) {
        String type4UserBitMapIndex = getType4UserMaxBitMapIndex();
        // Same as IncrMaxUserBitMapIndex but adds step instead of one.
        cache.incrBy(type4UserBitMapIndex, step);
    }

    public static void setMaxUserBitMapIndex(int value) {
        String type4UserBitMapIndex = getType4UserMaxBitMapIndex();
        // Writes a decimal string so getMaxUserBitMapIndex can parse it back; no 365-day timeout
        // is passed on this write.
        cache.put(type4UserBitMapIndex, String.valueOf(value));
    }
}
