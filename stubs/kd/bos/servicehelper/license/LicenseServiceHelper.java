/*
 * Stand-in for the host platform's licence service helper (stubs/: not the real host). Answers
 * come from settings (host.*), the host database and the shared cache; it grants nothing itself.
 */
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

public class LicenseServiceHelper {

    /** Progress of the registered-user upload and licence update, by account. */
    private static final Map<String, SyncLicenseProgressInfo> PROGRESS = new ConcurrentHashMap<>();

    /** Writes an operation log row (t_log_operation) for the current user and org. */
    public static void addLog(String opName, String opDescription) {
        AppLogInfo info = new AppLogInfo();
        info.setOpName(opName);
        info.setOpDescription(opDescription);
        RequestContext ctx = RequestContext.get();
        if (ctx != null) {
            info.setUserID(ctx.getCurrUserId());
            info.setOrgID(ctx.getOrgId());
        }
        LogServiceHelper.addLog(info);
    }

    /** The host would refresh its per-user licence-group cache here; the stand-in keeps none. */
    public static void addUsers2LicGroupDif(Set<Long> userIds) {
    }

    /** The stand-in knows no licence control outside the module's tables. */
    public static String checkAppInLicenseCtrl(String appId) {
        return null;
    }

    /**
     * The mode the module stored in the shared cache (type LICENSE_MODE_TYPE_&lt;accountId&gt;,
     * field "ModeType"); otherwise the setting host.mode.type, default 2.
     */
    public static int getModeType() {
        RequestContext ctx = RequestContext.get();
        if (ctx != null) {
            Object modeType = CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache("LICENSE", new DistributeCacheHAPolicy(true, true))
                    .get("LICENSE_MODE_TYPE_" + ctx.getAccountId(), "ModeType");
            if (modeType != null && !((String) modeType).trim().isEmpty()) {
                return Integer.parseInt(((String) modeType).trim());
            }
        }
        return Integer.parseInt(System.getProperty("host.mode.type", "2"));
    }

    /** The installed product, with its "productversion". */
    public static Map<String, Object> getProductInfo() {
        Map<String, Object> info = new HashMap<>(1);
        info.put("productversion", getProductVersion());
        return info;
    }

    /** The installed products: one, with its "productversion". */
    public static List<Map<String, String>> getProductInfos() {
        Map<String, String> info = new HashMap<>(1);
        info.put("productversion", getProductVersion());
        return Collections.singletonList(info);
    }

    /** Setting host.product.version, default "7.0". */
    public static String getProductVersion() {
        return System.getProperty("host.product.version", "7.0");
    }

    /** Setting host.pubtenant.type, default "true". */
    public static String getPubTenantType() {
        return System.getProperty("host.pubtenant.type", "true");
    }

    /** The seats bought for the group: sum of t_lic_licensedetail.ftotalcount, 0 when none. */
    public static int getTotalNumber(Long groupId) {
        return DB.query(DBRoute.base, "select sum(ftotalcount) from t_lic_licensedetail where fgroupid = ?",
                new Object[] {groupId}, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /** The last progress record (all zero and false until the first update). */
    public static SyncLicenseProgressInfo getUploadRegUserProgress() {
        return PROGRESS.getOrDefault(RequestContext.get().getAccountId(), new SyncLicenseProgressInfo());
    }

    /** Replaces the progress record; getUploadRegUserProgress reads it back. */
    public static void updateUploadRegUserProgress(boolean uploading, int hasSyncNum, int syncTotal, boolean updateSuccess,
            boolean downloadSuccess, boolean downloading, boolean updating) {
        PROGRESS.put(RequestContext.get().getAccountId(), new SyncLicenseProgressInfo(uploading, hasSyncNum, syncTotal, updateSuccess, downloadSuccess, downloading, updating));
    }
}
