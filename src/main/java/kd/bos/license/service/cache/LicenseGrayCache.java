/*
 * Answers license gray-release questions by reading through layered caches: whether gray license
 * files are imported, whether any is near expiry, which scheme controls an object, which clouds,
 * apps and objects to label, and whether a user should be reminded of an expiring gray feature.
 * Node-local results live in LicenseGrayLocalCache and shared ones in LicenseGrayCacheMrg. On a
 * miss, each getter takes a named DLock, checks the cache again, and only then reloads from the
 * database, the gray configuration or the license download. reloadLicenseGrayFeature fills four
 * local maps (cloud, app, object and feature entries). getExpiringGrayEndDate and the label-info
 * builders walk these maps, and the label builders cache their own results. clearAllCache drops
 * both layers so the next reads reload.
 */
package kd.bos.license.service.cache;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.license.bean.LicGroupRuntime;
import kd.bos.license.bean.LicenseGroupCtrl;
import kd.bos.license.bean.RangeDate;
import kd.bos.license.bean.gray.GrayFeatureScheme;
import kd.bos.license.config.gray.LicenseGrayConfigHelper;
import kd.bos.license.constant.GrayLicApplyStatusEnum;
import kd.bos.license.gray.UpdateGrayLicense;
import kd.bos.license.pojo.gray.GrayFeatScheApp;
import kd.bos.license.pojo.gray.GrayFeatScheCld;
import kd.bos.license.pojo.gray.GrayFeatScheObj;
import kd.bos.license.pojo.gray.GrayFeature;
import kd.bos.license.util.BloomFilter;
import kd.bos.license.util.LicGroupRuntimeUtil;
import kd.bos.license.util.LicenseGrayFeatureUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * Has only static members; all mutable state sits in the local and shared caches it calls, so
 * every method can be called without setup.
 */
public class LicenseGrayCache {

    private static Log logger = LogFactory.getLog(LicenseGrayCache.class);


    /**
     * 灰度许可对象功能权限控制表
     */
    private static final String GRAY_FEATURE_CONFIG = "T_LIC_GRAYLICGROUPCTRL";

    /**
     * Entity name loaded by reloadLicenseGrayFeature through BusinessDataServiceHelper.load to
     * read the cloud, app and object entries of each scheme.
     */
    private static final String GRAY_FEATURE_SCHE = "lic_grayfeaturescheme";


    /**
     * 是否导入了灰度许可文件、许可文件协议可用
     */
    public static boolean isImportedGrayLic() {
        // A null from the local cache means the flag has not been computed yet, which is distinct
        // from a cached false; only null triggers the locked reload.
        Boolean importedGrayLic = LicenseGrayLocalCache.isImportedGrayLic();
        // 本地缓存没有，则加锁后从数据库加载
        if (null == importedGrayLic) {
            try {
                // Double-checked loading: the named reentrant lock lets one caller reload at a
                // time. The check repeated inside the lock skips a second query when another
                // caller filled the cache while this one waited.
                try (DLock dlock = DLock.createReentrant("LicenseGrayImported")) {
                    dlock.lock();
                    // 加锁后再检查一次本地缓存
                    importedGrayLic = LicenseGrayLocalCache.isImportedGrayLic();
                    // 仍没有则加载数据库数据
                    if (null == importedGrayLic) {
                        importedGrayLic = reloadImportedGrayLic();
                    }
                }
            } catch (Exception e) {
                // Any failure, whether in taking the lock or in the query, is reported as false
                // rather than thrown, so callers treat an error as not imported.
                logger.error(LicenseGrayCache.class.getSimpleName() + ".isImportedGrayLic error , return false.", e);
                return false;
            }
        }
        // Every path that reaches this line holds a non-null value: either the cache hit, or the
        // primitive result of reloadImportedGrayLic.
        return importedGrayLic;
    }

    /**
     * 灰度许可文件是否即将到期<br/>
     * 存在距离到期日七天以内的灰度许可文件则返回true
     */
    public static boolean isGrayLicExpiringSoon() {
        // 首先需要验证灰度许可文件导入状态，导入才能验证到期日
        boolean importedGrayLic = isImportedGrayLic();
        // Expiry is only evaluated when files are imported; otherwise false is returned without
        // reading or filling the expiring-soon cache.
        if (!importedGrayLic) {
            return false;
        }
        // Same null-means-not-computed rule as the imported flag, with its own lock name so the
        // two reloads do not block each other.
        Boolean isGrayLicExpiringSoon = LicenseGrayLocalCache.isGrayLicExpiringSoon();
        // 本地缓存没有，则加锁后从数据库加载
        if (null == isGrayLicExpiringSoon) {
            try {
                try (DLock dlock = DLock.createReentrant("LicenseGrayExpiringSoon")) {
                    dlock.lock();
                    // 加锁后再检查一次本地缓存
                    isGrayLicExpiringSoon = LicenseGrayLocalCache.isGrayLicExpiringSoon();
                    // 仍没有则加载数据库数据
                    if (null == isGrayLicExpiringSoon) {
                        isGrayLicExpiringSoon = reloadGrayLicExpiringSoon();
                    }
                }
            } catch (Exception e) {
                // A failure again degrades to false, so an error never produces an expiry warning.
                logger.error(LicenseGrayCache.class.getSimpleName() + ".isGrayLicExpiringSoon error , return false.", e);
                return false;
            }
        }
        return isGrayLicExpiringSoon;
    }

    /**
     * 获取需要通知即灰度许可文件距离到期日七天的编码缓存
     */
    public static BloomFilter getNumbersExpired() {
        // The remind map holds a Date under "time" and a BloomFilter under "filter", in the form
        // addNumbersExpired writes them.
        Map<String, Object> licenseGrayRemind = LicenseGrayLocalCache.getLicenseGrayRemind();
        if (CollectionUtils.isEmpty(licenseGrayRemind)) {
            return null;
        }
        Date time = (Date) licenseGrayRemind.get("time");
        // 通知缓存创建日期为当天则返回
        if (0 == LicenseUtil.differentDays(new Date(), time)) {
            return (BloomFilter) licenseGrayRemind.get("filter");
        }
        return null;
    }

    /**
     * 记录已经通知提醒的灰度功能权限或灰度版本编码
     *
     * @return 是否为首次记录
     */
    private static boolean addNumbersExpired(String filterKey) {
        // 空值不必添加
        if (StringUtils.isBlank(filterKey)) {
            return false;
        }
        try {
            // All recording runs under one lock name so two callers cannot both see a key as new
            // and both report a first reminder.
            try (DLock dlock = DLock.createReentrant("addNumbersExpired")) {
                dlock.lock();
                // 本地获取当前所有需提醒编码是否存在，存在则不添加
                BloomFilter numbersExpired = getNumbersExpired();
                if (null != numbersExpired && numbersExpired.contains(filterKey)) {
                    return false;
                }
                // 获取所有通知记录的过滤器，即所有的已经通知过的对象
                BloomFilter numbersFilter = getGLicNoticeRecord();
                // 本地缓存新的结果集
                Map<String, Object> licenseGrayRemind = new HashMap<>(16);
                licenseGrayRemind.put("time", new Date());
                licenseGrayRemind.put("filter", numbersFilter);
                // 是否已经通知过，未通知过则记录
                if (numbersFilter.contains(filterKey)) {
                    // The key was already recorded in the shared record, for example by another
                    // node. The local copy is refreshed to match it and the call reports that this
                    // is not the first record.
                    LicenseGrayLocalCache.replaceRemindGrayLic(licenseGrayRemind);
                    return false;
                }

                // The key is added to the shared filter object, which is then written both to the
                // shared cache and to the local remind map below.
                numbersFilter.add(filterKey);

                // 通知记录写入全局缓存
                Map<String, String> licenseGrayRemindRedis = new HashMap<>(16);
                // The shared copy keeps the date as a yyyy-MM-dd string and the filter in
                // serialized string form; getGLicNoticeRecord parses both back.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                licenseGrayRemindRedis.put("time", sdf.format(new Date()));
                licenseGrayRemindRedis.put("filter", numbersFilter.serializeToString());
                String typeGrayLicNoticeRecord = LicenseGrayCacheMrg.getTypeGrayLicNoticeRecord();
                // Clearing before putting replaces the whole record instead of merging its fields
                // with old ones.
                LicenseGrayCacheMrg.clearCache(typeGrayLicNoticeRecord);
                LicenseGrayCacheMrg.putCache(typeGrayLicNoticeRecord, licenseGrayRemindRedis);

                // The local map is replaced last, so the fast path above sees the key on this node
                // from now on.
                LicenseGrayLocalCache.replaceRemindGrayLic(licenseGrayRemind);
                return true;
            }
        } catch (Exception e) {
            // Any failure is logged and gives false, which getExpiringGrayEndDate treats as no
            // reminder.
            logger.error("addNumbersExpired error.", e);
        }
        return false;
    }

    /**
     * 返回需要提醒的到期日；为空表示不提醒
     */
    public static Date getExpiringGrayEndDate(Long userId, String bizObjNumber, String appNumber, String cloud) {
        logger.debug("getExpiringGrayFeatureEndDate --userId:" + userId + " ,bizObjId:" + bizObjNumber
                + " ,appNumber:" + appNumber + " ,cloud:" + cloud);
        // All four inputs are required; a missing one yields null, which means no reminder.
        if (null == userId || StringUtils.isBlank(bizObjNumber) || StringUtils.isBlank(appNumber) || StringUtils.isBlank(cloud)) {
            return null;
        }
        // 提醒记录的编码
        String filterKey = null;
        // 灰度方案编码
        String grayFeatureSchNum = null;

        // 灰度到云
        Map<String, GrayFeatScheCld> cloudId2GrayFeatScheCld = getGrayFeatScheCld();
        // Cloud stage: the first entry that is black-listed and matches the given cloud wins. It
        // sets the reminder key to the app number and takes the scheme number from that entry.
        for (Map.Entry<String, GrayFeatScheCld> entry : cloudId2GrayFeatScheCld.entrySet()) {
            GrayFeatScheCld grayFeatScheCld = entry.getValue();
            // 必须属于当前云，并且是灰度黑名单状态
            if (grayFeatScheCld.getBlack() && grayFeatScheCld.equalCloud(cloud)) {
                // 灰度云，且灰度黑名单
                filterKey = appNumber;
                grayFeatureSchNum = grayFeatScheCld.getGraySchemeNumber();
                logger.debug("LicenseGrayCache#getExpiringGrayEndDate grayFeatScheCld:filterKey={},grayFeatScheCld={}", filterKey, JSONObject.toJSONString(grayFeatScheCld));
                break;
            }
        }

        // 灰度到应用
        Map<String, GrayFeatScheApp> appNumber2GrayFeatScheApp = getGrayFeatScheApp();
        // The app stage has two roles. After a cloud match, any on-sale entry for this app cancels
        // the reminder, whether or not that entry is black-listed. Without a cloud match, a
        // black-listed entry for this app either cancels the reminder when it is on sale, or sets
        // the key and the scheme.
        for (Map.Entry<String, GrayFeatScheApp> entry : appNumber2GrayFeatScheApp.entrySet()) {
            GrayFeatScheApp grayFeatScheApp = entry.getValue();
            if (filterKey != null) {
                if (grayFeatScheApp.equalApp(appNumber) && grayFeatScheApp.getOnSale()) {
                    // 已匹配云灰度，但当前应用已上架，不提醒
                    logger.debug("LicenseGrayCache#getExpiringGrayEndDate grayFeatScheApp:filterKey={},grayFeatScheApp={}", filterKey, JSONObject.toJSONString(grayFeatScheApp));
                    return null;
                }
            } else {
                // 当前应用为灰度黑名单
                if (grayFeatScheApp.getBlack() && grayFeatScheApp.equalApp(appNumber)) {
                    if (grayFeatScheApp.getOnSale()) {
                        logger.debug("LicenseGrayCache#getExpiringGrayEndDate grayFeatScheApp:filterKey={},grayFeatScheApp={}", filterKey, JSONObject.toJSONString(grayFeatScheApp));
                        return null;
                    }
                    filterKey = appNumber;
                    grayFeatureSchNum = grayFeatScheApp.getGraySchemeNumber();
                    logger.debug("LicenseGrayCache#getExpiringGrayEndDate grayFeatScheApp:filterKey={},grayFeatScheApp={}", filterKey, JSONObject.toJSONString(grayFeatScheApp));
                    break;
                }
            }
        }

        // 灰度到对象
        if (filterKey == null) {
            // 缓存到key为对象number，value为GrayFeatScheObj实体
            Map<String, GrayFeatScheObj> objNumber2GrayFeatScheObj = getGrayFeatScheObj();
            GrayFeatScheObj grayFeatScheObj = objNumber2GrayFeatScheObj.get(bizObjNumber);
            if (grayFeatScheObj != null) {
                if (grayFeatScheObj.getBlack()) { // 是黑名单
                    // 表示功能权限产品模型对应的计费权限组
                    Set<Long> groupIds = getLicenseCtrlGroupIdsByAppEntity(appNumber, bizObjNumber);
                    // For an on-sale object, no billing groups or any group in effect returns null
                    // at once. If it has groups and none is in effect, filterKey stays null and
                    // the scheme number stays blank, so the scheme check below still returns null.
                    if (grayFeatScheObj.getOnSale()) {// 已上架, 不需要提醒
                        if (CollectionUtils.isEmpty(groupIds)) {
                            logger.debug("LicenseGrayCache#getExpiringGrayEndDate grayFeatScheObj:groupIds is empty,grayFeatScheObj={}", groupIds, JSONObject.toJSONString(grayFeatScheObj));
                            return null;
                        }
                        if (anyGroupEffective(groupIds)) {
                            logger.debug("LicenseGrayCache#getExpiringGrayEndDate grayFeatScheObj:groupIds={},grayFeatScheObj={}", groupIds, JSONObject.toJSONString(grayFeatScheObj));
                            return null;
                        }
                    } else {
                        logger.debug("LicenseGrayCache#getExpiringGrayEndDate grayFeatScheObj:groupIds={},grayFeatScheObj={}", groupIds, JSONObject.toJSONString(grayFeatScheObj));
                        // Only a black-listed object that is not on sale sets the key to the
                        // object number, and then the scheme number drives the expiry lookup.
                        filterKey = bizObjNumber;
                        grayFeatureSchNum = grayFeatScheObj.getGraySchemeNumber();
                    }
                }
            }
        }

        // A blank scheme number means no stage matched, so there is nothing to remind about.
        if (StringUtils.isBlank(grayFeatureSchNum)) {
            return null;
        }
        Date expireDate = getExpireDateByFeatureId(grayFeatureSchNum);
        if (null == expireDate) {
            return null;
        }
        logger.debug("LicenseGrayCache#getExpiringGrayEndDate:grayFeatureSchNum={},expireDate={},filterKey={}", grayFeatureSchNum, expireDate, filterKey);
        // The user id is appended so each user is tracked separately; for example, app number FI
        // and user 1001 give the key FI1001.
        filterKey = filterKey + userId;
        // The day difference picks the branch. An expiry three days ahead gives 3 and enters the
        // reminder branch. An expiry two days ago gives a negative value. An expiry ten days ahead
        // gives 10 and returns null.
        int day = LicenseUtil.differentDays(new Date(), expireDate);
        // 七天以内提醒
        if (day <= 7 && day >= 0) { // 七天以内
            // 判断当前编码或版本是否需要提醒
            BloomFilter numbersExpired = getNumbersExpired();
            if (null != numbersExpired && numbersExpired.contains(filterKey)) {
                return null;
            }
            // 加锁记录该编码；返回是否是首次提醒
            if (!addNumbersExpired(filterKey)) {
                return null;
            }
            return expireDate;
        } else if (day < 0) { // 已过期
            // An expired date is returned on every call, without recording the key, so the expiry
            // stays visible.
            return expireDate;
        }
        return null;
    }

    private static boolean isAppOnsale(GrayFeatScheApp grayFeatScheApp) {
        return grayFeatScheApp.getOnSale() || StringUtils.isNotBlank(LicenseServiceHelper.checkAppInLicenseCtrl(grayFeatScheApp.getAppId()));
    }

    /**
     * 计费权限组是否生效
     *
     * @return 有一个生效则表示生效
     */
    private static boolean anyGroupEffective(Set<Long> groupIds) {
        // A single timestamp is taken up front so all ranges are compared against the same
        // instant.
        Date now = new Date();
        List<String> groupStrIds = new ArrayList<>(groupIds.size());
        // Runtime info is looked up by string id, so the Long ids are converted before the call.
        groupIds.forEach(id -> groupStrIds.add(String.valueOf(id)));
        Map<String, LicGroupRuntime> groupStrId2LicGroupRuntime = LicGroupRuntimeUtil.getGroupRumtimeInfosById(groupStrIds);
        for (Map.Entry<String, LicGroupRuntime> entry : groupStrId2LicGroupRuntime.entrySet()) {
            LicGroupRuntime licGroupRuntime = entry.getValue();
            List<RangeDate> rangeDateList = licGroupRuntime.getRangeDateList();
            // A group with no date ranges counts as not in effect and is skipped, as is a range
            // missing either bound.
            if (CollectionUtils.isEmpty(rangeDateList)) {
                continue;
            }
            for (RangeDate rangeDate : rangeDateList) {
                Date beginDate = rangeDate.getBeginDate();
                Date endDate = rangeDate.getEndDate();
                if (beginDate == null || endDate == null) {
                    continue;
                }
                // Both bounds are strict, so a range that begins or ends exactly now does not
                // count. One open range in any group is enough to return true.
                if (beginDate.before(now) && endDate.after(now)) {
                    logger.debug("LicenseGrayCache.anyGroupEffective:licGroupRuntime={}", licGroupRuntime);
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 获取灰度许可对象功能权限控制
     */
    public static String getGrayLicenseFeatureCtrl(String bizObjNumber) {
        if (StringUtils.isBlank(bizObjNumber)) {
            return null;
        }
        String type = LicenseGrayCacheMrg.getGrayLicTypeCtrl();
        // The DATA_LOADED marker records that the whole type was loaded. After that, a missing
        // object key means the object has no scheme, not that the data is unloaded.
        String dataLoaded = LicenseGrayCacheMrg.getCache(type, "DATA_LOADED");
        // 缓存中未加载则重新加载
        if (StringUtils.isBlank(dataLoaded)) {
            try {
                try (DLock dlock = DLock.createReentrant("getGrayLicenseFeatureCtrl")) {
                    dlock.lock();
                    // 加锁后再检查一次
                    dataLoaded = LicenseGrayCacheMrg.getCache(type, "DATA_LOADED");
                    if (StringUtils.isBlank(dataLoaded)) {
                        // reloadGrayLicenseCtrlGroup rewrites both the shared cache and the
                        // control table from the gray configuration.
                        reloadGrayLicenseCtrlGroup();
                    }
                }
            } catch (Exception e) {
                // A load error is only logged, and the lookup below still runs against whatever
                // the cache holds.
                logger.error(LicenseGrayCache.class.getSimpleName() + ".getGrayLicenseFeatureCtrl error.", e);
            }
        }
        String featureSchemeNum = LicenseGrayCacheMrg.getCache(type, bizObjNumber);
        // An empty cached value is turned into null, so callers test only for null.
        if (StringUtils.isBlank(featureSchemeNum)) {
            return null;
        }
        return featureSchemeNum;
    }

    /**
     * 获取某个灰度功能方案对应的到期时间
     *
     * @param featureSchIdOrNum 灰度功能方案id或编码
     * @return 到期日
     */
    public static Date getExpireDateByFeatureId(String featureSchIdOrNum) {
        if (StringUtils.isBlank(featureSchIdOrNum)) {
            return null;
        }
        // Delegates to the shared feature-info cache, where the argument is the cache key; a
        // missing entry yields null instead of a date.
        GrayFeature hasLicGrayFeatureinfo = getHasLicGrayFeatureinfo(featureSchIdOrNum);
        if (null == hasLicGrayFeatureinfo) {
            logger.debug("LicenseGrayCacheMrg.getExpireDateByFeatureId:expDateStr is null");
            return null;
        }
        return hasLicGrayFeatureinfo.getEndDate();
    }

    /**
     * 获取某个灰度功能对应的生效时间
     *
     * @param featureSchemeId 灰度功能方案id
     * @return 生效日
     */
    public static Date getBeginDateByFeatureId(Long featureSchemeId) {
        if (featureSchemeId == null) {
            return null;
        }
        // The Long id is turned into the string form used as a key by the same feature-info
        // lookup.
        GrayFeature hasLicGrayFeatureinfo = getHasLicGrayFeatureinfo(String.valueOf(featureSchemeId));
        if (null == hasLicGrayFeatureinfo) {
            return null;
        }
        return hasLicGrayFeatureinfo.getBeginDate();
    }

    /**
     * 获取灰度功能信息
     *
     * @param featureIdAndNum 灰度功能方案id或编码
     * @return 灰度功能所有信息
     */
    public static GrayFeature getHasLicGrayFeatureinfo(String featureIdAndNum) {
        if (StringUtils.isEmpty(featureIdAndNum)) {
            return null;
        }
        String type = LicenseGrayCacheMrg.getTypeGrayFeatureInfo();
        String dataLoaded = LicenseGrayCacheMrg.getCache(type, "DATA_LOADED");
        // Starts as an empty string so any path that reads nothing falls through to the null
        // return below.
        String grayFeatureStr = "";
        if (StringUtils.isBlank(dataLoaded)) {
            try {
                try (DLock dlock = DLock.createReentrant("getHasLicGrayFeatureinfo")) {
                    dlock.lock();
                    // 加锁后再检查一次
                    dataLoaded = LicenseGrayCacheMrg.getCache(type, "DATA_LOADED");
                    if (StringUtils.isBlank(dataLoaded)) {
                        // The reload downloads and applies the gray license through
                        // UpdateGrayLicense before the entry is read back under the lock.
                        reloadHasLicGrayFeatureInfo();
                        grayFeatureStr = LicenseGrayCacheMrg.getCache(type, featureIdAndNum);
                    }
                }
            } catch (Exception e) {
                logger.error(LicenseGrayCache.class.getSimpleName() + ".getAllHasLicGrayFeatureinfo error.", e);
            }
        } else {
            grayFeatureStr = LicenseGrayCacheMrg.getCache(type, featureIdAndNum);
        }
        logger.debug("LicenseGrayCacheMrg.getHasLicGrayFeatureinfo : featureIdAndNum={},grayFeatureStr={}", featureIdAndNum, grayFeatureStr);
        if (!StringUtils.isEmpty(grayFeatureStr)) {
            // Entries are stored as JSON and deserialized into a GrayFeature on each call.
            return SerializationUtils.fromJsonString(grayFeatureStr, GrayFeature.class);
        }
        return null;
    }

    /**
     * 获取灰度许可通知记录
     */
    public static BloomFilter getGLicNoticeRecord() {
        // A new empty filter is returned when no shared record exists, when the record is from
        // another day, or when parsing fails.
        BloomFilter bloomFilter = new BloomFilter();
        String typeGrayLicNoticeRecord = LicenseGrayCacheMrg.getTypeGrayLicNoticeRecord();
        Map<String, String> filterAndDate = LicenseGrayCacheMrg.getCache(typeGrayLicNoticeRecord);
        if (CollectionUtils.isEmpty(filterAndDate)) {
            return bloomFilter;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = sdf.parse(filterAndDate.get("time"));
            // Same-day rule as getNumbersExpired; the stored date string is parsed with the same
            // yyyy-MM-dd pattern that addNumbersExpired writes.
            if (0 == LicenseUtil.differentDays(new Date(), date)) {
                return BloomFilter.deserializeFromString(filterAndDate.get("filter"));
            } else {
                // 记录不是当天的则清空
                LicenseGrayCacheMrg.clearCache(typeGrayLicNoticeRecord);
            }
        } catch (Exception e) {
            // A malformed date or filter string also clears the record, so the bad value is not
            // parsed again.
            LicenseGrayCacheMrg.clearCache(typeGrayLicNoticeRecord);
            logger.warn("date parse error.", e);
        }
        return bloomFilter;
    }

    /**
     * Builds a map seeded with the DATA_LOADED marker that the getters check to tell a loaded type
     * from an unloaded one; size is only the initial capacity.
     */
    public static Map<String, String> newGrayCacheMap(int size) {
        Map<String, String> map = new HashMap<>(size);
        map.put("DATA_LOADED", "DATA_LOADED");
        return map;
    }

    // 下载并更新灰度许可信息
    private static void reloadHasLicGrayFeatureInfo() {
        boolean isSuccess = true;
        try {
            UpdateGrayLicense updateGrayLicense = new UpdateGrayLicense();
            Map<String, String> updateResult = updateGrayLicense.downloadAndUpdateGrayLicense(null, true);
            // Success requires a non-empty result whose "success" value parses as true; a missing
            // key parses as false.
            if (CollectionUtils.isEmpty(updateResult) || !Boolean.parseBoolean(updateResult.get("success"))) {
                isSuccess = false;
            }
        } catch (Exception e) {
            isSuccess = false;
            logger.error(e);
        }
        // On failure, a map holding only the marker is stored so that callers are not sent back to
        // the download on every lookup.
        if (!isSuccess) {
            // 失败则缓存空数据，避免每次都重新加载
            Map<String, String> grayFeatures = newGrayCacheMap(16);
            LicenseCacheMrg.putCache(LicenseGrayCacheMrg.getTypeGrayFeatureInfo(), grayFeatures);
        }

    }

    /**
     * 从灰度配置加载灰度许可对象功能权限控制，并保存到数据库<br/>
     * 通过清空后重新添加的方式更新
     */
    private static void reloadGrayLicenseCtrlGroup() {
        Map<String, String> licenseGrayConfig = LicenseGrayConfigHelper.getLicenseGrayConfig();
        if (null == licenseGrayConfig) {
            logger.error("reloadGrayLicenseCtrlGroup : licenseGrayConfig is null.");
            // A null configuration is replaced by an empty map, so the marker is still cached and
            // later calls stop reloading.
            licenseGrayConfig = new HashMap<>(16);
        }
        // The marker is added to the same map so a single putCache writes the object-to-feature
        // entries and the loaded flag together.
        licenseGrayConfig.put("DATA_LOADED", "DATA_LOADED");
        // 删除灰度缓存，然后再重新添加
        String type = LicenseGrayCacheMrg.getGrayLicTypeCtrl();
        // Clearing first drops entries for objects that are no longer configured, instead of
        // leaving them next to the new ones.
        LicenseGrayCacheMrg.clearCache(type);
        LicenseGrayCacheMrg.putCache(type, licenseGrayConfig);

        // A new transaction keeps the truncate and the inserts apart from any caller transaction;
        // markRollback in the catch asks for it to be rolled back on failure.
        TXHandle txHandle = TX.requiresNew();
        try {
            // The marker is removed before the database step so it is not treated as an object
            // number when rows are built.
            licenseGrayConfig.remove("DATA_LOADED");

            // The table is emptied first and then refilled, so each reload yields exactly the
            // current configuration.
            String truncateTableSql = " truncate table " + GRAY_FEATURE_CONFIG + ";";
            DB.execute(DBRoute.basedata, truncateTableSql);

            // 重新获取所有灰度功能权限定义
            Map<String, GrayFeatureScheme> allFeatureNumberInfos = LicenseGrayFeatureUtil.getAllFeatureNumberInfos();
            // With no scheme definitions, the method returns after the truncate and leaves the
            // table empty; the finally block still closes the transaction.
            if (CollectionUtils.isEmpty(allFeatureNumberInfos)) {
                return;
            }

            List<Object[]> params = new ArrayList<>(16);
            // 获取所有定义的全局设置，然后入库
            for (Map.Entry<String, String> config : licenseGrayConfig.entrySet()) {
                String objectNum = config.getKey();
                String featureNum = config.getValue();
                GrayFeatureScheme grayFeatureScheme = allFeatureNumberInfos.get(featureNum);
                if (null == grayFeatureScheme) {
                    logger.warn("reloadGrayLicenseCtrlGroup : not find featureNum : " + featureNum);
                    continue;
                }
                Object[] param = new Object[3];
                // The parameter order matches the insert columns: a new id, the object number,
                // then the scheme id.
                param[0] = DB.genLongId(GRAY_FEATURE_CONFIG);
                param[1] = objectNum;
                param[2] = grayFeatureScheme.getId();
                params.add(param);
            }
            if (!CollectionUtils.isEmpty(params)) {
                String insertSql = " insert into " + GRAY_FEATURE_CONFIG + " (fid,fbizobjectid,fschemeid) values (?,?,?);";
                DB.executeBatch(DBRoute.basedata, insertSql, params);
            }
            // 清除业务数据缓存
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("lic_grayfeature");
            if (null != dataEntityType) {
                BusinessDataServiceHelper.removeCache(dataEntityType);
            }
        } catch (Exception e) {
            logger.error("保存灰度许可控制清单到数据库异常", e);
            txHandle.markRollback();
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }

    }


    /**
     * 是否有即将到期的灰度许可文件
     * 到期查找逻辑：
     * 查找导入的灰度许可中距离截止日是否小于等于7天，结果记录到本地缓存
     */
    private static boolean reloadGrayLicExpiringSoon() {
        // 只计算有截止日的记录
        boolean isExpiringSoon = (Boolean) DB.query(DBRoute.base,
                "select fenddate endDate from t_lic_grayfeature where fenddate is not null",
                rs -> {
                    // Returns at the first row within the limit. "7 or fewer days" includes end
                    // dates already passed: an end date ten days ago gives -10 and counts as
                    // expiring soon.
                    while (rs.next()) {
                        Date endDate = rs.getDate("endDate");
                        int days = LicenseUtil.differentDays(new Date(), endDate);
                        if (days <= 7) {
                            return true;
                        }
                    }
                    return false;
                });
        logger.debug("reloadGrayLicExpiringSoon:" + isExpiringSoon);
        // 结果缓存到本地
        LicenseGrayLocalCache.setGrayLicExpiringSoon(isExpiringSoon);
        return isExpiringSoon;
    }


    // 从db中查找是否已导入有效状态的灰度文件
    private static boolean reloadImportedGrayLic() {
        // rs.next() is true when at least one row with fstatus '10' exists, so the query never
        // needs to read a column.
        boolean isImported = (Boolean) DB.query(DBRoute.base,
                "select fid from t_lic_grayfeature where fstatus = '10' ",
                rs -> rs.next());
        logger.debug("reloadImportedGrayLic --result: " + isImported);
        LicenseGrayLocalCache.setImportedGrayLic(isImported);
        return isImported;

    }


    /**
     * 清除所有缓存数据
     */
    public static void clearAllCache() {
        // Clears the local imported and expiring-soon flags and the shared caches, then the scheme
        // maps through clearAllGrayFeatureInfo.
        LicenseGrayLocalCache.clearImportedGrayLicLocCache();
        LicenseGrayLocalCache.clearIsGrayLicExpiringSoonLocCache();
        LicenseGrayCacheMrg.clearAllCache();
        // 清除灰度方案缓存数据
        clearAllGrayFeatureInfo();
    }

    /**
     * 获取已有效的灰度功能方案
     * key：功能权限方案的number
     *
     * @return key - grayFeatureNumber, value - grayFeature
     */
    public static Map<String, GrayFeature> getGrayFeature() {
        Map<String, GrayFeature> number2GrayFeature = LicenseGrayLocalCache.getGrayFeature();
        if (number2GrayFeature == null) {
            // All four scheme getters use the lock name LicenseGrayCache.getGrayFeature, because
            // one reloadLicenseGrayFeature fills all four maps and a single reload serves them
            // all.
            try (DLock dl = DLock.createReentrant("LicenseGrayCache.getGrayFeature")) {
                dl.lock();
                // 可能已被其他人加载，再判断一次
                number2GrayFeature = LicenseGrayLocalCache.getGrayFeature();
                if (number2GrayFeature == null) {
                    reloadLicenseGrayFeature();
                    number2GrayFeature = LicenseGrayLocalCache.getGrayFeature();
                }
            }
        }

        // An empty immutable map stands in when the reload left nothing, so callers can iterate
        // without null checks.
        return number2GrayFeature != null ? number2GrayFeature : Collections.emptyMap();
    }


    /**
     * 获取已有效方案灰度云信息
     * value: GrayFeatScheCld对应的实体, key 为云id或编码拼接方案编码
     */
    public static Map<String, GrayFeatScheCld> getGrayFeatScheCld() {
        // Each cloud entry is stored twice, once under its cloud id and once under its cloud
        // number, both suffixed with the scheme number, so loops over the entries can meet the
        // same object twice.
        Map<String, GrayFeatScheCld> cloudId2Info = LicenseGrayLocalCache.getGrayFeatScheCld();
        if (cloudId2Info == null) {
            try (DLock dl = DLock.createReentrant("LicenseGrayCache.getGrayFeature")) {
                dl.lock();
                cloudId2Info = LicenseGrayLocalCache.getGrayFeatScheCld();
                if (cloudId2Info == null) {
                    reloadLicenseGrayFeature();
                    cloudId2Info = LicenseGrayLocalCache.getGrayFeatScheCld();
                }
            }
        }
        return cloudId2Info != null ? cloudId2Info : Collections.emptyMap();
    }


    /**
     * 获取有效的灰度方案&云应用信息
     * value: GrayFeatScheApp对应的实体
     * key：应用编码或id拼接方案编码
     */
    public static Map<String, GrayFeatScheApp> getGrayFeatScheApp() {
        // Each app entry is stored under both its app number and its app id, each suffixed with
        // the scheme number, so callers match with equalApp rather than by key.
        Map<String, GrayFeatScheApp> appNumber2GrayFeatScheApp = LicenseGrayLocalCache.getGrayFeatScheApp();
        if (appNumber2GrayFeatScheApp == null) {
            try (DLock dl = DLock.createReentrant("LicenseGrayCache.getGrayFeature")) {
                dl.lock();
                appNumber2GrayFeatScheApp = LicenseGrayLocalCache.getGrayFeatScheApp();
                if (appNumber2GrayFeatScheApp == null) {
                    reloadLicenseGrayFeature();
                    appNumber2GrayFeatScheApp = LicenseGrayLocalCache.getGrayFeatScheApp();
                }
            }
        }

        return appNumber2GrayFeatScheApp != null ? appNumber2GrayFeatScheApp : Collections.emptyMap();
    }


    /**
     * 获取有效的灰度方案&泛对象信息
     * value: GrayFeatScheObj对应的实体
     * key：对象编码
     */
    public static Map<String, GrayFeatScheObj> getGrayFeatScheObj() {
        // Keyed by object number alone, so when two schemes list the same object, the one loaded
        // later replaces the earlier.
        Map<String, GrayFeatScheObj> objNumber2GrayFeatScheObj = LicenseGrayLocalCache.getGrayFeatScheObj();
        if (objNumber2GrayFeatScheObj == null) {
            try (DLock dl = DLock.createReentrant("LicenseGrayCache.getGrayFeature")) {
                dl.lock();
                objNumber2GrayFeatScheObj = LicenseGrayLocalCache.getGrayFeatScheObj();
                if (objNumber2GrayFeatScheObj == null) {
                    reloadLicenseGrayFeature();
                    objNumber2GrayFeatScheObj = LicenseGrayLocalCache.getGrayFeatScheObj();
                }
            }
        }

        return objNumber2GrayFeatScheObj != null ? objNumber2GrayFeatScheObj : Collections.emptyMap();
    }


    /**
     * 获取已有效方案所有灰度云信息
     * cloudId->info
     * info:
     * valid->1/0
     * 只返回黑名单且未上架的灰度云
     */
    public static Map<String, Map<String, String>> getAllGrayCloudLabelInfo() {
        // A cached result is returned as is, even an empty one, so the map is only rebuilt after
        // the local label cache is removed.
        Map<String, Map<String, String>> res = LicenseGrayLocalCache.getAllGrayCloudLabelInfo();
        if (res != null) {
            return res;
        }
        // 获取所有灰度云信息
        Map<String, GrayFeatScheCld> cloud2GrayScheCld = getGrayFeatScheCld();
        res = new HashMap<>(cloud2GrayScheCld.size());
        if (CollectionUtils.isEmpty(cloud2GrayScheCld)) {
            // An empty result is cached as well, so later calls skip the rebuild.
            LicenseGrayLocalCache.putAllGrayCloudLabelInfo(res);
            return res;
        }
        Date now = new Date();
        // 获取灰度功能方案 key：功能权限方案number value：GrayFeature
        Map<String, GrayFeature> number2GrayFeature = LicenseGrayLocalCache.getGrayFeature();
        for (Map.Entry<String, GrayFeatScheCld> entry : cloud2GrayScheCld.entrySet()) {
            GrayFeatScheCld grayFeatScheCld = entry.getValue();
            // 只获取灰度黑名单
            if (!grayFeatScheCld.getBlack()) {
                continue;
            }
            String grayFeatureNumber = grayFeatScheCld.getGraySchemeNumber();
            GrayFeature grayFeature = number2GrayFeature.get(grayFeatureNumber);
            if (grayFeature == null) {
                continue;
            }
            Boolean onsale = grayFeature.getOnsale();
            // 灰度云没有上架的才进行缓存
            if (!onsale) {
                Map<String, String> cloudLabelInfo = new HashMap<>(2);
                // "valid" is 1 when LicenseUtil.validDate accepts now against the feature's begin
                // and end dates, and 0 otherwise.
                cloudLabelInfo.put("valid", isDateValid(grayFeature.getBeginDate(), grayFeature.getEndDate(), now));
                // The result is keyed by cloud id, so the two map entries for each cloud collapse
                // into one result entry.
                res.put(grayFeatScheCld.getCloudId(), cloudLabelInfo);
            }
        }
        LicenseGrayLocalCache.putAllGrayCloudLabelInfo(res);
        return res;
    }


    /**
     * 获取所有灰度应用信息
     * -> key: 应用编码
     * -> value-> info
     * -> key: valid -> 1/0
     */
    public static Map<String, Map<String, String>> getAllGrayAppLabelInfo() {
        Map<String, Map<String, String>> res = LicenseGrayLocalCache.getAllGrayAppLabelInfo();
        if (res != null) {
            return res;
        }
        Map<String, GrayFeatScheApp> appNumber2GrayFeatScheApp = getGrayFeatScheApp();
        res = new HashMap<>(appNumber2GrayFeatScheApp.size());
        if (CollectionUtils.isEmpty(appNumber2GrayFeatScheApp)) {
            LicenseGrayLocalCache.putAllGrayAppLabelInfo(res);
            return res;
        }
        // The flag records whether an on-sale app scheme still counts as gray; it is reset for
        // each such scheme.
        boolean label = true;
        Map<String, GrayFeature> number2GrayFeature = LicenseGrayLocalCache.getGrayFeature();
        Date now = new Date();
        for (Map.Entry<String, GrayFeatScheApp> entry : appNumber2GrayFeatScheApp.entrySet()) {
            GrayFeatScheApp grayFeatScheApp = entry.getValue();

            if (!grayFeatScheApp.getBlack()) {
                continue;
            }
            String grayFeatureNumber = grayFeatScheApp.getGraySchemeNumber();
            // 灰度功能权限编码获取灰度功能
            GrayFeature grayFeature = number2GrayFeature.get(grayFeatureNumber);
            if (grayFeature == null) {
                continue;
            }
            Boolean onsale = grayFeature.getOnsale();
            Map<String, String> appLabelInfo = new HashMap<>(2);
            // Validity is computed before the on-sale split because both paths may store this same
            // info map.
            appLabelInfo.put("valid", isDateValid(grayFeature.getBeginDate(), grayFeature.getEndDate(), now));
            // 灰度应用是否上架，没上架则添加
            if (!onsale) {
                res.put(grayFeatScheApp.getAppNum(), appLabelInfo);
                continue;
            }
            // 同方案同应用下已上架的对象，计费权限组未配置或已生效则不再标记
            label = true;
            Map<String, GrayFeatScheObj> objNumber2GrayFeatScheObj = getGrayFeatScheObj();
            for (GrayFeatScheObj grayFeatScheObj : objNumber2GrayFeatScheObj.values()) {
                if (!grayFeatureNumber.equals(grayFeatScheObj.getGraySchemeNumber())) {
                    continue;
                }
                // Objects with a blank app id, or whose app id differs from the app entry's,
                // belong elsewhere and are skipped.
                if (StringUtils.isBlank(grayFeatScheApp.getAppId())
                        || StringUtils.isBlank(grayFeatScheObj.getAppId())
                        || !grayFeatScheApp.getAppId().equals(grayFeatScheObj.getAppId())) {
                    continue;
                }
                if (grayFeatScheObj.getOnSale()) {
                    Set<Long> groupIds = getLicenseCtrlGroupIdsByAppEntity(grayFeatScheObj.getAppId(),
                            grayFeatScheObj.getEntityNum());
                    if (CollectionUtils.isEmpty(groupIds)) {
                        label = false;
                        break;
                    }
                    // Only the first id of the set is checked, in that set's iteration order.
                    Long groupID = groupIds.iterator().next();
                    if (checkGroupEffective(groupID)) {
                        label = false;
                        break;
                    }
                }
            }
            if (label) {
                // Labelled apps are keyed by app number, so the two entries per app in the source
                // map write the same key.
                res.put(grayFeatScheApp.getAppNum(), appLabelInfo);
            }
        }

        LicenseGrayLocalCache.putAllGrayAppLabelInfo(res);
        return res;
    }

    /**
     * 根据appId获取表单所属应用，并获取授权信息
     *
     * @param appId        应用id或编码
     * @param objectNumber 表单编码
     * @return 计费权限组id
     */
    private static Set<Long> getLicenseCtrlGroupIdsByAppEntity(String appId, String objectNumber) {
        if (StringUtils.isBlank(appId)) {
            return Collections.emptySet();
        }
        // AppMetadataCache resolves an id or a number to an AppInfo; an unknown app gives an empty
        // set.
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        if (appInfo == null) {
            return Collections.emptySet();
        }
        String appIdParam = appId;
        // Switches to the resolved id so the comparison with sourceBizAppId below compares ids and
        // not a number with an id.
        appId = appInfo.getId();
        LicenseGroupCtrl licenseGroupCtrl = LicenseCache.getLicenseGroupCtrl(appId, objectNumber);
        Set<Long> curVersionGroups = licenseGroupCtrl.getCurVersionGroups();
        // Finds the app that owns the form, which can differ from the app the gray entry names.
        String sourceBizAppId = BizAppServiceHelp.getAppIdByFormNum(objectNumber);
        logger.debug("LicenseGrayCache#getLicenseCtrlGroupIdsByAppEntity:appIdParam={},appId={},sourceBizAppId={},objectNumber={},curVersionGroups={}",
                appIdParam, appId, sourceBizAppId, objectNumber, curVersionGroups);
        // 表单所属应用即为当前应用
        if (appId.equals(sourceBizAppId)) {
            return curVersionGroups;
        }
        // When the owner differs, the method recurses with the owner's id. The recursion ends when
        // the ids match, or with an empty set when the owner id is blank or has no AppInfo.
        return getLicenseCtrlGroupIdsByAppEntity(sourceBizAppId, objectNumber);
    }


    /**
     * 获取已有效方案所有灰度对象信息
     * appNumber->objectNumber->info
     * valid->1/0
     * 返回该信息的情况：
     * 1.灰度对象为黑名单且未上架
     * 2.灰度对象已上架但对应计费权限组未生效
     */
    public static Map<String, Map<String, Map<String, String>>> getAllGrayObjectLabelInfo() {
        Map<String, Map<String, Map<String, String>>> appNumber2ObjectNumber2LabelInfo = LicenseGrayLocalCache.getAllGrayObjectLabelInfo();
        if (appNumber2ObjectNumber2LabelInfo != null) {
            return appNumber2ObjectNumber2LabelInfo;
        }
        Map<String, GrayFeatScheObj> objNumber2GrayFeatScheObj = getGrayFeatScheObj();
        appNumber2ObjectNumber2LabelInfo = new HashMap<>(objNumber2GrayFeatScheObj.size());
        if (CollectionUtils.isEmpty(objNumber2GrayFeatScheObj)) {
            LicenseGrayLocalCache.putAllGrayObjectLabelInfo(appNumber2ObjectNumber2LabelInfo);
            return appNumber2ObjectNumber2LabelInfo;
        }
        Date now = new Date();
        // 已上架的对象，若对应的计费权限组在授权中生效，则不认为被灰度了
        for (Map.Entry<String, GrayFeatScheObj> entry : objNumber2GrayFeatScheObj.entrySet()) {
            GrayFeatScheObj grayFeatScheObj = entry.getValue();
            if (!grayFeatScheObj.getBlack()) {
                continue;
            }
            String appNumber = grayFeatScheObj.getAppNum();
            String entityNumber = grayFeatScheObj.getEntityNum();
            // The app bucket is created before the on-sale checks, so an app whose objects are all
            // skipped still appears, with an empty inner map.
            Map<String, Map<String, String>> entityNumber2LabelInfo = appNumber2ObjectNumber2LabelInfo.computeIfAbsent(appNumber, k -> new HashMap<>(16));
            Map<String, String> info = new HashMap<>(2);
            info.put("valid", isDateValid(grayFeatScheObj.getBeginDate(), grayFeatScheObj.getEndDate(), now));
            // An on-sale object is labelled only when it has billing groups and the first one is
            // not in effect. With no groups, it is not labelled at all.
            if (grayFeatScheObj.getOnSale()) {
                Set<Long> groupIds = getLicenseCtrlGroupIdsByAppEntity(grayFeatScheObj.getAppId(), entityNumber);
                if (CollectionUtils.isEmpty(groupIds)) {
                    continue;
                }
                Long groupID = groupIds.iterator().next();
                if (!checkGroupEffective(groupID)) {
                    entityNumber2LabelInfo.put(entityNumber, info);
                }
            } else {
                // A black-listed object that is not on sale is always labelled.
                entityNumber2LabelInfo.put(entityNumber, info);
            }
        }

        LicenseGrayLocalCache.putAllGrayObjectLabelInfo(appNumber2ObjectNumber2LabelInfo);
        return appNumber2ObjectNumber2LabelInfo;
    }


    /**
     * 从数据库中重新获取灰度方案相关信息
     * 保存：
     * 1.所有云灰度方案的缓存，key：云（cloud_name 的id和number）拼接方案编码 values：GrayFeatScheCld对应的实体
     * 2.所有灰度泛应用方案的缓存，key：应用（app_name 的id和number）拼接方案编码 values：GrayFeatScheApp对应的实体
     * 3.所有灰度泛对象方案的缓存，key：对象编号（object_name 的number）values：GrayFeatScheObj对应的实体
     * 4.所有灰度有效功能权限方案缓存，key：功能权限方案的number value：GrayFeature 对应的实体
     */
    private static void reloadLicenseGrayFeature() {
        Map<String, GrayFeatScheCld> cloudId2GrayFeatScheCld = new HashMap<>(16);
        Map<String, GrayFeatScheApp> appNumber2GrayFeatScheApp = new HashMap<>(16);
        Map<String, GrayFeatScheObj> objNumber2GrayFeatScheObj = new HashMap<>(16);
        // key：功能权限方案的number
        // GrayFeature 对应的实体
        Map<String, GrayFeature> number2GrayFeature = new HashMap<>(16);
        // 只需要审核通过以及已停用的灰度功能
        QFilter filter = new QFilter("status", "in", Arrays.asList(GrayLicApplyStatusEnum.Success.toString(),
                GrayLicApplyStatusEnum.Suspend.toString()));
        // grayfeature.number,begindate,enddate - 功能权限方案编码，生效时间，失效时间
        DynamicObjectCollection grayFeatureDoc = QueryServiceHelper.query("lic_grayfeature", "grayfeature.number,begindate,enddate",
                new QFilter[]{filter});
        // With no qualifying features, the whole build is skipped and all four maps are stored
        // empty.
        if (grayFeatureDoc.size() > 0) {
            //number2GrayFeatureDyn 存放功能权限方案number对应的动态对象
            Map<String, DynamicObject> number2GrayFeatureDyn = new HashMap<>(grayFeatureDoc.size());
            for (DynamicObject grayFeatureDyn : grayFeatureDoc) {
                // Keyed by feature scheme number; a later row with the same number replaces an
                // earlier one.
                number2GrayFeatureDyn.put(grayFeatureDyn.getString("grayfeature.number"), grayFeatureDyn);
            }
            Date now = new Date();
            // 按有效的功能权限方案编号过滤
            QFilter numberIn = new QFilter("number", "in", number2GrayFeatureDyn.keySet());
            //查询所有有效的功能权限方案
            String select = "number,gray_cloud,cloud_name,isblack_cloud,product_cloud,gray_app,app_name,isblack_app,product_app,gray_object,object_name,app,isblack_obj,product_entity,onsale";
            DynamicObject[] schemeDoc = BusinessDataServiceHelper.load(GRAY_FEATURE_SCHE, select, new QFilter[]{numberIn});
            //遍历所有功能权限方案实体(grayFeatureSchemeDyn)
            for (DynamicObject grayFeatureSchemeDyn : schemeDoc) {
                String featureNumber = grayFeatureSchemeDyn.getString("number");
                DynamicObject grayFeatureDyn = number2GrayFeatureDyn.get(featureNumber);
                if (grayFeatureDyn != null) {
                    // Collected per scheme: it becomes true when any object entry of the scheme is
                    // on sale, and is passed to GrayFeature.build below.
                    Boolean onsale = Boolean.FALSE;
                    //如果灰度方案对应的灰度功能有效，gray_cloud
                    DynamicObjectCollection grayCloudDoc = grayFeatureSchemeDyn.getDynamicObjectCollection("gray_cloud");
                    for (DynamicObject cloudEntry : grayCloudDoc) {
                        String cloudId = cloudEntry.getString("cloud_name.id");
                        String cloudNumber = cloudEntry.getString("cloud_name.number");
                        GrayFeatScheCld grayFeatScheCld = GrayFeatScheCld.build(grayFeatureSchemeDyn, cloudEntry,
                                grayFeatureDyn);
                        // Each cloud entry is stored under both its id and its number so lookups
                        // by either form succeed.
                        cloudId2GrayFeatScheCld.put(String.format("%s_%s", cloudId, featureNumber), grayFeatScheCld);
                        cloudId2GrayFeatScheCld.put(String.format("%s_%s", cloudNumber, featureNumber), grayFeatScheCld);
                    }

                    //应用
                    DynamicObjectCollection grayAppDoc = grayFeatureSchemeDyn.getDynamicObjectCollection("gray_app");
                    for (DynamicObject appEntry : grayAppDoc) {
                        String appNumber = appEntry.getString("app_name.number");
                        String appId = appEntry.getString("app_name.id");
                        GrayFeatScheApp grayFeatScheApp = GrayFeatScheApp.build(grayFeatureSchemeDyn, appEntry,
                                grayFeatureDyn);
                        // Both keys carry the scheme number, so one app listed in several schemes
                        // keeps a separate entry for each.
                        appNumber2GrayFeatScheApp.put(String.format("%s_%s", appNumber, featureNumber), grayFeatScheApp);
                        appNumber2GrayFeatScheApp.put(String.format("%s_%s", appId, featureNumber), grayFeatScheApp);
                    }
                    //表单
                    DynamicObjectCollection formDoc = grayFeatureSchemeDyn.getDynamicObjectCollection("gray_object");
                    for (DynamicObject formEntry : formDoc) {
                        //表单所属应用
                        String appNumber = formEntry.getString("app.number");
                        // 对象编码
                        String objectNumber = formEntry.getString("object_name.number");
                        GrayFeatScheObj grayFeatScheObj = GrayFeatScheObj.build(grayFeatureSchemeDyn, formEntry,
                                grayFeatureDyn);
                        objNumber2GrayFeatScheObj.put(objectNumber, grayFeatScheObj);
                        // The app entry built above for the same scheme is looked up by the
                        // object's app number, so gray_app is read before gray_object.
                        if (formEntry.getBoolean("onsale")) {
                            // 若有灰度对象已上架，则将关联泛应用类型的灰度方案标志为已上架
                            GrayFeatScheApp grayFeatScheApp = appNumber2GrayFeatScheApp.get(
                                    String.format("%s_%s", appNumber, featureNumber));
                            grayFeatScheApp.setOnSale(true);
                            onsale = true;
                        }
                    }
                    // The feature is built only after the object loop, so its on-sale flag
                    // reflects every object entry of the scheme.
                    number2GrayFeature.put(featureNumber, GrayFeature.build(grayFeatureDyn, grayFeatureSchemeDyn, onsale));
                }
            }
        }
        logger.debug("LicenseGrayCache.reloadLicenseGrayFeature cloudId2GrayFeatScheCld={},appNumber2GrayFeatScheApp={},"
                        + "objNumber2GrayFeatScheObj={},number2GrayFeature={}", JSONObject.toJSONString(cloudId2GrayFeatScheCld),
                JSONObject.toJSONString(appNumber2GrayFeatScheApp), JSONObject.toJSONString(objNumber2GrayFeatScheObj),
                JSONObject.toJSONString(number2GrayFeature));
        // All four maps are stored together only after the full build.
        LicenseGrayLocalCache.putGrayFeatScheCld(cloudId2GrayFeatScheCld);
        LicenseGrayLocalCache.putGrayFeatScheApp(appNumber2GrayFeatScheApp);
        LicenseGrayLocalCache.putGrayFeatScheObj(objNumber2GrayFeatScheObj);
        LicenseGrayLocalCache.putGrayFeature(number2GrayFeature);

    }


    /**
     * Removes the four scheme maps so the next getter call finds them absent and takes the reload
     * path.
     */
    public static void clearAllGrayFeatureInfo() {
        LicenseGrayLocalCache.removeAllGrayCloudInfo();
        LicenseGrayLocalCache.removeAllGrayAppInfo();
        LicenseGrayLocalCache.removeAllGrayObjectInfo();
        LicenseGrayLocalCache.removeGrayFeature();
    }


    /**
     * 有效返回1无效返回0
     */
    private static String isDateValid(Date beginDate, Date endDate, Date targetDate) {
        // Returns strings because the results go into string-valued label maps under "valid".
        return LicenseUtil.validDate(beginDate, endDate, targetDate) ? "1" : "0";
    }


    /**
     * A group is in effect only when both dates are known, now lies strictly between them, and
     * LicenseServiceHelper.getTotalNumber is positive; for example, dates spanning today with a
     * total of 0 give false.
     */
    private static boolean checkGroupEffective(Long groupId) {
        Date beginDate = LicenseCache.getBeginDateByGroup(groupId);
        Date expireDate = LicenseCache.getExpireDateByGroup(groupId);
        if (beginDate == null || expireDate == null) {
            return false;
        }
        int totalNumber = LicenseServiceHelper.getTotalNumber(groupId);
        Date now = new Date();
        if (expireDate.after(now) && beginDate.before(now) && totalNumber > 0) {
            // 有效
            return true;
        }
        return false;
    }
}
