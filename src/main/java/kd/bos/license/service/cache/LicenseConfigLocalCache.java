/*
 * Holds, per account, in-memory copies of license control configuration as string maps, together
 * with their version strings. Each kind comes as a "current" and a "latest" pair for both ctrl and
 * app config. Every method fetches the local memory cache for this region and the current
 * request's account. It then reads or writes under a constant name with the account id appended.
 * Named put and get methods for versions go through the shared getVersion and putVersion.
 */
package kd.bos.license.service.cache;

import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LicenseConfigLocalCache {

    static Log logger = LogFactory.getLog(LicenseConfigLocalCache.class);

    private static final CacheConfigInfo info = new CacheConfigInfo();
    private static final String REGION = "LicenseConfigLocalCache";

    private static final String VERSION_CURR_LICENSECONFIG = "VERSION_CURR_LICENSECONFIG";

    private static final String VERSION_LATEST_LICENSECONFIG = "VERSION_LATEST_LICENSECONFIG";

    private static final String VERSION_CURR_LICENSEAPPCONFIG = "VERSION_CURR_LICENSEAPPCONFIG";

    private static final String VERSION_LATEST_LICENSEAPPCONFIG = "VERSION_LATEST_LICENSEAPPCONFIG";

    private static final String LICENSECONFIG_CURRCTRL = "LICENSECONFIG_CURRCTRL";

    private static final String LICENSECONFIG_LATESTCTRL = "LICENSECONFIG_LATESTCTRL";

    private static final String CURR_APP_CONFIG = "LICENSECONFIG_CURR_APP_CONFIG";

    private static final String LATEST_APP_CONFIG = "LICENSECONFIG_LATEST_APP_CONFIG";

    static {
        // The timeout is 60*60*12 = 43200, and each region holds at most 10000 items.
        info.setTimeout(60*60*12);
        info.setMaxItemSize(10000);
    }

    /* 清空缓存 */
    public static void clear() {
        getLocalCache().clear();
    }

    /* 获取本地缓存 */
    private static LocalMemoryCache getLocalCache() {
        // The cache is looked up again on every call for the current account, so each account's
        // entries stay apart.
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(REGION, RequestContext.get().getAccountId(), info);
    }

    public static String getCurrCtrlVersion(){
        return getVersion(VERSION_CURR_LICENSECONFIG);
    }

    public static String getLatestCtrlVersion(){
        return getVersion(VERSION_LATEST_LICENSECONFIG);
    }

    public static String getCurrAppCtrlVersion(){
        return getVersion(VERSION_CURR_LICENSEAPPCONFIG);
    }

    public static String getLatestAppCtrlVersion(){
        return getVersion(VERSION_LATEST_LICENSEAPPCONFIG);
    }

    public static String getVersion(String type) {
        // Public, so callers may pass any type; the key is type plus account id, e.g.
        // "VERSION_CURR_LICENSECONFIG100" for account "100".
        return (String) getLocalCache().get(type + RequestContext.get().getAccountId());
    }

    public static void putCurrCtrlVersion(String version){
        putVersion(VERSION_CURR_LICENSECONFIG, version);
    }

    public static void putLatestCtrlVersion(String version){
        putVersion(VERSION_LATEST_LICENSECONFIG, version);
    }

    public static void putCurrAppCtrlVersion(String version){
        putVersion(VERSION_CURR_LICENSEAPPCONFIG, version);
    }

    public static void putLatestAppCtrlVersion(String version){
        putVersion(VERSION_LATEST_LICENSEAPPCONFIG, version);
    }

    private static void putVersion(String type, String version) {
        // A null version is skipped, so any version stored earlier stays in place.
        if (null == version) {
            return;
        }
        getLocalCache().put(type + RequestContext.get().getAccountId(), version);
    }

    public static Map<String, String> getCurrCtrlConfig() {
        // The current and latest ctrl configs sit under separate keys, so one can be updated
        // without touching the other.
        return (Map<String, String>) getLocalCache().get(LICENSECONFIG_CURRCTRL + RequestContext.get().getAccountId());
    }

    public static void putCurrCtrlConfig(Map<String, String> currCtrlConfig) {
        // Replaces the stored map as a whole; there is no merge with earlier entries.
        getLocalCache().put(LICENSECONFIG_CURRCTRL + RequestContext.get().getAccountId(), currCtrlConfig);
    }

    public static Map<String, String> getLatestCtrlConfig() {
        return (Map<String, String>) getLocalCache().get(LICENSECONFIG_LATESTCTRL + RequestContext.get().getAccountId());
    }

    public static void putLatestCtrlConfig(Map<String, String> latestCtrlConfig) {
        getLocalCache().put(LICENSECONFIG_LATESTCTRL + RequestContext.get().getAccountId(), latestCtrlConfig);
    }
    public static Map<String, String> getCurrAPPConfig() {

        // The app-config pair follows the same pattern as the ctrl pair, under its own keys.
        return (Map<String, String>) getLocalCache().get(CURR_APP_CONFIG + RequestContext.get().getAccountId());
    }

    public static void putCurrAPPConfig(Map<String, String> currAPPConfig) {
        getLocalCache().put(CURR_APP_CONFIG + RequestContext.get().getAccountId(), currAPPConfig);
    }

    public static Map<String, String> getLatestAPPConfig() {
        return (Map<String, String>) getLocalCache().get(LATEST_APP_CONFIG + RequestContext.get().getAccountId());
    }

    public static void putLatestAPPConfig(Map<String, String> latestAPPConfig) {
        // Replaces the stored latest app config as a whole for the current account.
        getLocalCache().put(LATEST_APP_CONFIG + RequestContext.get().getAccountId(), latestAPPConfig);
    }

}
