package kd.bos.license.service.cache;

import java.util.Map;

/**
 * Shared-cache types of the gray licence, kept in the store of LicenseCacheMrg (LicenseGrayCache
 * also writes one of them through LicenseCacheMrg). Every type carries the account id, checked
 * as LicenseCacheMrg checks it.
 */
public class LicenseGrayCacheMrg {

    private static final String GRAY_LIC_NOTICE_RECORD = "LICENSE_GRAY_NOTICE_RECORD_";

    private static final String GRAY_LIC_TYPE_CTRL = "LICENSE_GRAY_TYPE_CTRL_";

    private static final String GRAY_FEATURE_INFO = "LICENSE_GRAY_FEATURE_INFO_";

    /**
     * Expiry reminders already given today: "time" (yyyy-MM-dd) and "filter" (a BloomFilter).
     */
    public static String getTypeGrayLicNoticeRecord() {
        return GRAY_LIC_NOTICE_RECORD + LicenseCacheMrg.getAcctId();
    }

    /**
     * Business object number to gray feature scheme number, plus DATA_LOADED.
     */
    public static String getGrayLicTypeCtrl() {
        return GRAY_LIC_TYPE_CTRL + LicenseCacheMrg.getAcctId();
    }

    /**
     * Scheme id or number to GrayFeature JSON, plus DATA_LOADED.
     */
    public static String getTypeGrayFeatureInfo() {
        return GRAY_FEATURE_INFO + LicenseCacheMrg.getAcctId();
    }

    public static String getCache(String type, String key) {
        return LicenseCacheMrg.getCache(type, key);
    }

    public static Map<String, String> getCache(String type) {
        return LicenseCacheMrg.getCache(type);
    }

    public static void putCache(String type, Map<String, String> values) {
        LicenseCacheMrg.putCache(type, values);
    }

    public static void clearCache(String type) {
        LicenseCacheMrg.clearCache(type);
    }

    /**
     * Clears the three gray types of the current account.
     */
    public static void clearAllCache() {
        LicenseCacheMrg.clearCache(getTypeGrayLicNoticeRecord());
        LicenseCacheMrg.clearCache(getGrayLicTypeCtrl());
        LicenseCacheMrg.clearCache(getTypeGrayFeatureInfo());
    }
}
