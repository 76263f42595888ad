/*
 * Pulls the license file from the management center over a web API call, applies it, and refreshes
 * the license caches. The request is audit-logged and the license write lock is taken. Then a new
 * transaction and a reentrant distributed lock wrap the download, the optional decryption and the
 * hand-off of the parsed list to UpdateLicGroupUser. In high-availability mode, trial data is
 * rebuilt and the trial snapshot may be restored. After that the caches are cleared and reloaded
 * and the tenant type is cached. Failures roll back the transaction; the write lock is released in
 * every case once the transaction has been opened.
 */
package kd.bos.license;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.api.ApiResult;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.cache.LicenseLocaleCache;
import kd.bos.license.util.LicGroupRuntimeUtil;
import kd.bos.license.util.LicModuleRuntimeUtil;
import kd.bos.license.util.LicenseEnvironmentUtil;
import kd.bos.license.util.LicenseExpireUtil;
import kd.bos.license.util.LicenseLogUtil;
import kd.bos.license.util.LicenseMCApiUtil;
import kd.bos.license.util.LicenseUpdateUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;

public class UpdateLicenseApi implements IBillWebApiPlugin {
    private static final Log logger = LogFactory.getLog(UpdateLicenseApi.class);
    /**
     * Key removed from LicenseLocaleCache after an update, so the cached product info is rebuilt
     * from the new license.
     */
    private static final String LOCALE_CACHE_PRODUCT = "ProductInfo";
    @SuppressWarnings("rawtypes")
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Holds "isSuccess" and "msg" as strings. Exception paths still return ApiResult.success
        // with isSuccess "false", so callers must read this map rather than the ApiResult status.
        Map<String, String> result = new HashMap<>(2);
        String userId = RequestContext.get().getUserId();
        // A null or non-positive user id only logs the current stack trace; the update still
        // proceeds. A non-numeric id throws NumberFormatException here, before any lock is taken.
        if(null == userId || Long.parseLong(userId) <= 0) {
        	 StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
             StringBuilder stackTraceStr = new StringBuilder();
             for(int i=0; i<stackTrace.length; i++){
                 stackTraceStr.append(stackTrace[i].toString()).append("\r\n");
             }
             logger.error("Guestuser stackTrace--" + stackTraceStr);
        }
        LicenseServiceHelper.addLog(ResManager.loadKDString("更新许可", "UpdateLicenseApi_0", "bos-license-business", new Object[0]), String.format(ResManager.loadKDString("用户ID为%1$s的用户通过webapi触发许可更新。", "UpdateLicenseApi_1", "bos-license-business", new Object[0]), userId));
        // Read once and reused for the trial branch; the sync-log check at the end queries the
        // mode again.
        boolean isTest = LicenseUtil.isHighAvailabilityMode();
        LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
        boolean circuitBreaker = LicenseCache.isCircuitBreaker("ctrl");
        // requireWriteLock is always attempted first. The circuit breaker only decides whether a
        // failed attempt aborts the request; this return happens before the try, so nothing is
        // released.
        if (!LicenseCache.requireWriteLock() && !circuitBreaker) {
            logger.info("当前有管理员正在浏览试算结果，获取写锁失败");
            return ApiResult.fail(ResManager.loadKDString("当前有管理员正在浏览试算结果,请稍后再试。", "UpdateLicenseApi_5", "bos-license-business", new Object[0]));
        }
        // Independent transaction, committed on close unless markRollback was called in the catch.
        TXHandle txHandle = TX.requiresNew("UpdateLicenseApi");
        try{
            // Closed by try-with-resources before the catch block runs, so error handling happens
            // after the distributed lock is released.
            try(DLock dlock = DLock.createReentrant("UserLicenseGroups")){
                dlock.lock();
                List dataList;
                Map lic_Map = LicenseMCApiUtil.JsonToMap(LicenseMCApiUtil.getLicFileFromMc());
                // This return and the one at 101 pass through the finally block but skip the
                // sync-log write at the end of the method.
                if (lic_Map == null) {
                    return ApiResult.fail(ResManager.loadKDString("调用管理中心获取许可接口返回为空。", "UpdateLicenseApi_3", "bos-license-business", new Object[0]));
                }
                Object getLic_errorcode = lic_Map.get("errorcode");
                logger.info("UpdateLicenseApi.downloadLicUpdateLicUser:getLic_errorcode = "+getLic_errorcode);
                // Data is applied only when errorcode parses to 100. Any other code falls through
                // to the audit log and success flags without changing anything. A non-integer
                // errorcode throws and is handled by the catch.
                if (null != getLic_errorcode && Integer.parseInt(getLic_errorcode.toString()) == 100) {
                    Object dataJson = lic_Map.get("data");
                    String licenseData = String.valueOf(dataJson);
                    if (Encrypters.isEncrypted(licenseData)) {
                        licenseData = Encrypters.decode(licenseData);
                    }
                    // Parsed as a raw List; updateTenantType later re-parses its first element
                    // through toString.
                    dataList = JSONObject.parseObject(licenseData, List.class);
                    logger.info("LicenseData : " + LicenseUtil.removeAllRegUsers(licenseData));
                    UpdateLicGroupUser updateLicGroupUser = new UpdateLicGroupUser();
                    updateLicGroupUser.updateDataInfo(dataList, false, licenseSyncLog, isTest);
                    // Trial map and backup are built first. The snapshot marked fistrial='1' is
                    // restored only when the breaker is on or no update window is needed.
                    // Otherwise the method returns early with an empty result map, skipping the
                    // cache reload below.
                    if (isTest) {
                        LicenseCache.generateTrialRedisMap();
                        LicenseSnapshotEngine.backUpTrial();
                        if (circuitBreaker || (!LicenseUpdateUtil.isNeedShowUpdateWindows())){
                            // Only the first matching row is restored; with no row nothing is
                            // restored, and the callback's boolean is ignored.
                            DB.query(DBRoute.base, "select FDATA from T_LIC_Snapshot where fistrial = '1'", resultSet -> {
                                if (resultSet.next()) {
                                    String fData = resultSet.getString("FDATA");
                                    return LicenseSnapshotEngine.restoreSnap(fData, false);
                                }
                                return false;
                            });
                            //清理管控试算表
                            LicenseUpdateUtil.clearTrialTable();
                            LicenseCacheMrg.clearCache(LicenseCacheMrg.getTypeLicenseTrialRedisMap(), RequestContext.get().getAccountId());
                            LicenseExpireUtil.updateExpireNoticeStatus();
                        } else{
                            return ApiResult.success(result);
                        }
                    }
                    // Caches are cleared before the reload calls below, so those reloads rebuild
                    // from the newly applied license data.
                    LicenseCacheMrg.clearAllCache();
                    LicenseLocaleCache.remove(LOCALE_CACHE_PRODUCT);
                    LicenseCache.reloadCtrlGroup();
                    SynUserToCloudUtils.clearSyncResultCacheKey();
                    LicenseEnvironmentUtil.reloadRedisCache(null);
                    LicGroupRuntimeUtil.reloadRedisCache(null);
                    LicModuleRuntimeUtil.reloadRedisCache(null);
                    updateTenantType(dataList);
                    ProductSettingServiceHelper.clearAllCache();
                }
                LicenseServiceHelper.addLog(ResManager.loadKDString("更新许可", "UpdateLicenseApi_0", "bos-license-business", new Object[0]), String.format(ResManager.loadKDString("用户ID为%1$s的用户通过webapi触发许可更新。", "UpdateLicenseApi_1", "bos-license-business", new Object[0]), userId));
                licenseSyncLog.setSuccess(true);
                result.put("isSuccess", Boolean.TRUE.toString());
                result.put("msg", "");
            }
            catch(Exception e) {
                logger.error("调用管理中心获取许可接口异常", e);
                txHandle.markRollback();
                result.put("isSuccess", Boolean.FALSE.toString());
                result.put("msg", e.getMessage());
            }
        }
        finally{
            txHandle.close();
            LicenseCache.releaseWriteLock();
        }
        // Written after the transaction is closed, so a rollback does not discard the sync log.
        if(!LicenseUtil.isHighAvailabilityMode()) {
            LicenseLogUtil.addLicSyncLog(licenseSyncLog);
        }
        return ApiResult.success(result);
    }

    /**
     * Reads content.tenantType from the first list element; a blank value defaults to "private".
     * For example, tenantType "public" with tenant id T1 caches "true" under type "tenant_type_T1"
     * and key "tenant_type". Values other than public or private are only logged. Every exception,
     * including a missing "content" object, is caught and logged, so it never fails the license
     * update.
     */
    private void updateTenantType(List dataList) {
        try {
            if (dataList != null && !dataList.isEmpty()) {
                Object dataMapJson = dataList.get(0);
                JSONObject jsonObject = JSON.parseObject(dataMapJson.toString());
                JSONObject content = jsonObject.getJSONObject("content");
                String tenantType = content.getString("tenantType");
                if (StringUtils.isBlank(tenantType)) {
                    //未返回系统部署方式时默认为私有云
                    tenantType = "private";
                }
                String type = "tenant_type_" + RequestContext.get().getTenantId();
                String key = "tenant_type";
                if ("public".equals(tenantType)) {
                    LicenseCacheMrg.putCache(type, key, Boolean.TRUE.toString());
                } else if ("private".equals(tenantType)) {
                    LicenseCacheMrg.putCache(type, key, Boolean.FALSE.toString());
                }
                logger.info(String.format("许可文件中返回的系统部署方式为：%s", tenantType));
            } else {
                logger.debug("许可文件数据为空，解析系统部署方式失败。");
            }
        } catch (Exception e) {
            logger.error(String.format("从许可文件解析部署方式失败，数据为：%s", JSONObject.toJSONString(dataList)) + e.getMessage());
        }
    }

}
