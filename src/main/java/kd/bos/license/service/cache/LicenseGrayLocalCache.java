/*
 * Keeps license gray-release data in a node-local memory cache, one cache per tenant account, so
 * the license code can reuse it without rebuilding it. It holds flags for whether a gray license
 * was imported and whether it expires soon, reminder data, and maps of gray schemes and labels at
 * cloud, application and business-object level, plus gray features. Every accessor resolves the
 * current account's cache through getLocalCache and normalises its key through getLocalKey. Scheme
 * maps and their label maps are removed in pairs, and clear drops the whole account region.
 */
package kd.bos.license.service.cache;

import java.util.Locale;
import java.util.Map;

import javax.validation.constraints.NotNull;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.license.pojo.gray.GrayFeatScheApp;
import kd.bos.license.pojo.gray.GrayFeatScheCld;
import kd.bos.license.pojo.gray.GrayFeatScheObj;
import kd.bos.license.pojo.gray.GrayFeature;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LicenseGrayLocalCache {
    static Log logger = LogFactory.getLog(LicenseGrayLocalCache.class);
    // 缓存配置对象 timeout参数是设置本地缓存超时的时间 s为单位
    private static final CacheConfigInfo info = new CacheConfigInfo();
    private static final String REGION = "grayLicense";
    // 缓存key
    private static final String IS_GRAY_LIC_EXPIRING_SOON = "licenseGrayExpiringSoon";
    private static final String LICENSE_GRAY_REMIND = "licenseGrayRemind";
    private static final String GRAY_FEATSCHECLD = "GrayFeatScheCld";
    private static final String GRAY_FEATSCHEAPP = "GrayFeatScheApp";
    private static final String GRAY_FEATSCHEOBJ = "GrayFeatScheObj";
    private static final String GRAY_FEATURE = "GrayFeature";

    // 存放每个云标签下所拥有的灰度标签 cloudNumber GrayLabelInfo
    private static final String GRAY_CLOUDLABELINFO = "GrayCloudLabelInfo";
    // 存放每个应用标签下所拥有的灰度标签 appNumber GrayLabelInfo
    private static final String GRAY_APPLABELINFO = "GrayAppLabelInfo";
    // 存放每个应用标签下 对应的业务对象所拥有的灰度标签 appNumber objectNumber GrayLabelInfo
    private static final String GRAY_OBJECTLABELINFO = "GrayObjectLabelInfo";

    private static final String CTENANT_ISJECTIMPORT = "licenseGrayIsImport";

    static {
        // Runs in the static initializer, so the shared config already has these limits before the
        // first cache is created; 43200 seconds is 12 hours.
        info.setTimeout(43200); // 超时时间设置 单位 秒
        // The item limit is in the shared config, so it applies to each account's cache created
        // from it.
        info.setMaxItemSize(10000); // 最多缓存数量
    }


    /**
     * Drops every entry in the current account's cache, including flags, reminders, schemes,
     * labels and features.
     */
    public static void clear(){
        getLocalCache().clear();
    }

    /**
     * Every key constant in this class is letters only, so each one is lowercased; for example
     * "GrayFeature" becomes "grayfeature". A key containing digits or other characters is returned
     * as given, so callers must pass the same spelling on put and get.
     */
    private static String getLocalKey(@NotNull  String key){
        // 纯字母的键统一转为小写
        if (key.matches("[a-zA-Z]+")){
            return key.toLowerCase(Locale.ENGLISH);
        }
        return key;
    }

    // 获取本地缓存
    private static LocalMemoryCache getLocalCache(){
        // The cache is looked up by region plus the account id from RequestContext.get(), so each
        // tenant account gets a separate cache, and every method here needs a current request
        // context.
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(REGION, RequestContext.get().getAccountId(), info);
    }
    // 是否导入灰度证书
    public static Boolean isImportedGrayLic(){
        // The value is cast to Boolean, which matches what setImportedGrayLic stores through
        // autoboxing.
        return (Boolean) getLocalCache().get(getLocalKey(CTENANT_ISJECTIMPORT));
    }

    public static void setImportedGrayLic(boolean isImported){
        getLocalCache().put(getLocalKey(CTENANT_ISJECTIMPORT), isImported);
    }

    public static void clearImportedGrayLicLocCache(){
        // The removal API takes an array of keys, so even a single key is wrapped in one.
        getLocalCache().remove(new String[]{getLocalKey(CTENANT_ISJECTIMPORT)});
    }

    // 灰度证书是否即将过期
    public static Boolean isGrayLicExpiringSoon(){
        return (Boolean) getLocalCache().get(getLocalKey(IS_GRAY_LIC_EXPIRING_SOON));
    }

    public static void clearIsGrayLicExpiringSoonLocCache(){
        getLocalCache().remove(new String[]{getLocalKey(IS_GRAY_LIC_EXPIRING_SOON)});
    }

    public static void setGrayLicExpiringSoon(boolean isExpiring){
        getLocalCache().put(getLocalKey(IS_GRAY_LIC_EXPIRING_SOON), isExpiring);
    }

    // 缓存灰度过期预警数据
    public static Map<String, Object> getLicenseGrayRemind(){
        // The raw cast is unchecked, so the map's element types are only as correct as what
        // replaceRemindGrayLic stored.
        return (Map)getLocalCache().get(getLocalKey(LICENSE_GRAY_REMIND));
    }

    /**
     * Overwrites any previous reminder map under the same key instead of merging into it.
     */
    public static void replaceRemindGrayLic(@NotNull Map<String, Object> licenseGrayRemind){
        getLocalCache().put(getLocalKey(LICENSE_GRAY_REMIND),licenseGrayRemind);
    }

    public static Map<String, GrayFeatScheCld> getGrayFeatScheCld(){
        return (Map) getLocalCache().get(getLocalKey(GRAY_FEATSCHECLD));
    }

    public static void putGrayFeatScheCld(Map<String, GrayFeatScheCld> cloudId2GrayFeatScheCld){
        getLocalCache().put(getLocalKey(GRAY_FEATSCHECLD), cloudId2GrayFeatScheCld);
    }

    public static Map<String,Map<String,String>> getAllGrayCloudLabelInfo(){
        return (Map) getLocalCache().get(getLocalKey(GRAY_CLOUDLABELINFO));
    }

    public static void putAllGrayCloudLabelInfo(Map<String,Map<String,String>> cloud2GrayCloudLabelInfo){
        getLocalCache().put(getLocalKey(GRAY_CLOUDLABELINFO), cloud2GrayCloudLabelInfo);
    }

    public static void removeAllGrayCloudInfo(){
        // The cloud scheme map and the cloud label map are removed together, so neither one is
        // left cached without the other.
        getLocalCache().remove(new String[]{getLocalKey(GRAY_FEATSCHECLD)});
        getLocalCache().remove(new String[]{getLocalKey(GRAY_CLOUDLABELINFO)});
    }


    public static Map<String, GrayFeatScheApp> getGrayFeatScheApp(){
        return (Map) getLocalCache().get(getLocalKey(GRAY_FEATSCHEAPP));
    }

    public static void putGrayFeatScheApp(Map<String, GrayFeatScheApp> appNumber2GrayFeatScheApp){
        getLocalCache().put(getLocalKey(GRAY_FEATSCHEAPP), appNumber2GrayFeatScheApp);
    }

    public static Map<String,Map<String,String>> getAllGrayAppLabelInfo(){
        return (Map) getLocalCache().get(getLocalKey(GRAY_APPLABELINFO));
    }

    public static void putAllGrayAppLabelInfo(Map<String,Map<String,String>> appNumber2GrayAppLabelInfo){
        getLocalCache().put(getLocalKey(GRAY_APPLABELINFO), appNumber2GrayAppLabelInfo);
    }

    public static void removeAllGrayAppInfo(){
        // Removes the application-level pair together, the same way the cloud-level pair is
        // removed.
        getLocalCache().remove(new String[]{getLocalKey(GRAY_FEATSCHEAPP)});
        getLocalCache().remove(new String[]{getLocalKey(GRAY_APPLABELINFO)});
    }


    public static Map<String, GrayFeatScheObj> getGrayFeatScheObj(){
        return (Map) getLocalCache().get(getLocalKey(GRAY_FEATSCHEOBJ));
    }

    public static void putGrayFeatScheObj(Map<String, GrayFeatScheObj> obj2GrayFeatScheObj){
        getLocalCache().put(getLocalKey(GRAY_FEATSCHEOBJ), obj2GrayFeatScheObj);
    }

    public static Map<String, Map<String,Map<String,String>>> getAllGrayObjectLabelInfo(){
        return (Map) getLocalCache().get(getLocalKey(GRAY_OBJECTLABELINFO));
    }

    public static void putAllGrayObjectLabelInfo(Map<String, Map<String,Map<String,String>>> appNumber2ObjectNumber2LabelInfo){
        getLocalCache().put(getLocalKey(GRAY_OBJECTLABELINFO), appNumber2ObjectNumber2LabelInfo);
    }

    public static void removeAllGrayObjectInfo(){
        // Removes the business-object pair together; the label map here is nested as app number,
        // then object number, then label info.
        getLocalCache().remove(new String[]{getLocalKey(GRAY_FEATSCHEOBJ)});
        getLocalCache().remove(new String[]{getLocalKey(GRAY_OBJECTLABELINFO)});
    }



    public static void putGrayFeature(Map<String, GrayFeature> number2GrayFeature){
        getLocalCache().put(getLocalKey(GRAY_FEATURE), number2GrayFeature);
    }

    public static Map<String, GrayFeature> getGrayFeature(){
        return (Map)getLocalCache().get(getLocalKey(GRAY_FEATURE));
    }


    public static void removeGrayFeature(){
        // Gray features have only this one key, so there is no paired removal.
        getLocalCache().remove(new String[]{getLocalKey(GRAY_FEATURE)});
    }
}
