/*
 * Downloads the tenant's license file from the tenant management center and rewrites the local
 * license, license-group and user-assignment data to match it. synUserToCloud decides whether to
 * run at all. executeDownloadAndUpdateLic wraps downloadAndUpdateLicUser, which holds a named
 * lock, asks the center to refresh the file, then fetches and decodes it and hands the entries to
 * updateDataInfo. updateDataInfo validates the entries and totals purchased seats per group. It
 * then takes either the count-only path or the per-user path to fail surplus or unpurchased
 * assignments, and finally saves license rows and prunes stale ones. Each step reports through the
 * shared upload progress record, the instance result map and the detail list of one
 * LicenseSyncLog; isTest switches the table and entity fields to trial copies and skips the cache
 * refresh.
 */
package kd.bos.license;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.run.Incc;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.cache.LicenseLocaleCache;
import kd.bos.license.util.BigCollHandleUtil;
import kd.bos.license.util.LicGroupRuntimeUtil;
import kd.bos.license.util.LicModuleRuntimeUtil;
import kd.bos.license.util.LicenseEnvironmentUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseLogUtil;
import kd.bos.license.util.LicenseMCApiUtil;
import kd.bos.license.util.LicenseUpdateUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserIndexUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;

/**
 * Instances carry per-run state: the result map and the table and entity names. init rewrites
 * those names to trial tables and nothing switches them back, so after a test run the same
 * instance keeps using the trial tables.
 */
public class UpdateLicGroupUser {

    // 读取超时
    private static final int READTIME = 500000;

    // 连接超时
    private static final int CONNECTIONTIME = 300000;

    // 分组
    private static final String PROP_GROUP = "group";

    // 手机号
    private static final String PROP_PHONE = "phone";

    // 邮箱
    private static final String PROP_EMAIL = "email";

    // 用户名
    private static final String PROP_NAME = "username";

    // 用户-手机号
    private static final String PROP_USER_PHONE = "user.phone";

    // 用户-邮箱
    private static final String PROP_USER_EMAIL = "user.email";

    // 同步状态
    private static final String PROP_SYNCSTATUS = "syncstatus";

    // 编码
    private static final String PROP_NUMBER = "number";

    // 用户实体
    private static final String ENTITY_USER = "bos_user";

    private static final String ENTITY_USERLICENSEDIF = "lic_usergroupdif";

    // 每页数量
    private static final int PAGE_SIZE = 100;

    // 同步成功
    private static final int SUCCESS_CODE = 100;

    // 用户分组实体
    private static final String ENTITY_USERLICGROUP = "lic_userlicensegroup";

    /**
     * UPDATE_LIC_FILE is always paired with detail log type "3", and DOWNLOAD_LIC_FILE below with
     * type "2", so the two labels separate the apply step from the refresh step in the sync log.
     */
    private String UPDATE_LIC_FILE = ResManager.loadKDString("更新许可文件", "UpdateLicGroupUser_0", "bos-license-business", new Object[0]);

    private String DOWNLOAD_LIC_FILE = ResManager.loadKDString("下载许可文件", "UpdateLicGroupUser_1", "bos-license-business", new Object[0]);

    private String UPLOAD_REG_USER = ResManager.loadKDString("上传注册用户", "UpdateLicGroupUser_2", "bos-license-business", new Object[0]);

    /**
     * Matches the literal "ProductInfo" key that is removed from LicenseLocaleCache after a
     * successful non-test update.
     */
    public static final String LOCALE_CACHE_PRODUCT = "ProductInfo";

    private String UPDATE_GROUP_STATUS = ResManager.loadKDString("更新许可分组状态", "UpdateLicGroupUser_28", "bos-license-business", new Object[0]);

    private String DONT_HAVE_INFO = ResManager.loadKDString("企业云平台内没有此用户的手机及邮箱信息。", "UpdateLicGroupUser_29", "bos-license-business", new Object[0]);

    private String CTRL_AMOUNT_LIC = ResManager.loadKDString("处理只控制数量许可用户信息", "UpdateLicGroupUser_30", "bos-license-business", new Object[0]);

    private String DONT_PURCHASE = ResManager.loadKDString("当前是新下载的许可中未购买的许可分组的分配数据。", "UpdateLicGroupUser_31", "bos-license-business", new Object[0]);

    private String UPDATE_BY_PHONE = ResManager.loadKDString("根据手机号处理用户许可分组状态,更新用户分组表信息,插入原本没有的数据", "UpdateLicGroupUser_32", "bos-license-business", new Object[0]);

    private String USEDTOBE_BUTNOTNOW = ResManager.loadKDString("此用户在解析的许可文件中没有该分组。", "UpdateLicGroupUser_33", "bos-license-business", new Object[0]);

    private String UPDATE_BY_EMAIL = ResManager.loadKDString("根据邮箱号处理用户许可分组状态,更新用户分组表信息,插入原本没有的数据", "UpdateLicGroupUser_34", "bos-license-business", new Object[0]);

    private String UPDATE_BY_DISENABLE = ResManager.loadKDString("禁用人员自动释放许可。", "UpdateLicGroupUser_38", "bos-license-business", new Object[0]);

    private static final String RESULT_KEY_SUCCESS = "success";

    private static Log logger = LogFactory.getLog(UpdateLicGroupUser.class);

    public static final String PARAM_TENANT_MGR_URL = "tenantmgrurl";

    public static final String SUBSYSTEM_APPLICATION = "application/SYS/BASE";

    public static final long ROOT_ORG_ID = 100000L;

    /**
     * GETLIC and UPDATELIC are the center endpoints named in the log lines written when the fetch
     * or the refresh call returns nothing.
     */
    public static final String GETLIC = "/kapi/app/mc/getlicensebytenantid";

    public static final String UPDATELIC = "/kapi/app/mc/updateLicensefromEASCloud";

    public static final String MCTEMPORARYLICENSE = "MCTEMPORARYLICENSE";

    /**
     * Shared outcome of a run, and the map synUserToCloud returns. "success" and "msg" start as a
     * failure and are overwritten along the way. "errorMsg" and "endNow" mark an aborted run, and
     * "updateLicComErrData" carries UpdateLicCom's assignment errors. LicenseUpdateService
     * receives the same map, so entries it adds reach the caller too.
     */
    private Map<String, Object> result = new HashMap<>();

    /**
     * This and the five names below are replaced with trial counterparts by init when isTest is
     * true; every query that concatenates these fields follows that switch.
     */
    private String userLicenseGroupEntity = "lic_userlicensegroup";

    private String userLicenseGroupTable = "t_lic_userlicensegroup";

    private String licenseEntity = "lic_license";

    private String licenseTable = "t_lic_license";

    private String licenseDetailTable = "t_lic_licensedetail";

    private String licenseGroupAppsTable = "T_LIC_LICENSEGROUPAPPS";

    /**
     * Written into the comment field of the standard development configs that
     * disposeStandardDevConfig disables. REDUCE_COUNT is used when the group still has seats,
     * REDUCE_MODULE when it has none.
     */
    private String REDUCE_COUNT = "reduce_count";

    private String REDUCE_MODULE = "reduce_module";

    /**
     * One static pool of five threads shared by every instance. updateDataInfo submits the bulk
     * user-status update to it together with the caller's RequestContext and never waits for the
     * result.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("SUBMIT_REGUISTERED_USER", 5);

    private boolean isTemporaryLic = false;

    //系统用户id
    private Long[] blackArr = {1L, 2L, 3L, 10L};

    /**
     * Passes the high-availability flag as isTest, so in that mode the run takes the trial-table
     * path and no sync log is stored.
     */
    public Map<String, Object> synUserToCloud() {
        return synUserToCloud(LicenseUtil.isHighAvailabilityMode());
    }

    /**
     * Stores the current time plus three months, as epoch milliseconds, under "temtime" in the
     * cache region keyed by the control-amount type.
     */
    private void putLicExpireTimeCache() {
        Date create = TimeServiceHelper.now();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(create);
        // Field 2 is Calendar.MONTH, so the stored value lies three calendar months ahead, with
        // the day of month kept where the target month allows it.
        calendar.add(2, 3);
        String isCtrlAmount = LicenseCacheMrg.getType4IsCtrlAmount();
        String updateTime = String.valueOf(calendar.getTime().getTime());
        LicenseCacheMrg.putCache(isCtrlAmount, "temtime", updateTime);
        logger.info("Update temtime :" + updateTime);
    }

    /**
     * Starts from a failure result so every early exit reports failure unless a later step
     * overwrites it. Public tenants and high-availability mode always run the download. Other
     * tenants download only when uploads are disabled or the license controls amounts only;
     * otherwise the progress record is just reset. The sync log is stored on each branch unless
     * isTest is true.
     */
    public Map<String, Object> synUserToCloud(boolean isTest) {
        boolean ishighAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
        LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
        licenseSyncLog.setPkId(DB.genGlobalLongId());
        boolean isCtrlAmount = LicenseCache.isCtrlAmount();
        // True only when the JVM property license.upload is exactly "false"; an absent property or
        // any other value leaves it false.
        boolean privateCloudNoUpload = "false".equals(System.getProperty("license.upload"));
        this.result.put("success", Boolean.valueOf(false));
        this.result.put("msg", ResManager.loadKDString("更新失败", "UpdateLicGroupUser_3", "bos-license-business", new Object[0]));
        // getPubTenantType returns text, and Boolean.parseBoolean treats only "true" (any case) as
        // a public tenant.
        if (Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType()) || ishighAvailabilityMode) {
            Map<String, Object> map = executeDownloadAndUpdateLic(licenseSyncLog, isTest);
            licenseSyncLog.setSuccess((Boolean) this.result.get("success"));
            if (!isTest)
                LicenseLogUtil.addLicSyncLog(licenseSyncLog);
            return map;
        }
        if (privateCloudNoUpload || isCtrlAmount) {
            Map<String, Object> map = executeDownloadAndUpdateLic(licenseSyncLog, isTest);
            licenseSyncLog.setSuccess((Boolean) this.result.get("success"));
            if (!isTest)
                LicenseLogUtil.addLicSyncLog(licenseSyncLog);
            return map;
        }
        // Neither condition held: the progress record is rewritten with its counts and success
        // flags kept and its other three booleans false, and the preset failure result is returned
        // without contacting the center.
        SyncLicenseProgressInfo info = LicenseServiceHelper.getUploadRegUserProgress();
        LicenseServiceHelper.updateUploadRegUserProgress(false, info.getHasSyncNum(), info.getSyncTotal(), info.isUpdateSuccess(), info.isDownloadSuccess(), false, false);
        licenseSyncLog.setSuccess((Boolean) this.result.get("success"));
        if (!isTest)
            LicenseLogUtil.addLicSyncLog(licenseSyncLog);
        return this.result;
    }

    /**
     * Only refreshes the "temtime" cache entry through putLicExpireTimeCache; no user data is read
     * or sent here.
     */
    public void tryAsynchronousUploadRegisterUsers() {
        putLicExpireTimeCache();
    }

    /**
     * Turns the outcome of downloadAndUpdateLicUser into the result map. A false return keeps
     * whatever failure that method recorded. An exception becomes a message naming the
     * mc.server.url property. A true return sets success and drops "msg".
     */
    private Map<String, Object> executeDownloadAndUpdateLic(LicenseSyncLog licenseSyncLog, boolean isTest) {
        try {
            if (!downloadAndUpdateLicUser(true, licenseSyncLog, isTest))
                return this.result;
        } catch (Exception e) {
            // Clears the transient progress flags before building the message, so the progress
            // view stops showing a running sync.
            SyncLicenseProgressInfo info = LicenseServiceHelper.getUploadRegUserProgress();
            LicenseServiceHelper.updateUploadRegUserProgress(false, info.getHasSyncNum(), info.getSyncTotal(), info.isUpdateSuccess(), info.isDownloadSuccess(), false, false);
            logger.error("UpdateLicGroupUser : synUserToCloud.e : " + e.getMessage(), e);
            String msgInfo = String.format(ResManager.loadKDString("租户管理中心(url:%1$s)异常，请联系管理员", "UpdateLicGroupUser_13", "bos-license-business", new Object[0]), new Object[]{System.getProperty("mc.server.url")});
            LicenseServiceUtil.setUploadRegUserMsg("msgInfo:" + e.getMessage(), "msgInfo:" + e.getMessage());
            LicenseServiceHelper.addLog(this.UPDATE_LIC_FILE, msgInfo);
            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
            licenseSyncDetailLog.setLogType("3");
            licenseSyncDetailLog.setOperation(this.UPDATE_LIC_FILE);
            licenseSyncDetailLog.setDescription(msgInfo);
            licenseSyncDetailLog.setSuccess(false);
            List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
            logs.add(licenseSyncDetailLog);
            licenseSyncLog.setSuccess(Boolean.valueOf(false));
            // Stored immediately, even when isTest is true, because this path does not go back
            // through synUserToCloud's own storing of the log.
            LicenseLogUtil.addLicSyncLog(licenseSyncLog);
            this.result.put("msg", msgInfo);
            return this.result;
        }
        // Success path: "msg" is removed, so callers see only the success flag, and the
        // update-success flag is set in the progress record while the download flag and counts
        // carry over.
        this.result.put("success", Boolean.valueOf(true));
        this.result.remove("msg");
        SyncLicenseProgressInfo info = LicenseServiceHelper.getUploadRegUserProgress();
        LicenseServiceHelper.updateUploadRegUserProgress(false, info.getHasSyncNum(), info.getSyncTotal(), true, info.isDownloadSuccess(), false, false);
        return this.result;
    }

    // 更新许可文件
    public boolean downloadAndUpdateLicUser(boolean isManual, LicenseSyncLog licenseSyncLog) throws Exception {
        return downloadAndUpdateLicUser(isManual, licenseSyncLog, LicenseUtil.isHighAvailabilityMode());
    }

    // 更新许可文件
    public boolean downloadAndUpdateLicUser(boolean isManual, LicenseSyncLog licenseSyncLog, boolean isTest) throws Exception {
        // The reentrant DLock named "UserLicenseGroups" serializes every update that takes the
        // same name for the whole refresh, fetch and apply sequence. Try-with-resources closes it
        // on every return and exception.
        try (DLock dlock = DLock.createReentrant("UserLicenseGroups")) {
            dlock.lock();
            // notifyMcUpdateLicFile returns false only when the center's reply could not be turned
            // into a map. An error code in the reply still returns true, so the file is fetched
            // anyway. If it throws, the catch below handles it.
            if (!notifyMcUpdateLicFile(isManual, licenseSyncLog)) {
                SyncLicenseProgressInfo syncLicenseProgressInfo = LicenseServiceHelper.getUploadRegUserProgress();
                LicenseServiceHelper.updateUploadRegUserProgress(false, syncLicenseProgressInfo.getHasSyncNum(), syncLicenseProgressInfo.getSyncTotal(), false, false, false, false);
                return false;
            }
            SyncLicenseProgressInfo info = LicenseServiceHelper.getUploadRegUserProgress();
            // Download is recorded as successful before the fetch. Each failure branch below
            // rewrites the record with updateSuccess false, and the null and error branches also
            // restore the download flag they read back.
            LicenseServiceHelper.updateUploadRegUserProgress(false, info.getHasSyncNum(), info.getSyncTotal(), false, true, true, false);
            String licFile = LicenseMCApiUtil.getLicFileFromMc();
            Map<?, ?> parseObject = LicenseMCApiUtil.JsonToMap(licFile);
            // A null map means the fetch returned nothing parseable. The message names the
            // mc.server.url system property, and a detail log is added only for manual runs.
            if (parseObject == null) {
                String url = System.getProperty("mc.server.url");
                logger.info("调用获取管理中心许可接口 /kapi/app/mc/getlicensebytenantid 返回为空！");
                SyncLicenseProgressInfo progress = LicenseServiceHelper.getUploadRegUserProgress();
                LicenseServiceHelper.updateUploadRegUserProgress(false, progress.getHasSyncNum(), progress.getSyncTotal(), false, progress.isDownloadSuccess(), false, false);
                LicenseServiceUtil.setUploadRegUserMsg(null, String.format(ResManager.loadKDString("无法访问：%1$s", "UpdateLicGroupUser_16", "bos-license-business", new Object[0]), new Object[]{url}));
                if (isManual) {
                    String opDescription = String.format(ResManager.loadKDString("无法访问：%s，请检查MC地址是否正确", "UpdateLicGroupUser_17", "bos-license-business", new Object[0]), new Object[]{url});
                    LicenseServiceHelper.addLog(this.UPDATE_LIC_FILE, opDescription);
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setLogType("3");
                    licenseSyncDetailLog.setOperation(this.UPDATE_LIC_FILE);
                    licenseSyncDetailLog.setDescription(opDescription);
                    licenseSyncDetailLog.setSuccess(false);
                    List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
                    logs.add(licenseSyncDetailLog);
                }
                return false;
            }
            Object errorCode = parseObject.get("errorcode");
            Object description = parseObject.get("description");
            logger.info("downloadLicUpdateLicUser : getLic_errorcode = " + errorCode);
            // Accepted only when errorcode is present and numerically equals SUCCESS_CODE (100). A
            // non-numeric errorcode makes parseInt throw, which lands in the catch below.
            if (errorCode != null && Integer.parseInt(errorCode.toString()) == SUCCESS_CODE) {
                Object dataJson = parseObject.get("data");
                String licenseData = String.valueOf(dataJson);
                // The data value may arrive encrypted. After decoding it must be a JSON array
                // whose elements are license entries, each with a "content" object.
                if (Encrypters.isEncrypted(licenseData))
                    licenseData = Encrypters.decode(licenseData);
                List<?> dataList = JSONObject.parseObject(licenseData, List.class);
                // The logged copy passes through LicenseUtil.removeAllRegUsers; dataList itself
                // was parsed from the unmodified text.
                logger.info("LicenseData : " + LicenseUtil.removeAllRegUsers(licenseData));
                // When the LicenseCache write lock cannot be taken (the log text attributes this
                // to an administrator viewing trial results), the run stops with "endNow" set in
                // the result and a type "3" failure detail.
                if (!LicenseCache.requireWriteLock()) {
                    logger.info("当前有管理员正在浏览试算结果，获取写锁失败");
                    String opDescription = ResManager.loadKDString("当前有管理员正在浏览试算结果,请稍后再试。", "UpdateLicGroupUser_39", "bos-license-business", new Object[0]);
                    LicenseServiceHelper.addLog(this.UPDATE_LIC_FILE, opDescription);
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setLogType("3");
                    licenseSyncDetailLog.setOperation(this.UPDATE_LIC_FILE);
                    licenseSyncDetailLog.setDescription(opDescription);
                    licenseSyncDetailLog.setSuccess(false);
                    List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
                    logs.add(licenseSyncDetailLog);
                    this.result.put("errorMsg", opDescription);
                    this.result.put("endNow", Boolean.valueOf(true));
                    return false;
                }
                // All database changes happen inside updateDataInfo. The cache refresh after it
                // runs only if it returns normally, so a failed update leaves the previous caches
                // in place.
                updateDataInfo(dataList, isManual, licenseSyncLog, isTest);
                // Test runs write only trial tables, so the live caches are left alone. Otherwise
                // the license caches, the product locale entry, the sync-result key, the Redis
                // copies of environment, group and module runtime data, the control-group cache
                // and the product settings are all reloaded.
                if (!isTest) {
					LicenseCacheMrg.clearAllCache();
					LicenseLocaleCache.remove("ProductInfo");
					SynUserToCloudUtils.clearSyncResultCacheKey();
					LicenseEnvironmentUtil.reloadRedisCache(null);
					LicGroupRuntimeUtil.reloadRedisCache(null);
					LicModuleRuntimeUtil.reloadRedisCache(null);
					LicenseCache.reloadCtrlGroup();
					ProductSettingServiceHelper.clearAllCache();
				}
                // Runs for test runs as well, so the tenant-type cache follows the downloaded file
                // in both modes.
                updateTenantType(dataList);
                if (isManual) {
                    String opDescription = ResManager.loadKDString("更新金蝶云许可文件成功。", "UpdateLicGroupUser_19", "bos-license-business", new Object[0]);
                    LicenseServiceHelper.addLog(this.UPDATE_LIC_FILE, opDescription);
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setLogType("3");
                    licenseSyncDetailLog.setOperation(this.UPDATE_LIC_FILE);
                    licenseSyncDetailLog.setDescription(opDescription);
                    licenseSyncDetailLog.setSuccess(true);
                    List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
                    logs.add(licenseSyncDetailLog);
                    licenseSyncLog.setSuccess(true);
                }
                return true;
            }
            // Error-code branch: the center's description becomes the result "msg", and the
            // progress record's update flag is cleared.
            SyncLicenseProgressInfo progress = LicenseServiceHelper.getUploadRegUserProgress();
            LicenseServiceHelper.updateUploadRegUserProgress(false, progress.getHasSyncNum(), progress.getSyncTotal(), false, progress.isDownloadSuccess(), false, false);
            this.result.put("success", Boolean.valueOf(false));
            this.result.put("msg", description);
            // A missing errorcode is reported the same way as an unreachable center, naming the
            // mc.server.url property, rather than as an error returned by the center.
            if (errorCode == null) {
                String url = System.getProperty("mc.server.url");
                LicenseServiceUtil.setUploadRegUserMsg(null, String.format(ResManager.loadKDString("无法访问：%1$s", "UpdateLicGroupUser_16", "bos-license-business", new Object[0]), new Object[]{url}));
                if (isManual) {
                    String opDescription = String.format(ResManager.loadKDString("无法访问：%s，请检查MC地址是否正确", "UpdateLicGroupUser_17", "bos-license-business", new Object[0]), new Object[]{url});
                    LicenseServiceHelper.addLog(this.UPDATE_LIC_FILE, opDescription);
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setLogType("3");
                    licenseSyncDetailLog.setOperation(this.UPDATE_LIC_FILE);
                    licenseSyncDetailLog.setDescription(opDescription);
                    licenseSyncDetailLog.setSuccess(false);
                    List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
                    logs.add(licenseSyncDetailLog);
                }
            } else if (isManual) {
                String opDescription = String.format(ResManager.loadKDString("%1$s：更新金蝶云许可文件失败。具体原因：%2$s", "UpdateLicGroupUser_54", "bos-license-business", new Object[0]), new Object[] { errorCode, description });
                LicenseServiceHelper.addLog(this.UPDATE_LIC_FILE, opDescription);
                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("3");
                licenseSyncDetailLog.setOperation(this.UPDATE_LIC_FILE);
                licenseSyncDetailLog.setDescription(opDescription);
                licenseSyncDetailLog.setReason(ResManager
                        .loadKDString("更新金蝶云许可文件失败。", "UpdateLicGroupUser_44", "bos-license-business", new Object[0]));
                licenseSyncDetailLog.setSuccess(false);
                List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
                logs.add(licenseSyncDetailLog);
            }
            return false;
        } catch (Exception e) {
            logger.error("更新许可异常", e);
            SyncLicenseProgressInfo progress = LicenseServiceHelper.getUploadRegUserProgress();
            LicenseServiceHelper.updateUploadRegUserProgress(false, progress.getHasSyncNum(), progress.getSyncTotal(), false, progress.isDownloadSuccess(), false, false);
            this.result.put("success", Boolean.valueOf(false));
            this.result.put("errorMsg", e.getMessage());
            String opDescription = String.format(ResManager.loadKDString("更新金蝶云许可文件失败。具体原因：%1$s", "UpdateLicGroupUser_20", "bos-license-business", new Object[0]), new Object[] { e.getMessage() });
            // Capped at 255 characters before it reaches the operation log and the detail log; a
            // longer exception message is simply cut at that length.
            opDescription = (StringUtils.length(opDescription) > 255) ? opDescription.substring(0, 255) : opDescription;
            LicenseServiceHelper.addLog(this.UPDATE_LIC_FILE, opDescription);
            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
            licenseSyncDetailLog.setLogType("3");
            licenseSyncDetailLog.setOperation(this.UPDATE_LIC_FILE);
            licenseSyncDetailLog.setDescription(opDescription);
            licenseSyncDetailLog.setReason(
                    ResManager.loadKDString("更新金蝶云许可文件失败。", "UpdateLicGroupUser_44", "bos-license-business", new Object[0]));
            licenseSyncDetailLog.setSuccess(false);
            List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
            logs.add(licenseSyncDetailLog);
            return false;
        } finally {
            // Releases the LicenseCache write lock whatever path the try took, including the early
            // returns.
            LicenseCache.releaseWriteLock();
        }
    }

    /**
     * Takes the tenant type from the first entry whose content has a non-blank tenantType, then
     * stops. "public" stores "true", "private" stores "false", and any other value stores nothing
     * but still ends the scan. Failures, such as an entry without content, are logged with the
     * whole list and not rethrown.
     */
    private void updateTenantType(List<?> dataList) {
        try {
            for (Object dataMapJson : dataList) {
                JSONObject jsonObject = JSON.parseObject(dataMapJson.toString());
                JSONObject content = jsonObject.getJSONObject("content");
                String tenantType = content.getString("tenantType");
                if (StringUtils.isBlank(tenantType))
                    continue;
                // The cache type includes the current tenant id, so each tenant keeps its own
                // "tenant_type" value.
                String type = "tenant_type_" + RequestContext.get().getTenantId();
                String cachekey = "tenant_type";
                if ("public".equals(tenantType)) {
                    LicenseCacheMrg.putCache(type, cachekey, Boolean.TRUE.toString());
                } else if ("private".equals(tenantType)) {
                    LicenseCacheMrg.putCache(type, cachekey, Boolean.FALSE.toString());
                }
                logger.info(String.format("许可文件中返回的系统部署方式为：%s", new Object[] { tenantType }));
                return;
            }
        } catch (Exception e) {
            logger.error(String.format("从许可文件解析部署方式失败，数据为：%s", new Object[] { JSONObject.toJSONString(dataList) }) + e.getMessage());
        }
    }

    /**
     * Asks the center to refresh the tenant's license file and records the outcome in the progress
     * record and, for manual runs, in type "2" detail logs. A failed call stores the sync log and
     * throws a KDBizException carrying the raw reply text, which is null when the call itself
     * threw. The method returns false only for an empty reply; an error code still returns true
     * after the result map is set to failure with the description.
     */
    private boolean notifyMcUpdateLicFile(boolean isManual, LicenseSyncLog licenseSyncLog) throws Exception {
        Map<?, ?> parseObject = null;
        String postjson = null;
        try {
            postjson = LicenseMCApiUtil.notifyMcUpdateLicFile();
            parseObject = LicenseMCApiUtil.JsonToMap(postjson);
        } catch (Exception e) {
            logger.error("通知租户管理中心更新许可异常:" + e.getMessage());
            String opDescription = String.format(ResManager.loadKDString("通知租户管理中心更新许可异常：%1$s", "UpdateLicGroupUser_49",
                    "bos-license-business", new Object[0]), new Object[] { postjson });
            LicenseServiceHelper.addLog(this.UPDATE_LIC_FILE, opDescription);
            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
            licenseSyncDetailLog.setLogType("3");
            licenseSyncDetailLog.setOperation(this.UPDATE_LIC_FILE);
            licenseSyncDetailLog.setDescription(opDescription);
            licenseSyncDetailLog.setSuccess(false);
            List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
            logs.add(licenseSyncDetailLog);
            licenseSyncLog.setSuccess(Boolean.valueOf(false));
            LicenseLogUtil.addLicSyncLog(licenseSyncLog);
            throw new KDBizException(postjson);
        }
        SyncLicenseProgressInfo info = LicenseServiceHelper.getUploadRegUserProgress();
        // Empty reply: the download flag is cleared, and the unreachable message goes in the first
        // argument of setUploadRegUserMsg, whereas the fetch failures in downloadAndUpdateLicUser
        // use the second.
        if (parseObject == null) {
            String url = System.getProperty("mc.server.url");
            logger.info("调用管理中心更新许可接口 /kapi/app/mc/updateLicensefromEASCloud 返回为空！");
            LicenseServiceHelper.updateUploadRegUserProgress(false, info.getHasSyncNum(), info.getSyncTotal(), false, false, true, false);
            LicenseServiceUtil.setUploadRegUserMsg(String.format(ResManager.loadKDString("无法访问：%1$s", "UpdateLicGroupUser_16", "bos-license-business", new Object[0]), new Object[]{url}), null);
            if (!isManual)
                return false;
            String opDescription = String.format(ResManager.loadKDString("无法访问：%s，请检查MC地址是否正确", "UpdateLicGroupUser_17", "bos-license-business", new Object[0]), new Object[]{url});
            LicenseServiceHelper.addLog(this.DOWNLOAD_LIC_FILE, opDescription);
            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
            licenseSyncDetailLog.setLogType("2");
            licenseSyncDetailLog.setOperation(this.DOWNLOAD_LIC_FILE);
            licenseSyncDetailLog.setDescription(opDescription);
            licenseSyncDetailLog.setSuccess(false);
            List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
            logs.add(licenseSyncDetailLog);
            return false;
        }
        Object errorCode = parseObject.get("errorcode");
        Object description = parseObject.get("description");
        // Only an errorcode equal to SUCCESS_CODE sets the download flag; a non-numeric code
        // throws out of this method from parseInt.
        if (errorCode != null && Integer.parseInt(errorCode.toString()) == SUCCESS_CODE) {
            LicenseServiceHelper.updateUploadRegUserProgress(false, info.getHasSyncNum(), info.getSyncTotal(), false, true, true, false);
            if (isManual) {
                String opDescription = ResManager.loadKDString("下载金蝶云许可文件成功。", "UpdateLicGroupUser_15", "bos-license-business", new Object[0]);
                LicenseServiceHelper.addLog(this.DOWNLOAD_LIC_FILE, opDescription);
                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("2");
                licenseSyncDetailLog.setOperation(this.DOWNLOAD_LIC_FILE);
                licenseSyncDetailLog.setDescription(opDescription);
                licenseSyncDetailLog.setSuccess(true);
                List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
                logs.add(licenseSyncDetailLog);
            }
        } else {
            // Any other code, or none, clears the download flag. A coded failure stores the
            // description as the upload message and, for manual runs, writes a detail log capped
            // at 255 characters.
            LicenseServiceHelper.updateUploadRegUserProgress(false, info.getHasSyncNum(), info.getSyncTotal(), false, false, true, false);
            if (errorCode == null) {
                String url = System.getProperty("mc.server.url");
                LicenseServiceUtil.setUploadRegUserMsg(String.format(ResManager.loadKDString("无法访问：%1$s", "UpdateLicGroupUser_16", "bos-license-business", new Object[0]), new Object[]{url}), null);
                if (isManual) {
                    String opDescription = String.format(ResManager.loadKDString("无法访问：%s，请检查MC地址是否正确", "UpdateLicGroupUser_17", "bos-license-business", new Object[0]), new Object[]{url});
                    LicenseServiceHelper.addLog(this.DOWNLOAD_LIC_FILE, opDescription);
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setLogType("2");
                    licenseSyncDetailLog.setOperation(this.DOWNLOAD_LIC_FILE);
                    licenseSyncDetailLog.setDescription(opDescription);
                    licenseSyncDetailLog.setSuccess(false);
                    List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
                    logs.add(licenseSyncDetailLog);
                }
            } else {
                LicenseServiceUtil.setUploadRegUserMsg(description + "", null);
                if (isManual) {
                    String opDescription = String.format(ResManager.loadKDString("%1$s：下载金蝶云许可文件失败。具体原因：%2$s", "UpdateLicGroupUser_18", "bos-license-business", new Object[0]), new Object[] { errorCode, description });
                    if (opDescription.length() > 255)
                        opDescription = opDescription.substring(0, 255);
                    LicenseServiceHelper.addLog(this.DOWNLOAD_LIC_FILE, opDescription);
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setLogType("2");
                    licenseSyncDetailLog.setOperation(this.DOWNLOAD_LIC_FILE);
                    licenseSyncDetailLog.setReason(ResManager
                            .loadKDString("租户管理中心:在线更新许可失败。", "UpdateLicGroupUser_43", "bos-license-business", new Object[0]));
                    licenseSyncDetailLog.setDescription(opDescription);
                    licenseSyncDetailLog.setSuccess(false);
                    List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
                    logs.add(licenseSyncDetailLog);
                }
            }
            this.result.put("success", Boolean.valueOf(false));
            this.result.put("msg", description);
        }
        logger.info("downloadLicUpdateLicUser : updateLic_errorcode={},updateLic_result={}", errorCode, this.result);
        // Reached for success and error codes alike, so downloadAndUpdateLicUser goes on to fetch
        // the file in both cases.
        return true;
    }

    /**
     * Uses the same convention as the no-argument synUserToCloud: the high-availability flag is
     * passed as isTest.
     */
    public void updateDataInfo(List<?> dataList, boolean isManual, LicenseSyncLog licenseSyncLog) throws Exception {
        updateDataInfo(dataList, isManual, licenseSyncLog, LicenseUtil.isHighAvailabilityMode());
    }

    // 更新许可
    public void updateDataInfo(List<?> dataList, boolean isManual, LicenseSyncLog licenseSyncLog, boolean isTest) throws Exception {
        // Validation comes first and throws before any data changes. init then picks the tables
        // and seeds the group ids, and the mode type and count-control kind are cached. Purchased
        // seats are then totalled per entry. When the installed version is below 4.0 and the
        // file's version is at least 4.0 and different (for example "3.0" to "4.0"),
        // updateUserLicenseData4V4 migrates group ids; a non-numeric version makes
        // Float.parseFloat throw. After that come the assignment check, the status path, and
        // saving and pruning of license rows.
        checkDataInfo(dataList);
        Set<String> productInstanceIds = new HashSet<>(dataList.size());
        Map<String, Object> groupNames = new HashMap<>(64);

        Map<String, Object> groupAll = new HashMap<>(64);
        Map<String, Set<String>> groupModules = new HashMap<>(16);
        // 分组编码 -> 子模块编码 -> 子模块起止日期
        Map<String, Map<String, Map<String, Object>>> group2Module2Info = new HashMap<>(16);
        // Starts true and is ANDed with every entry, so the run counts as a temporary license only
        // if each entry's regUsers equals MCTEMPORARYLICENSE.
        boolean isTemporaryLicense = true;
        boolean isPublicCloud = false;
        List<Map<String, Object>> contents = new ArrayList<>(2);
        // 分组编码，分组ID
        Map<String, Long> licGroupInfo = new HashMap<>(64);
        // init seeds it with every known group number mapped to 0; updateUser4CtrlAmountLic adds
        // entries keyed by group id string, and the map then goes to saveOrUpdateLicInfo.
        Map<String, Integer> groupCount = new HashMap<>(64);
        // The installed version. desVer starts equal to it and changes only when a matching entry
        // carries a productVersion.
        String srcVer = LicenseServiceHelper.getProductVersion();
        String desVer = srcVer;
        // Must run before anything that uses the table fields or licGroupInfo, because it switches
        // the fields and fills the group id map.
        init(isTest, licGroupInfo, groupCount, licenseSyncLog);
        handleModeType(dataList, isTest);
        // Also caches the count-control kind unless isTest is true; see isCtrlAmountLicense for
        // how it is chosen.
        boolean isCtrlAmountLicense = isCtrlAmountLicense(dataList, isTest);
        for (Object dataMapJson : dataList) {
            JSONObject jsonObject = JSON.parseObject(dataMapJson.toString());
            JSONObject content = jsonObject.getJSONObject("content");
            contents.add(content);
            String softwareName = content.getString("softwareName");
            String productTag = content.getString("productTag");
            // Called with no cache type and no refresh, so it only tests the product tag. For
            // recognised tags, the module's groupName is later used to rename the local group
            // through changeLicenseGroupName.
            boolean isUltimate = isKdxk(productTag, null, false);
            Object moduleDetails = content.get("moduleDetails");
            List<Map<String, Object>> moduleList = (List)JSONObject.parseObject(moduleDetails.toString(), List.class);
            for (Map<String, Object> moduleInfo : moduleList) {
                if (moduleInfo != null && null != moduleInfo.get("moduleName") &&
                        !StringUtils.isBlank(String.valueOf(moduleInfo.get("moduleName")))) {
                    String moduleName = moduleInfo.get("moduleName").toString();
                    Object groupName = moduleInfo.get("groupName");
                    moduleName = StringUtils.isBlank(moduleName) ? "" : moduleName.trim();
                    if (isUltimate && StringUtils.isNotBlank(moduleName) && StringUtils.isNotBlank(groupName))
                        groupNames.put(moduleName, groupName.toString().trim());

                    // With a non-empty rentRange list, the seats counted are those of ranges
                    // containing the current time (strictly after the begin date and strictly
                    // before the end date), summed across ranges and entries.
                    Object rentRangeObj = moduleInfo.get("rentRange");
                    if (null != rentRangeObj &&
                            !StringUtils.isBlank(rentRangeObj.toString()) &&
                            !((List)JSONObject.parseObject(rentRangeObj.toString(), List.class)).isEmpty()) {
                        List<Map<String, Object>> rentRanges = (List)JSONObject.parseObject(rentRangeObj.toString(), List.class);
                        boolean isHit = false;
                        for (Map<String, Object> rentRange : rentRanges) {
                            Date now = TimeServiceHelper.now();
                            Object beginDateObj = rentRange.get("beginDate");
                            Object endDateObj = rentRange.get("endDate");
                            if (now.after(LicenseUpdateService.parseObject2Date(beginDateObj)) &&
                                    now.before(LicenseUpdateService.parseObject2EndDate(endDateObj))) {
                                isHit = true;
                                Long count = Long.valueOf(rentRange.get("count").toString());
                                // Example: a current range of 10 in one entry and a current range
                                // of 20 for the same module in a later entry give a total of 30.
                                if (groupAll.containsKey(moduleName)) {
                                    groupAll.put(moduleName, Long.valueOf(Long.parseLong(groupAll.get(moduleName).toString()) + count.longValue()));
                                    continue;
                                }
                                groupAll.put(moduleName, count);
                            }
                        }
                        // When no range covers now, the first range's count replaces any total
                        // already gathered for the module. For example, ranges of 5 (ended) and 8
                        // (not yet started) give 5.
                        if (!isHit) {
                            Long count = Long.valueOf(((Map)rentRanges.get(0)).get("count").toString());
                            groupAll.put(moduleName, count);
                        }
                    } else {
                        // Without ranges, licenseNum is summed per module; for example, 3 and 4
                        // from two entries give 7. checkDataInfo already parsed the same value, so
                        // a missing licenseNum fails there first.
                        Long count = Long.valueOf(String.valueOf(moduleInfo.get("licenseNum")));
                        if (groupAll.containsKey(moduleName)) {
                            groupAll.put(moduleName, Long.valueOf(Long.parseLong(groupAll.get(moduleName).toString()) + count.longValue()));
                        } else {
                            groupAll.put(moduleName, count);
                        }
                    }


                    // Sub-module codes are merged across entries; when a code appears twice, the
                    // later entry's dates replace the earlier ones.
                    Map<String, Map<String, Object>> subModules = getSubModules(moduleInfo, licenseSyncLog);

                    groupModules.computeIfAbsent(moduleName, k -> new HashSet<>()).addAll(subModules.keySet());
                    group2Module2Info.computeIfAbsent(moduleName, k -> new HashMap<>()).putAll(subModules);
                }
            }
            String source = content.getString("source");
            boolean isFromKBC = (null != source && source.contains("KBC"));
            Object regUsers = content.get("regUsers");
            isTemporaryLicense = (MCTEMPORARYLICENSE.equals(regUsers) && isTemporaryLicense);
            String tenantType = content.getString("tenantType");
            // Overwritten for every entry, so the last entry's tenantType decides isPublicCloud.
            isPublicCloud = "public".equals(tenantType);
            // Only entries with these product tags or this software name supply the target
            // version; when several do, the last non-blank version wins.
            if ("PN-05-2021-0001".equals(productTag) ||
                    "PN-05-2022-1160".equals(productTag) ||
                    "PN-01-2024-9060".equals(productTag) ||
                    "kingdee eas nextcloud V1.0".equals(softwareName)) {
                String version = content.getString("productVersion");
                desVer = StringUtils.isBlank(version) ? desVer : version;
            }
        }
        // 是控制数量许可或者是临时许可的，系统用户都修改为已注册，已激活
        if (isCtrlAmountLicense || isTemporaryLicense && ("private".equals(LicenseServiceHelper.getPubTenantType())))
            THREAD_POOL.submit(new Callable<Object>() {
                // Submitted when the license controls amounts only, or when it is temporary and
                // the tenant is private (&& binds tighter than ||). It sets every unregistered or
                // inactive user to registered and active and only logs the outcome, so
                // updateDataInfo neither waits for it nor sees a failure.
                public Object call() {
                    try {
                        boolean execute = DB.execute(DBRoute.base, "UPDATE T_SEC_USER_U SET FISREGISTED = '1', FISACTIVED = '1' WHERE FISREGISTED = '0' OR FISACTIVED = '0'");
                        UpdateLicGroupUser.logger.info("临时许可（关闭注册用户信息许可）同步，所有用户全部变更为已注册、已激活状态，结果为：" + execute);
                        return Boolean.valueOf(execute);
                    } catch (Exception e) {
                        UpdateLicGroupUser.logger.info("临时许可（关闭注册用户信息许可）同步，所有用户全部变更为已注册、已激活状态，结果为：false");
                        return Boolean.valueOf(false);
                    }
                }
            },  RequestContext.get());
        //升级到V4的客户，有部分产品分组合并到新的分组中
        if (Float.parseFloat(desVer) >= 4.0F &&
                Float.parseFloat(srcVer) < 4.0F &&
                !srcVer.equals(desVer))
            updateUserLicenseData4V4();
        // The assignment check runs before either status path, and its error data is exposed to
        // callers through the result map.
        UpdateLicCom updateLicCom = new UpdateLicCom(licenseSyncLog, isPublicCloud, isCtrlAmountLicense, true, isTest);
        updateLicCom.checkAssignData();
        result.put("updateLicComErrData", updateLicCom.getErrorData());
        // Per-user licenses go through updateUserLicGroupStatus, which itself falls back to the
        // count-only path for fewer than two accounts. Count-controlled or temporary licenses
        // always use updateUser4CtrlAmountLic.
        if (!isCtrlAmountLicense && !isTemporaryLicense) {
            updateUserLicGroupStatus(groupAll, groupCount, licGroupInfo, isManual, licenseSyncLog);
        } else {
            updateUser4CtrlAmountLic(groupAll, groupCount, licGroupInfo, isManual, licenseSyncLog);
        }
        // The service receives this.result, so messages it writes reach the caller;
        // group2Module2Info is handed over before saveOrUpdateLicInfo is called.
        LicenseUpdateService service = new LicenseUpdateService(result);
        service.setGroup2Module2Info(group2Module2Info);
        List<String> productInstanceId = service.saveOrUpdateLicInfo(contents, licGroupInfo, groupAll, groupCount, groupModules, isTest, licenseSyncLog);
        productInstanceIds.addAll(productInstanceId);
        if (!productInstanceIds.isEmpty()) {
            // Deletes license rows whose product instance code is not among those just saved, from
            // licenseEntity (the trial entity when isTest is true). deleteRepeatedGroup then
            // clears detail and app rows left behind.
            DeleteServiceHelper.delete(this.licenseEntity, new QFilter[] { new QFilter("prodinstcode", "not in", productInstanceIds) });
            deleteRepeatedGroup();
            if (!isTest)
				disposeStandardDevConfig(groupAll);
            changeLicenseGroupName(groupNames);
            // A test run ends by snapshotting the trial data through
            // LicenseSnapshotEngine.backUpTrial.
            if (isTest)
            	LicenseSnapshotEngine.backUpTrial();
            return;
        }
        // No saved product instance means the file produced no license. Throwing makes
        // downloadAndUpdateLicUser report failure and skip the cache refresh.
        logger.error("UpdateLicGroupUser.updateDataInfo() -- productInstanceIds is null or empty");
        throw new KDBizException(ResManager.loadKDString("许可为空，更新异常。", "UpdateLicGroupUser_57", "bos-license-business", new Object[0]));
    }

    /**
     * Maps each group number to its id parsed as a long and to a count of 0. A null argument
     * leaves both maps untouched, and a non-numeric id makes Long.parseLong throw.
     */
    private void initGroupInfo(Map<String, Long> licGroupInfo, Map<String, Integer> groupCount) {
        if (null == licGroupInfo || null == groupCount)
            return;
        Map<String, String> allLicGroupNumberAndIdFromDB = LicenseGroupUtil.getAllLicGroupNumberAndIdFromDB();
        for (Map.Entry<String, String> allLicGroupNumberAndId : allLicGroupNumberAndIdFromDB.entrySet()) {
            String number = allLicGroupNumberAndId.getKey();
            licGroupInfo.put(number, Long.valueOf(Long.parseLong(allLicGroupNumberAndId.getValue())));
            groupCount.put(number, Integer.valueOf(0));
        }
    }

    /**
     * With isTest, all six table and entity names switch to trial copies and initTrialTable
     * prepares them. In both modes the sync log is initialised before the group maps are seeded.
     */
    private void init(boolean isTest, Map<String, Long> licGroupInfo, Map<String, Integer> groupCount, LicenseSyncLog licenseSyncLog) {
        if (isTest) {
            this.licenseTable = "t_lic_license_trial";
            this.userLicenseGroupEntity = "lic_userlicgroup_trial";
            this.userLicenseGroupTable = "t_lic_userlicgroup_trial";
            this.licenseEntity = "lic_license_trial";
            this.licenseDetailTable = "t_lic_licdetail_trial";
            this.licenseGroupAppsTable = "t_lic_licgroupapps_trial";
            LicenseUpdateUtil.initTrialTable();
        }
        LicenseUpdateUtil.initLicenseSyncLog(licenseSyncLog);
        initGroupInfo(licGroupInfo, groupCount);
    }

    /**
     * Rejects a null or empty list, a product version above what this environment supports, any
     * negative purchased count, entries that disagree on marketLicType, and a marketLicType that
     * does not fit whether the environment is OEM. Each rejection is a KDBizException thrown
     * before updateDataInfo changes any data.
     */
    private void checkDataInfo(List<?> dataList) {
        if (null == dataList || dataList.isEmpty())
            throw new KDBizException(ResManager.loadKDString("许可为空，更新异常。", "UpdateLicGroupUser_57", "bos-license-business", new Object[0]));
        Set<String> marketLicTypes = new HashSet<>();
        for (Object dataMapJson : dataList) {
            JSONObject jsonObject = JSON.parseObject(dataMapJson.toString());
            JSONObject content = jsonObject.getJSONObject("content");
            versionValidate(content);
            String marketLicType = content.getString("marketLicType");
            // A blank type is stored as the placeholder "marketLicType", so one blank entry plus
            // one entry of "1" count as two types and fail the check below.
            marketLicTypes.add(StringUtils.isBlank(marketLicType) ? "marketLicType" : marketLicType);
            Object moduleDetails = content.get("moduleDetails");
            List<Map<String, Object>> moduleList = (List<Map<String, Object>>)JSONObject.parseObject(moduleDetails.toString(), List.class);
            for (Map<String, Object> moduleInfo : moduleList) {
                if (moduleInfo != null && null != moduleInfo.get("moduleName") &&
                        !StringUtils.isBlank(String.valueOf(moduleInfo.get("moduleName")))) {
                    Object rentRangeObj = moduleInfo.get("rentRange");
                    if (null != rentRangeObj && !StringUtils.isBlank(rentRangeObj.toString()) &&
                            !((List<Map<String, Object>>)JSONObject.parseObject(rentRangeObj.toString(), List.class)).isEmpty()) {
                        List<Map<String, Object>> rentRanges = (List<Map<String, Object>>)JSONObject.parseObject(rentRangeObj.toString(), List.class);
                        for (Map<String, Object> rentRange : rentRanges) {
                            // Every range of a module is checked, including ended ones; a negative
                            // count anywhere stops the update with a message naming the group and
                            // its number.
                            Long count = Long.valueOf(rentRange.get("count").toString());
                            if (null != count && count.longValue() >= 0L)
                                continue;
                            String groupNumber = String.valueOf(moduleInfo.get("moduleName")).trim();
                            throw new KDBizException(String.format(ResManager.loadKDString("%1$s（%2$s）已购买数量小于0，更新失败，请检查许可购买订单。", "UpdateLicGroupUser_59", "bos-license-business", new Object[0]), new Object[] { LicenseGroupUtil.getLicenseNumAndGroupInfo(null).get(groupNumber), groupNumber }));
                        }
                        continue;
                    }
                    // Modules without ranges are checked through licenseNum instead; a missing
                    // value becomes the text "null" and Long.valueOf throws.
                    Long count = Long.valueOf(String.valueOf(moduleInfo.get("licenseNum")));
                    if (null != count && count.longValue() >= 0L)
                        continue;
                    String groupNumber = String.valueOf(moduleInfo.get("moduleName")).trim();
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s（%2$s）已购买数量小于0，更新失败，请检查许可购买订单。", "UpdateLicGroupUser_59", "bos-license-business", new Object[0]), new Object[] { LicenseGroupUtil.getLicenseNumAndGroupInfo(null).get(groupNumber), groupNumber }));
                }
            }
        }
        // All entries must share one marketLicType; the set's contents are logged at debug level
        // before rejecting.
        if (marketLicTypes.size() > 1) {
            logger.debug("UpdateLicGroupUser.checkDataInfo:marketLicTypes={}", marketLicTypes);
            throw new KDBizException(ResManager.loadKDString("当前许可文件与当前环境不匹配，请联系管理员。", "UpdateLicGroupUser_60", "bos-license-business", new Object[0]));
        }
        if (marketLicTypes.size() == 1) {
            boolean isOemEnv = DevVerifyServiceHelper.isOEMEnv();
            String marketLicType = marketLicTypes.iterator().next();
            // Only "1" (any case) is an OEM license. It must be paired with an OEM environment,
            // and every other value must be paired with a non-OEM one.
            boolean isOemLic = "1".equalsIgnoreCase(marketLicType);
            if (isOemEnv && !isOemLic || !isOemEnv && isOemLic)
                throw new KDBizException(ResManager.loadKDString("当前许可文件与当前环境不匹配，请联系管理员。", "UpdateLicGroupUser_60", "bos-license-business", new Object[0]));
        }
    }

    /**
     * Keeps as many enabled standard development configs as the license grants to CP_DEVB, in
     * modifytime order, and disables the rest with a comment. Example: 2 seats and 5 enabled
     * configs keep the first 2 and disable 3 with REDUCE_COUNT. With no CP_DEVB entry, or 0 seats,
     * all 5 are disabled with REDUCE_MODULE.
     */
    private void disposeStandardDevConfig(Map<String, Object> groupAll) {
        int count = 0;
        if (null != groupAll) {
            Object total = groupAll.get("CP_DEVB");
            count = (null == total) ? 0 : Integer.parseInt(total.toString());
        }
        DynamicObject[] licStddevcfgs = BusinessDataServiceHelper.load("lic_stddevcfg", "bizobject,modifytime,status,comment", new QFilter[] { new QFilter("status", "=", "true") }, "modifytime");
        if (null == licStddevcfgs || licStddevcfgs.length == 0)
            return;
        String errorMessage = this.REDUCE_COUNT;
        if (count <= 0)
            errorMessage = this.REDUCE_MODULE;
        List<DynamicObject> reConfigs = new ArrayList<>(16);
        for (DynamicObject licStddevcfg : licStddevcfgs) {
            // Decrementing before the test lets exactly count configs pass; every later config
            // sees a negative value.
            if (--count < 0) {
                licStddevcfg.set("status", "false");
                licStddevcfg.set("comment", errorMessage);
                reConfigs.add(licStddevcfg);
            }
        }
        if (CollectionUtils.isNotEmpty(reConfigs))
            SaveServiceHelper.save(reConfigs.<DynamicObject>toArray(new DynamicObject[0]));
    }

    /**
     * Maps group number to the name carried in the license. Only groups that already exist are
     * renamed, and all of them are saved in one call.
     */
    private void changeLicenseGroupName(Map<String, Object> groupNames) {
        if (kd.bos.orm.util.CollectionUtils.isEmpty(groupNames))
            return;
        DynamicObject[] groups = BusinessDataServiceHelper.load("lic_group", "number,name", new QFilter[] { new QFilter("number", "in", groupNames.keySet()) });
        if (null == groups || groups.length <= 0)
            return;
        for (DynamicObject group : groups) {
            String groupNumber = group.getString("number");
            group.set("name", groupNames.get(groupNumber));
        }
        SaveServiceHelper.save(groups);
    }

    /**
     * Runs when the version crosses 4.0. It moves assignments in T_LIC_USERLICGROUP_TRIAL from old
     * group ids to replacement ids with FSYNCSTATUS '2', and one move is limited by a FUSERTYPE
     * condition. A failure is logged and skips the remaining statements.
     */
    private void updateUserLicenseData4V4() {
        try {
            String sql = "UPDATE T_LIC_USERLICGROUP_TRIAL SET FGROUPID = 13, FSYNCSTATUS = '2' WHERE FGROUPID = 40 ";
            DB.execute(DBRoute.base, sql);
            sql = "UPDATE T_LIC_USERLICGROUP_TRIAL SET FGROUPID = 401, FSYNCSTATUS = '2' WHERE FGROUPID IN(4, 5, 23, 104, 89, 25, 111, 116) ";
            DB.execute(DBRoute.base, sql);
            sql = "UPDATE T_LIC_USERLICGROUP_TRIAL SET FGROUPID = 406, FSYNCSTATUS = '2' WHERE FGROUPID IN(34, 87, 88) ";
            DB.execute(DBRoute.base, sql);
            sql = "UPDATE T_LIC_USERLICGROUP_TRIAL SET FGROUPID = 412, FSYNCSTATUS = '2' WHERE FGROUPID = 9 AND FUSERID IN (SELECT FID FROM T_SEC_USER WHERE (FUSERTYPE = '3' ) OR (FUSERTYPE LIKE '3,%') OR (FUSERTYPE LIKE '%,3') OR (FUSERTYPE LIKE '%,3,%')) ";
            DB.execute(DBRoute.base, sql);
            // After the moves, a user can hold the same group twice; keeping only the smallest FID
            // per user and group removes those duplicates.
            sql = "DELETE FROM T_LIC_USERLICGROUP_TRIAL WHERE FID NOT IN (SELECT FID FROM (SELECT MIN(FID) FID FROM T_LIC_USERLICGROUP_TRIAL GROUP BY FUSERID, FGROUPID)T) ";
            DB.execute(DBRoute.base, sql);
        } catch (Exception e) {
            logger.error("LicenseUpdateService.updateUserLicenseData4V4() error", e);
        }
    }

    /**
     * Reads every account database over JDBC and counts people per group by a unique
     * characteristic column. One person holding the same group in several accounts therefore adds
     * one to the distinct count. Groups with more distinct people than purchased seats keep the
     * earliest-created assignments and flag the rest. Groups assigned in the current account but
     * missing from the license are marked failed.
     */
    private void updateUserLicGroupStatus(Map<String, Object> groupAll, Map<String, Integer> groupCount, Map<String, Long> licGroupInfo, boolean isManual, LicenseSyncLog licenseSyncLog) {
        String tenantId = RequestContext.get().getTenantId();
        String curAccountId = RequestContext.get().getAccountId();
        List<Account> accounts = AccountUtils.getAllAccounts(tenantId);
        // The returned name is read with rs.getString, so it has to be one of the aliases selected
        // below (fphone, femail or fusername), or the read fails with an SQLException.
        String characteristic = (String) LicenseUtil.getUniqueCharacteristic().get("field");
        // With a null list or fewer than two accounts, the count-only path handles the update and
        // this method ends.
        if (accounts == null || accounts.size() < 2) {
            updateUser4CtrlAmountLic(groupAll, groupCount, licGroupInfo, isManual, licenseSyncLog);
            return;
        }
        Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
        Map<Long, String> groupIdAndName = licenseGroup.entrySet().stream().collect(Collectors.toMap(entry -> Long.parseLong(entry.getKey()), Map.Entry::getValue));
        Map<Long, String> groupIdAndNumber = LicenseGroupUtil.getAllGroupIdAndNumber();
        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
        Map<Long, LinkedList<Map<String, Object>>> groupAnduserLicDatas = new HashMap<>(16);
        Map<Long, Set<String>> groupAndUserCharacteristics = new HashMap<>(16);
        Set<Long> noGroup = new HashSet<>(16);
        // One connection per account, closed in finally. Any SQL or other error aborts the whole
        // update with a KDException.
        for (Account account : accounts) {
            boolean isCurAccount = account.getAccountId().equals(curAccountId);
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(account);
            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                conn = MCDBUtil.getConnection(account, dataBaseProperties);
                // Reads only enabled, unforbidden users with sync status '1' or '2'; the inner
                // join drops users that have no bitmap index row.
                String sql = "SELECT ubi.fbitmapindex fbitmapindex, tlu.fid fid, tlu.fuserid fuserid, tlu.fgroupid fgroupid, tlu.forgid forgid, tlu.fassigntime fassigntime, tsu.fphone fphone, tsu.femail femail, tsuu.fusername fusername from t_lic_userlicensegroup tlu inner join t_lic_userbitmapindex ubi on ubi.fid = tlu.fuserid inner join t_sec_user tsu on tsu.fid = tlu.fuserid inner join t_sec_user_u tsuu on tsuu.fid = tsu.fid where tsu.fenable = '1' and tsuu.fisforbidden = '0' and tlu.fsyncstatus in ('1','2') order by tlu.fassigntime ";
                pstmt = conn.prepareStatement(sql);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    Map<String, Object> userLicGroup = new HashMap<>(8);
                    long userLicGroupId = rs.getLong("fid");
                    String userCharacteristic = rs.getString(characteristic);
                    // 无特征值的用户给一个唯一值，避免被当作同一用户
                    if (StringUtils.isBlank(userCharacteristic))
                        userCharacteristic = DB.genStringId("t_lic_group");
                    userLicGroup.put("id", Long.valueOf(userLicGroupId));
                    long groupId = rs.getLong("fgroupid");
                    userLicGroup.put("userid", Long.valueOf(rs.getLong("fuserid")));
                    userLicGroup.put("groupid", Long.valueOf(rs.getLong("fgroupid")));
                    userLicGroup.put("orgid", Long.valueOf(groupId));
                    userLicGroup.put("assigntime", rs.getDate("fassigntime"));
                    userLicGroup.put("characteristic", userCharacteristic);
                    userLicGroup.put("bitmapindex", Integer.valueOf(rs.getInt("fbitmapindex")));
                    // Rows from every account are pooled under the same group id key.
                    groupAnduserLicDatas.computeIfAbsent(Long.valueOf(groupId), k -> new LinkedList<>()).add(userLicGroup);

                    groupAndUserCharacteristics.computeIfAbsent(Long.valueOf(groupId), k -> new HashSet<>()).add(userCharacteristic);

                    // Only the current account's groups are checked against the license, by
                    // translating the id to its number through groupIdAndNumber.
                    if (isCurAccount && !groupAll.containsKey(groupIdAndNumber.get(Long.valueOf(groupId))))
                        noGroup.add(Long.valueOf(groupId));
                }
            } catch (SQLException sqlExp) {
                logger.error(sqlExp);
                throw new KDException(sqlExp, BosErrorCode.sQLConnection, new Object[] { ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + sqlExp.getMessage() });
            } catch (Exception exp) {
                logger.error(exp);
                throw new KDException(exp, BosErrorCode.sQLConnection, new Object[] { ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + exp.getMessage() });
            } finally {
                SQLUtils.cleanup(rs, pstmt, conn);
            }
        }
        // Group numbers in the license with no local id are skipped after an error log.
        for (Map.Entry<String, Object> groupAllCount : groupAll.entrySet()) {
            String groupNum = groupAllCount.getKey();
            Long groupId = licGroupInfo.get(groupNum);
            Integer sum = Integer.valueOf(Integer.parseInt(String.valueOf(groupAllCount.getValue())));
            if (null == groupId) {
                logger.error("编码：" + groupNum + "的分组，未匹配成功，请添加相应信息到许可分组表中。");
                continue;
            }
            LinkedList<Map<String, Object>> userLicGroupList = groupAnduserLicDatas.get(groupId);
            if (null == userLicGroupList)
                userLicGroupList = new LinkedList<>();
            Set<String> userCharacteristics = groupAndUserCharacteristics.get(groupId);
            if (null == userCharacteristics)
                userCharacteristics = new HashSet<>(16);
            // Nothing is trimmed while the distinct people do not exceed the seats; for example, 3
            // people and 5 seats leave the group alone.
            if (userCharacteristics.size() > sum.intValue()) {
                // Ascending assignment-row id decides who keeps a seat; this replaces the
                // assign-time order the rows were read in.
                userLicGroupList.sort((map1, map2) -> {
                    Long id1 = (Long)map1.get("id");
                    Long id2 = (Long)map2.get("id");
                    if (id1 == null && id2 == null)
                        return 0;
                    if (id1 == null)
                        return -1;
                    if (id2 == null)
                        return 1;
                    return (id1.longValue() < id2.longValue()) ? -1 : 1;
                });
                // Collects bitmap indexes in id order until sum distinct users are held. Example:
                // sum 2 and indexes 7, 7, 9, 11 give {7, 9}; the second 7 adds nothing, and the
                // loop stops before 11.
                Set<Integer> successUserBitMapIdxs = new HashSet<>(sum.intValue());
                for (Map<String, Object> map : userLicGroupList) {
                    Integer userBitMapindex = (Integer)map.get("bitmapindex");
                    if (successUserBitMapIdxs.size() >= sum.intValue())
                        break;
                    successUserBitMapIdxs.add(userBitMapindex);
                }
                // Empty when sum is 0. Then every row of the group in t_lic_userlicgroup_trial is
                // marked failed under this sync log with a fresh assign time.
                if (CollectionUtils.isEmpty(successUserBitMapIdxs)) {
                    SqlBuilder updateStatus = (new SqlBuilder())
                            .append("UPDATE t_lic_userlicgroup_trial SET FSYNCSTATUS = '3', FSTATUS = '0',fsynclogid = " + licenseSyncLog.getPkId() + ",fassigntime = now() ", new Object[0])
                            .append(" where fgroupid = " + groupId, new Object[0]);
                    DB.execute(DBRoute.base, updateStatus);
                } else {
                    List<Long> successUsers = new ArrayList<>(successUserBitMapIdxs.size());
                    Map<Integer, Long> userIdListBySet = UserIndexUtil.getUserIdListBySet(successUserBitMapIdxs);
                    for (Long userId : userIdListBySet.values())
                        successUsers.add(userId);
                    // Each row of the group in t_lic_userlicgroup_trial whose user is not among
                    // the kept users goes to updateLicAssignDataError with this sync log id.
                    try (DataSet queryAssignData = DB.queryDataSet("queryAssignData", DBRoute.base, "select fid,fuserid userId from t_lic_userlicgroup_trial where fgroupid = " + groupId)) {
                        Set<Long> errorPkId = new HashSet<>(16);
                        while (queryAssignData.hasNext()) {
                            Row next = queryAssignData.next();
                            if (!successUsers.contains(next.getLong("userId"))) {
                                errorPkId.add(next.getLong("fid"));
                            }
                        }
                        if (!CollectionUtils.isEmpty(errorPkId))
                            LicenseUpdateUtil.updateLicAssignDataError(licenseSyncLog.getPkId(), new ArrayList<>(errorPkId));
                    }
                }
                // One "insufficient seats" entry per trimmed group, labelled "name(number)", is
                // written both to the operation log and as a reduceTotal detail.
                String opDescription = String.format(ResManager.loadKDString("%1$s站点数不足。", "LicenseSnapshotEngine_22", "bos-license-business", new Object[0]), new Object[] { groupIdAndName.get(groupId) + "(" + groupNum + ")" });
                LicenseServiceHelper.addLog(ResManager.loadKDString("更新许可", "LicenseSnapshotEngine_13", "bos-license-business", new Object[0]), opDescription);
                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("3");
                licenseSyncDetailLog.setOperation("reduceTotal");
                licenseSyncDetailLog.setDescription(opDescription);
                licenseSyncDetailLog.setSuccess(false);
                logs.add(licenseSyncDetailLog);
            }
        }
        // Each group in the current account but missing from the license gets a reduceGroup detail
        // log, and all its rows in t_lic_userlicgroup_trial are set to status '3' with FSTATUS
        // '0'.
        if (CollectionUtils.isEmpty(noGroup))
            return;
        for (Long groupId : noGroup) {
            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
            licenseSyncDetailLog.setLogType("3");
            licenseSyncDetailLog.setOperation("reduceGroup");
            licenseSyncDetailLog.setReason(String.format(ResManager.loadKDString("%1$s（%2$s）未购买。", "LicenseSnapshotEngine_6", "bos-license-business", new Object[0]), new Object[] { groupIdAndName.get(groupId), groupIdAndNumber.get(groupId) }));
            licenseSyncDetailLog.setSuccess(false);
            logs.add(licenseSyncDetailLog);
        }
        SqlBuilder updateStatusSql = new SqlBuilder();
        updateStatusSql.append("UPDATE ", new Object[0]).append(" t_lic_userlicgroup_trial ", new Object[0])
                .append(" set FSYNCSTATUS = '3',FSTATUS = '0',fsynclogid = ", new Object[0])
                .append(licenseSyncLog.getPkId() + " ", new Object[0])
                .append(" WHERE ", new Object[0])
                .appendIn("fgroupid", noGroup.toArray());
        DB.execute(DBRoute.base, updateStatusSql);
    }

    /**
     * Three cleanups, each in its own try so a failure is logged and the next one still runs. The
     * order matters: the last deletes app rows whose detail entry the first two removed. The
     * second keeps only the highest FENTRYID per FGROUPID.
     */
    private void deleteRepeatedGroup() {
        String sql = "DELETE FROM " + this.licenseDetailTable + " WHERE FID NOT IN (SELECT FID FROM " + this.licenseTable + ")";
        try {
            DB.execute(DBRoute.base, sql);
        } catch (Exception e) {
            logger.error("UpdateLicGroupUser.deleteRepeatedGroup() error", e);
        }
        sql = "DELETE FROM " + this.licenseDetailTable + " WHERE FENTRYID NOT IN (SELECT FENTRYID FROM (SELECT MAX(FENTRYID) FENTRYID FROM " + this.licenseDetailTable + " GROUP BY FGROUPID)T);";
        try {
            DB.execute(DBRoute.base, sql);
        } catch (Exception e) {
            logger.error("UpdateLicGroupUser.deleteRepeatedGroup() error", e);
        }
        sql = "DELETE FROM " + this.licenseGroupAppsTable + " WHERE FENTRYID NOT IN (SELECT FENTRYID FROM " + this.licenseDetailTable + ")";
        try {
            DB.execute(DBRoute.base, sql);
        } catch (Exception e) {
            logger.error("UpdateLicGroupUser.deleteRepeatedGroup() error", e);
        }
    }

    /**
     * Applies only to the listed product tags and software name. The maximum adapted version
     * defaults to 6.0 and is replaced by lic_isvprod.maxadaptedver when that row exists and
     * parses. Example: productVersion "6.5" against the default throws, "5.0" passes, and a blank
     * or non-numeric version also throws.
     */
    private void versionValidate(JSONObject content) {
        float maxAdaptedVersion = 6.0F;
        String softwareName = content.getString("softwareName");
        String productTag = content.getString("productTag");
        if ("kingdee eas nextcloud V1.0".equals(softwareName) ||
                "PN-05-2021-0001".equals(productTag) ||
                "PN-05-2022-1160".equals(productTag) ||
                "PN-01-2024-9060".equals(productTag)) {
            QFilter filter = new QFilter("prodnumber", "=", softwareName);
            if (StringUtils.isNotBlank(productTag))
                filter = filter.or("producttag", "=", productTag);
            // Matches the product row by software name, or by product tag when one is given, and
            // reads it through the cache.
            DynamicObject licProductInfo = BusinessDataServiceHelper.loadSingleFromCache("lic_isvprod", "maxadaptedver", filter.toArray());
            if (licProductInfo != null) {
                String maxAdaptedVer = licProductInfo.getString("maxadaptedver");
                try {
                    maxAdaptedVersion = Float.parseFloat(maxAdaptedVer);
                } catch (Exception e) {
                    logger.error("version parse Error.", e);
                }
            }
            String curVerStr = content.getString("productVersion");
            String message = String.format(ResManager.loadKDString("当前环境补丁版本未能适配该许可版本，请确认。当前版本：%1$s，最大可适配版本：%2$s。", "UpdateLicGroupUser_61", "bos-license-business", new Object[0]), new Object[] { curVerStr, Float.valueOf(maxAdaptedVersion) });
            // The KDBizException thrown inside is caught by the same catch and rethrown with the
            // same message after it is logged.
            try {
                float currentVersion = Float.parseFloat(curVerStr);
                if (currentVersion > maxAdaptedVersion)
                    throw new KDBizException(message);
            } catch (Exception e) {
                logger.error(message);
                throw new KDBizException(message);
            }
        } else {
            logger.info("非苍穹（星瀚）license，跳过版本校验。");
        }
    }

    /**
     * Applies the license's phone and email user lists to the assignment table in pages of
     * PAGE_SIZE keys, then marks every assignment whose user matches neither list as failed.
     * Disabled or forbidden users get extra handling. Finally, outside test runs, the licensed
     * users are marked registered and their cloud uid is updated.
     */
    private void updateUserGroupStatus(Map<String, Long> licGroupInfo, Map<String, Set<String>> phoneGroupMap, Map<String, Set<String>> emailGroupMap, Map<String, String> userUids, boolean isManual, LicenseSyncLog licenseSyncLog, boolean isTest) {
        Map<String, Set<String>> tempMap = new HashMap<>(128);
        String forbiddenReason = ResManager.loadKDString("用户的状态为“禁用”。", "UpdateLicGroupUser_35", "bos-license-business", new Object[0]);
        String disableReason = ResManager.loadKDString("人员的状态为“禁用”。", "UpdateLicGroupUser_45", "bos-license-business", new Object[0]);
        int count = 0;
        Long loginUserId = RequestContext.get().getCurrUserId();
        for (Map.Entry<String, Set<String>> entry : phoneGroupMap.entrySet()) {
            count++;
            // tempMap holds the same Set objects as phoneGroupMap, so groups matched in
            // updateUserGroup are removed from phoneGroupMap's sets as well. Its keys stay, so the
            // not-in filter below still covers every phone.
            tempMap.put(entry.getKey(), entry.getValue());
            if (count >= PAGE_SIZE) {
                updateUserGroup(licGroupInfo, tempMap, licenseSyncLog);
                tempMap.clear();
                count = 0;
            }
        }
        if (!tempMap.isEmpty()) {
            updateUserGroup(licGroupInfo, tempMap, licenseSyncLog);
            tempMap.clear();
        }
        count = 0;
        for (Map.Entry<String, Set<String>> entry : emailGroupMap.entrySet()) {
            count++;
            tempMap.put(entry.getKey(), entry.getValue());
            if (count >= PAGE_SIZE) {
                updateUserGroup4Email(licGroupInfo, tempMap, licenseSyncLog);
                tempMap.clear();
                count = 0;
            }
        }
        if (!tempMap.isEmpty()) {
            updateUserGroup4Email(licGroupInfo, tempMap, licenseSyncLog);
            tempMap.clear();
        }
        Set<Object> deleteDisableUserGroup = new HashSet<>(10);
        boolean enableDeleteDisenableUserLic = LicenseServiceUtil.isEnableDeleteDisenableUserLic();
        List<LicenseAssignLog> licenseAssignLogs = new ArrayList<>(10);
        // An assignment counts as outside the file only when its user's phone is not a phone key
        // and its email is not an email key.
        QFilter infoFilter = (new QFilter("user.phone", "not in", phoneGroupMap.keySet())).and(new QFilter("user.email", "not in", emailGroupMap.keySet()));
        DynamicObject[] userLicGroupNotInLicFile = BusinessDataServiceHelper.load(this.userLicenseGroupEntity, "user,syncstatus,group,status,synclog", new QFilter[] { infoFilter });
        if (userLicGroupNotInLicFile != null && userLicGroupNotInLicFile.length > 0) {
            List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
            Set<Long> userIdSet = new HashSet<>(userLicGroupNotInLicFile.length);
            for (DynamicObject userLicGroup : userLicGroupNotInLicFile) {
                // Every such row is set to sync status 3 and inactive before the disabled check.
                // Rows without a user or group are still saved with that status but get no log.
                userLicGroup.set("syncstatus", Integer.valueOf(3));
                userLicGroup.set("status", "0");
                userLicGroup.set("synclog", licenseSyncLog.getPkId());
                DynamicObject user = userLicGroup.getDynamicObject("user");
                DynamicObject group = userLicGroup.getDynamicObject("group");
                if (user == null || group == null)
                    continue;
                boolean disenable = !user.getBoolean("enable");
                boolean isForbidden = user.getBoolean("isforbidden");
                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                // Disabled or forbidden users lose the row. With isEnableDeleteDisenableUserLic
                // on, it is deleted and an assign log is written per row; otherwise it is set to
                // sync status '4' with a fresh assign time.
                if (disenable || isForbidden) {
                    Long userId = (Long)user.getPkValue();
                    deleteDisableUserGroup.add(userLicGroup.getPkValue());
                    if (enableDeleteDisenableUserLic) {
                        LicenseAssignLog licenseAssignLog = new LicenseAssignLog(TimeServiceHelper.now(), loginUserId, userId, this.UPDATE_BY_DISENABLE, 0, 1, (Long)group.getPkValue(), true);
                        licenseAssignLogs.add(licenseAssignLog);
                    }
                    // userIdSet keeps one detail log per user, however many groups that user
                    // loses.
                    if (userIdSet.add(userId)) {
                        licenseSyncDetailLog.setLogType("3");
                        licenseSyncDetailLog.setOperation(this.UPDATE_LIC_FILE);
                        licenseSyncDetailLog.setReason(disenable ? disableReason : forbiddenReason);
                        licenseSyncDetailLog.setDescription(this.UPDATE_BY_DISENABLE);
                        licenseSyncDetailLog.setUser(user.getString("username"));
                        licenseSyncDetailLog.setPhone(user.getString("phone"));
                        licenseSyncDetailLog.setEmail(user.getString("email"));
                        licenseSyncDetailLog.setSuccess(false);
                        logs.add(licenseSyncDetailLog);
                    }
                }
            }
            SaveServiceHelper.save(userLicGroupNotInLicFile);
        }
        if (CollectionUtils.isNotEmpty(licenseAssignLogs)) {
            ILicenseService service = ServiceFactory.getService(ILicenseService.class);
            service.addAssignLogs(licenseAssignLogs);
        }
        // Runs after the save of the same rows, so this direct SQL delete or update is the last
        // write to them.
        if (CollectionUtils.isNotEmpty(deleteDisableUserGroup)) {
            SqlBuilder deleteSql = new SqlBuilder();
            if (enableDeleteDisenableUserLic) {
                deleteSql.append("DELETE FROM " + this.userLicenseGroupTable + " WHERE ", new Object[0]);
            } else {
                deleteSql.append("UPDATE " + this.userLicenseGroupTable + " SET FSYNCSTATUS ='4',FSTATUS = '0',fsynclogid = " + licenseSyncLog.getPkId() + ",fassigntime = now() WHERE ", new Object[0]);
            }
            deleteSql.appendIn("FID", new ArrayList(deleteDisableUserGroup));
            DB.execute(DBRoute.base, deleteSql);
        }
        // Test runs and licenses without uids stop here, leaving user records untouched.
        if (userUids == null || userUids.isEmpty() || isTest)
            return;
        Set<String> phoneOrEmailSet = userUids.keySet();
        QFilter userInfoFilter = (new QFilter("phone", "in", phoneOrEmailSet)).or(new QFilter("email", "in", phoneOrEmailSet));
        // Users are matched by phone or email against the uid keys, excluding the ids in blackArr.
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "isregisted,phone,fuid,email", new QFilter[] { userInfoFilter,new QFilter("id", "not in", Arrays.asList(blackArr))});
        if (users == null || users.length <= 0)
            return;
        List<Long> userIds = new ArrayList<>();
        for (DynamicObject user : users) {
            user.set("isregisted", Boolean.valueOf(true));
            Object uid = user.get("fuid");
            String newUid = userUids.get(user.getString("phone"));
            if (StringUtils.isBlank(newUid))
                newUid = userUids.get(user.getString("email"));
            // Only users whose uid differs get it rewritten and their id queued for history; every
            // loaded user is still marked registered. An exception while queueing is logged and
            // the loop moves on.
            if (StringUtils.isNotBlank(newUid) && !newUid.equals(String.valueOf(uid)))
                try {
                    userIds.add(Long.valueOf(Long.parseLong(user.getPkValue().toString())));
                    user.set("fuid", newUid);
                    if (isManual) {
                        LicenseServiceHelper.addLog(ResManager.loadKDString("更新用户信息", "UpdateLicGroupUser_23", "bos-license-business", new Object[0]), String.format(ResManager.loadKDString("%1$suid由%2$s改为%3$s", "UpdateLicGroupUser_25", "bos-license-business", new Object[0]), new Object[] { user.getLocaleString("name").getDefaultItem(), uid, newUid }));
                        continue;
                    }
                } catch (Exception e) {
                    logger.error("UpdateLicGroupUser.updateDataInfo : e = " + e);
                }
        }
        try {
            // History is saved before the users. A failure is logged, recorded for manual runs and
            // rethrown, so the user save below does not happen.
            UserHistoryUtils.saveUserHistory(userIds);
        } catch (Exception e) {
            if (isManual) {
                String opDescription = String.format(ResManager.loadKDString("保存人员历史信息有误：%1$s", "UpdateLicGroupUser_26", "bos-license-business", new Object[0]), new Object[] { e.getMessage() });
                LicenseServiceHelper.addLog(UPDATE_LIC_FILE, opDescription);
                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("3");
                licenseSyncDetailLog.setOperation(this.UPDATE_LIC_FILE);
                licenseSyncDetailLog.setDescription(opDescription);
                licenseSyncDetailLog.setSuccess(false);
                List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
                logs.add(licenseSyncDetailLog);
                licenseSyncLog.setSuccess(Boolean.valueOf(false));
                LicenseLogUtil.addLicSyncLog(licenseSyncLog);
            }
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        }
        try {
            // All loaded users are saved in one call using the first user's entity type.
            SaveServiceHelper.save(users[0].getDataEntityType(), users);
        } catch (Exception e) {
            if (isManual) {
                String opDescription = String.format(ResManager.loadKDString("保存人员历史信息有误：%1$s", "UpdateLicGroupUser_26", "bos-license-business", new Object[0]), new Object[] { e.getMessage() });
                LicenseServiceHelper.addLog(UPDATE_LIC_FILE, opDescription);
                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("3");
                licenseSyncDetailLog.setOperation(this.UPDATE_LIC_FILE);
                licenseSyncDetailLog.setDescription(opDescription);
                licenseSyncDetailLog.setSuccess(false);
                List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
                logs.add(licenseSyncDetailLog);
                licenseSyncLog.setSuccess(Boolean.valueOf(false));
                LicenseLogUtil.addLicSyncLog(licenseSyncLog);
            }
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        }
    }

    /**
     * Parses the plain-text registered-user list. Records are separated by ";" and fields by ",",
     * in the order uid, name, account, version, solution, groups, hash, phone; missing trailing
     * fields read as "". Every listed group number, feature groups included, increments
     * groupCount. Only records with both a uid and a phone-or-email value reach userUids, and only
     * their non-feature groups reach the phone or email map.
     */
    private void computeUserGroup(Object regUsers, Map<String, Set<String>> phoneGroupMap, Map<String, Set<String>> emailGroupMap, Map<String, String> userUids, Map<String, Integer> groupCount) {
        if (regUsers == null)
            return;
        String[] regUserArr = regUsers.toString().split(";");
        if (regUserArr == null || regUserArr.length == 0)
            return;
        Set<String> featureGroupNumber = getFeatureGroupNumber();
        for (String regUser : regUserArr) {
            String[] regUserCols = regUser.split(",");
            int size = regUserCols.length;
            int i = 0;
            // Example: "u1,n1,acc,v,s,G1|G2,h,p1" yields uid u1 and groups G1 and G2. Since p1 is
            // not an email, it also yields the phoneGroupMap entry p1 -> {G1, G2} and the userUids
            // entry p1 -> u1.
            String cloudUuId = cnulls((i < size) ? regUserCols[i] : "");
            String uName = cnulls((++i < size) ? regUserCols[i] : "");
            String account = cnulls((++i < size) ? regUserCols[i] : "").toLowerCase();
            String version = cnulls((++i < size) ? regUserCols[i] : "");
            String solution = cnulls((++i < size) ? regUserCols[i] : "");
            String group = cnulls((++i < size) ? regUserCols[i] : "");
            String infoHash = cnulls((++i < size) ? regUserCols[i] : "");
            String phone = cnulls((++i < size) ? regUserCols[i] : "");
            // An empty groups field splits into one empty string, which is counted in groupCount
            // under the key "" but never assigned.
            List<String> groupList = Arrays.asList(group.split("\\|"));
            List<String> groupListIgnoreFeatureGroup = new ArrayList<>(groupList.size());
            for (String groupNum : groupList) {
                if (!featureGroupNumber.contains(groupNum) && !"".equals(groupNum))
                    groupListIgnoreFeatureGroup.add(groupNum);
                Integer count = groupCount.get(groupNum);
                if (count == null)
                    count = Integer.valueOf(0);
                count = Integer.valueOf(count.intValue() + 1);
                groupCount.put(groupNum, count);
            }
            // Records lacking phone or uid are skipped only after their groups were counted.
            if (StringUtils.isBlank(phone) || StringUtils.isBlank(cloudUuId))
                continue;
            userUids.put(phone, cloudUuId);
            if (!CollectionUtils.isNotEmpty(groupListIgnoreFeatureGroup))
                continue;
            // The last field may hold an email instead of a phone; StringUtils.isEmail routes such
            // values to emailGroupMap.
            if (StringUtils.isEmail(phone)) {
                emailGroupMap.computeIfAbsent(phone, k -> new HashSet<>()).addAll(groupListIgnoreFeatureGroup);
                continue;
            }
            phoneGroupMap.computeIfAbsent(phone, k -> new HashSet<>()).addAll(groupListIgnoreFeatureGroup);
        }
    }

    /**
     * Parses the JSON form of the registered-user list: "fields" names the columns, and each row
     * of "data" is an array read by those positions. The uid, groups, email and phone columns must
     * all be named, or the index lookup throws. Counting and feature-group filtering work as in
     * computeUserGroup.
     */
    private void computeUserGroup4KBC(Object regUsers, Map<String, Set<String>> phoneGroupMap, Map<String, Set<String>> emailGroupMap, Map<String, String> userUids, Map<String, Integer> groupCount) {
        logger.info("KBC格式许可解析中......");
        if (regUsers == null)
            return;
        JSONObject regUserJsonObj = JSON.parseObject(String.valueOf(regUsers));
        if (regUserJsonObj == null)
            return;
        Set<String> featureGroupNumber = getFeatureGroupNumber();
        JSONArray fields = regUserJsonObj.getJSONArray("fields");
        Map<String, Integer> fieldOrder = new HashMap<>(16);
        for (int index = 0; index < fields.size(); index++)
            fieldOrder.put(fields.getString(index), Integer.valueOf(index));
        JSONArray regUserArray = regUserJsonObj.getJSONArray("data");
        for (Object object : regUserArray) {
            JSONArray regUser = (JSONArray)object;
            String uid = regUser.getString(fieldOrder.get("uid").intValue());
            String groups = regUser.getString(fieldOrder.get("groups").intValue());
            String email = regUser.getString(fieldOrder.get("email").intValue());
            String phone = regUser.getString(fieldOrder.get("phone").intValue());
            List<String> groupList = Arrays.asList(groups.split("\\|"));
            List<String> groupListIgnoreFeatureGroup = new ArrayList<>(groupList.size());
            for (String groupNum : groupList) {
                if (!featureGroupNumber.contains(groupNum) && !"".equals(groupNum))
                    groupListIgnoreFeatureGroup.add(groupNum);
                Integer count = groupCount.get(groupNum);
                if (count == null)
                    count = Integer.valueOf(0);
                count = Integer.valueOf(count.intValue() + 1);
                groupCount.put(groupNum, count);
            }
            boolean isBlankPhone = StringUtils.isBlank(phone);
            if ((!isBlankPhone || !StringUtils.isBlank(email)) && !StringUtils.isBlank(uid)) {
                // The phone is the uid key when present, otherwise the email; a user with both
                // lands only in phoneGroupMap.
                userUids.put(isBlankPhone ? email : phone, uid);
                if (!CollectionUtils.isNotEmpty(groupListIgnoreFeatureGroup))
                    continue;
                if (StringUtils.isNotBlank(phone)) {
                    phoneGroupMap.computeIfAbsent(phone, (k -> new HashSet<>())).addAll(groupListIgnoreFeatureGroup);
                    continue;
                }
                if (StringUtils.isNotBlank(email))
                    emailGroupMap.computeIfAbsent(email, (k -> new HashSet<>())).addAll(groupListIgnoreFeatureGroup);
            }
        }
    }

    /**
     * Marks every assignment still in sync status '1' or '2' as failed under the given log id;
     * errors are only logged.
     */
    private void updateUserGroupExcetion(Long taskId) {
        try {
            String sql = "UPDATE " + this.userLicenseGroupTable + " SET FSYNCSTATUS = '3', FSTATUS = '0',fsynclogid = " + taskId + ",fassigntime = now() where fsyncstatus in ('1','2')";
            DB.execute(DBRoute.base, sql);
        } catch (Exception e) {
            logger.error("UpdateLicGroupUser.updateUserGroupExcetion失败", e);
        }
    }

    /**
     * Returns sub-module code -> {begindate, enddate} for one module. With ranges, the dates come
     * from the first range covering now, or from the last range scanned when none does. A range
     * lacking a date counts as valid and leaves the previous range's dates, or nulls if it is the
     * first range. Without ranges, the sub-module's own dates are used. Any parse error, such as a
     * missing subModules value, returns an empty map.
     */
    private Map<String, Map<String, Object>> getSubModules(Map<String, Object> moduleInfo, LicenseSyncLog licenseSyncLog) {
        try {
            List<Map<String, Object>> subModulesCol = (List)JSONObject.parseObject(moduleInfo.get("subModules").toString(), List.class);
            if (subModulesCol == null || subModulesCol.isEmpty())
                return new HashMap<>(0);
            Map<String, Map<String, Object>> res = new HashMap<>(subModulesCol.size());
            for (Map<String, Object> subModule : subModulesCol) {
                String productId = (String)subModule.get("productId");
                String name = (String)subModule.get("name");
                String simpleCode = (String)subModule.get("simpleCode");
                Object rentRangeObj = subModule.get("rentRange");
                if (simpleCode != null)
                    simpleCode = simpleCode.trim();
                logger.info("productId: " + productId + ", name: " + name + ", simpleCode: " + simpleCode);
                // Blank codes are skipped before any date handling, so they neither appear in the
                // result nor get an expiry log.
                if (StringUtils.isBlank(simpleCode))
                    continue;
                Date now = TimeServiceHelper.now();
                boolean hit = false;
                if (null != rentRangeObj &&
                        !StringUtils.isBlank(rentRangeObj.toString()) &&
                        !((List)JSONObject.parseObject(rentRangeObj.toString(), List.class)).isEmpty()) {
                    List<Map<String, Object>> rentRanges = (List<Map<String, Object>>)JSONObject.parseObject(rentRangeObj.toString(), List.class);
                    Date beginDate = null;
                    Date endDate = null;
                    for (Map<String, Object> rentRange : rentRanges) {
                        Object beginDateObj = rentRange.get("beginDate");
                        Object endDateObj = rentRange.get("endDate");
                        // A range missing either date counts as currently valid and stops the
                        // scan.
                        if (null == beginDateObj || null == endDateObj) {
                            hit = true;
                            break;
                        }
                        beginDate = LicenseUpdateService.parseObject2Date(beginDateObj);
                        endDate = LicenseUpdateService.parseObject2EndDate(endDateObj);
                        if (!now.after(beginDate) || !now.before(endDate))
                            continue;
                        hit = true;
                        break;
                    }
                    // Records whatever beginDate and endDate hold after the scan; the method
                    // comment says which range that is.
                    putRes(res, simpleCode, beginDate, endDate);
                } else {
                    Object beginDateObj = subModule.get("beginDate");
                    Object endDateObj = subModule.get("endDate");
                    Date beginDate = null;
                    Date endDate = null;
                    if (null == beginDateObj || null == endDateObj) {
                        hit = true;
                    } else {
                        beginDate = LicenseUpdateService.parseObject2Date(beginDateObj);
                        endDate = LicenseUpdateService.parseObject2EndDate(endDateObj);
                        if (now.after(beginDate) && now.before(endDate))
                            hit = true;
                    }
                    putRes(res, simpleCode, beginDate, endDate);
                }
                // Expired sub-modules still appear in the result with their dates; only the log
                // differs. Codes unknown to lic_module produce no log.
                if (!hit) {
                    DynamicObject module = QueryServiceHelper.queryOne("lic_module", "name", new QFilter[] { new QFilter("number", "=", simpleCode) });
                    if (null == module)
                        continue;
                    String opDescription = String.format(ResManager.loadKDString("%1$s（%2$s）模块已到期。", "UpdateLicGroupUser_50", "bos-license-business", new Object[0]), new Object[] { module.getString("name"), simpleCode });
                    LicenseServiceHelper.addLog(UPDATE_LIC_FILE, opDescription);
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setLogType("3");
                    licenseSyncDetailLog.setOperation(UPDATE_LIC_FILE);
                    licenseSyncDetailLog.setDescription(opDescription);
                    licenseSyncDetailLog.setSuccess(false);
                    List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
                    if (null != logs)
                        logs.add(licenseSyncDetailLog);
                    // The overall sync log is marked successful here, while the expiry entry
                    // itself is logged with success false.
                    licenseSyncLog.setSuccess(true);
                }
            }
            return res;
        } catch (Exception e) {
            // Logged at info level. The log text treats a failure as an older license format, and
            // the caller then sees no sub-modules for the module.
            logger.info("解析许可模块信息异常，可能是旧的许可格式:" + e.getMessage(), e);
            return new HashMap<>(0);
        }
    }

    /**
     * Dates may be null; they reach group2Module2Info as stored.
     */
    private void putRes(Map<String, Map<String, Object>> res, String simpleCode, Object beginDateObj, Object endDateObj) {
        Map<String, Object> dateMap = new HashMap<>();
        dateMap.put("begindate", beginDateObj);
        dateMap.put("enddate", endDateObj);
        res.put(simpleCode, dateMap);
    }

    /**
     * Count-only check that compares, per group, the rows in sync status '1' with the purchased
     * seats. Assigned groups missing from the license are failed entirely, and surplus rows beyond
     * the seats are failed starting with the most recently assigned. An empty license fails every
     * row. groupCount gets min(purchased, assigned), keyed by group id string.
     */
    private void updateUser4CtrlAmountLic(Map<String, Object> groupAll, Map<String, Integer> groupCount, Map<String, Long> licGroupInfo, boolean isManual, LicenseSyncLog licenseSyncLog) {
        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
        Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
        Map<Long, String> groupIdAndNumber = LicenseGroupUtil.getAllGroupIdAndNumber();
        Map<String, String> groupNumAndId = LicenseGroupUtil.getAllLicGroupNumberAndId();
        Set<Long> reduceModuleGruopIds = new HashSet<>(groupAll.size());
        Map<Long, Integer> overRangeGroupIdAndOverCountMap = new HashMap<>(16);
        String sql = "SELECT tlu.fgroupid fgroupid, count(1) fcount from " + this.userLicenseGroupTable + " tlu where tlu.fsyncstatus = '1' GROUP BY tlu.fgroupid ";
        // The callback also seeds reduceModuleGruopIds with every assigned group id. The loop
        // below removes the purchased ones, leaving the groups that are assigned but not
        // purchased.
        Map<Long, Integer> groupAssign = DB.query(DBRoute.base, sql, k -> {
            Map<Long, Integer> groupAssigned = new HashMap<>(16);
            while (k.next()) {
                Long fgroupId = Long.valueOf(k.getLong("fgroupid"));
                reduceModuleGruopIds.add(fgroupId);
                groupAssigned.put(fgroupId, Integer.valueOf(k.getInt("fcount")));
            }
            return groupAssigned;
        });
        for (Map.Entry<String, Object> entry : groupAll.entrySet()) {
            String groupNumber = entry.getKey();
            String groupIdStr = groupNumAndId.get(groupNumber);
            if (StringUtils.isBlank(groupIdStr))
                continue;
            Long groupId = Long.valueOf(Long.parseLong(groupIdStr));
            reduceModuleGruopIds.remove(groupId);
            int sumCount = Integer.parseInt(String.valueOf(entry.getValue()));
            int assignCount = ((Integer)groupAssign.getOrDefault(groupId, Integer.valueOf(0))).intValue();
            // Example: 10 seats and 12 assigned rows store 10 and record an overflow of 2; 10
            // seats and 7 rows store 7.
            groupCount.put(groupIdStr, Integer.valueOf(Integer.min(sumCount, assignCount)));
            if (assignCount > sumCount) {
                overRangeGroupIdAndOverCountMap.put(groupId, Integer.valueOf(assignCount - sumCount));
                // The "insufficient seats" message is written only for manual runs and is skipped
                // when the group has zero seats.
                if (isManual && 0 != sumCount) {
                    String opDescription = String.format(ResManager.loadKDString("%1$s站点数不足。", "UpdateLicGroupUser_36", "bos-license-business", new Object[0]), new Object[] { licenseGroup.get(groupIdStr) + "(" + groupIdAndNumber.get(groupId) + ")" });
                    LicenseServiceHelper.addLog(UPDATE_LIC_FILE, opDescription);
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setLogType("3");
                    licenseSyncDetailLog.setOperation("reduceTotal");
                    licenseSyncDetailLog.setDescription(opDescription);
                    licenseSyncDetailLog.setSuccess(false);
                    logs.add(licenseSyncDetailLog);
                }
            }
        }
        // With no purchasable group at all, every row of the assignment table is failed, and the
        // method returns before the unpurchased and overflow updates.
        if (groupAll.isEmpty()) {
            DB.execute(DBRoute.base, "UPDATE " + this.userLicenseGroupTable + " set FSYNCSTATUS = '3', FSTATUS = '0',fsynclogid = " + licenseSyncLog.getPkId());
            if (isManual) {
                String opDescription = ResManager.loadKDString("许可中无可分配分组。", "UpdateLicGroupUser_46", "bos-license-business", new Object[0]);
                LicenseServiceHelper.addLog(UPDATE_LIC_FILE, opDescription);
                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("3");
                licenseSyncDetailLog.setOperation(UPDATE_LIC_FILE);
                licenseSyncDetailLog.setDescription(opDescription);
                licenseSyncDetailLog.setSuccess(false);
                logs.add(licenseSyncDetailLog);
            }
            return;
        }
        try {
            // Runs before overflow trimming; both updates record the same sync log id.
            if (CollectionUtils.isNotEmpty(reduceModuleGruopIds)) {
                SqlBuilder updateStatusSql = new SqlBuilder();
                updateStatusSql.append("UPDATE ", new Object[0]).append(this.userLicenseGroupTable, new Object[0])
                        .append(" set FSYNCSTATUS = '3',FSTATUS = '0',fsynclogid = ", new Object[0])
                        .append(licenseSyncLog.getPkId() + " ", new Object[0])
                        .append(" WHERE ", new Object[0])
                        .appendIn("fgroupid", reduceModuleGruopIds.toArray());
                DB.execute(DBRoute.base, updateStatusSql);
            }
            if (!overRangeGroupIdAndOverCountMap.isEmpty()) {
                List<Object> errorIds = new ArrayList<>(16);
                for (Map.Entry<Long, Integer> groupInfo : overRangeGroupIdAndOverCountMap.entrySet()) {
                    Integer overCount = groupInfo.getValue();
                    Long groupId = groupInfo.getKey();
                    if (null != overCount && overCount.intValue() > 0 && null != groupId) {
                        // Picks the overCount most recently assigned rows in status '1' or '2' for
                        // the group. With an overflow of 2, the two newest assignments fail and
                        // older ones keep their seats.
                        SqlBuilder selectTopSql = new SqlBuilder();
                        selectTopSql.append("select top ", new Object[0]);
                        selectTopSql.append(String.valueOf(overCount), new Object[0]);
                        selectTopSql.append(" fid from ", new Object[0]);
                        selectTopSql.append(this.userLicenseGroupTable, new Object[0]);
                        selectTopSql.append(" where fgroupid = ", new Object[0]).append(String.valueOf(groupId), new Object[0]).append(" and ", new Object[0]);
                        selectTopSql.appendIn("fsyncstatus", new Object[] { "1", "2" });
                        selectTopSql.append(" order by fassigntime desc ", new Object[0]);
                        DB.query(DBRoute.base, selectTopSql, k -> {
                            Set<Long> result = new HashSet<>(16);
                            while (k.next())
                                result.add(Long.valueOf(k.getLong("fid")));
                            errorIds.addAll(result);
                            return result;
                        });
                    }
                }
                if (CollectionUtils.isNotEmpty(errorIds)) {
                    // BigCollHandleUtil splits the ids into batches with 5000 as its batch
                    // parameter, and each batch is updated with its own IN list.
                    int batchCount = BigCollHandleUtil.getBatchCount(5000, errorIds.size());
                    List<List<Object>> subList = BigCollHandleUtil.averageAssign(errorIds, batchCount);
                    for (List<Object> subErrorIds : subList) {
                        SqlBuilder updateStatusSql = new SqlBuilder();
                        updateStatusSql.append("UPDATE ", new Object[0]).append(this.userLicenseGroupTable, new Object[0])
                                .append(" SET FSYNCSTATUS = '3', FSTATUS = '0',fsynclogid = ", new Object[0])
                                .append(String.valueOf(licenseSyncLog.getPkId()), new Object[0])
                                .append(" WHERE ", new Object[0])
                                .appendIn("FID", subErrorIds);
                        DB.execute(DBRoute.base, updateStatusSql);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here stores the sync log with a failure description and aborts the
            // update with a KDBizException.
            logger.error("UpdateLicGroupUser.updateUser4CtrlAmountLic 更新用户许可分组状态异常", e);
            String opDescription = ResManager.loadKDString("更新用户许可分组状态异常。", "UpdateLicGroupUser_37", "bos-license-business", new Object[0]);
            licenseSyncLog.setDescription(opDescription);
            licenseSyncLog.setSuccess(false);
            LicenseLogUtil.addLicSyncLog(licenseSyncLog);
            throw new KDBizException(opDescription);
        }
    }

    /**
     * Marks the given assignment rows as synced and active; a null or empty set does nothing.
     */
    private void updateLicSyncStatus(Set<Long> successIdSet) {
        if (CollectionUtils.isEmpty(successIdSet))
            return;
        SqlBuilder updateSql = (new SqlBuilder())
                .append("UPDATE " + this.userLicenseGroupTable + " SET FSYNCSTATUS = '1', FSTATUS = '1' WHERE ", new Object[0]);
        updateSql.appendIn("FID", new ArrayList(successIdSet));
        DB.execute(DBRoute.base, updateSql);
    }

    /**
     * Derives the count-control kind from the modules. The default is "3"; a positive G_RSRI
     * licenseNum gives "2" and a positive G_CRI gives "1", and when both appear the module read
     * last decides. Outside test runs the kind is cached under "isCtrlAmount". Returns true for
     * any kind other than "3".
     */
    private boolean isCtrlAmountLicense(List<?> dataList, boolean isTest) {
        String ctrlAmountGroupType = "3";
        String type4IsCtrlAmount = LicenseCacheMrg.getType4IsCtrlAmount();
        for (Object dataMapJson : dataList) {
            Map dataMap = (Map)JSONObject.parseObject(dataMapJson.toString(), Map.class);
            Map contentMap = (Map)JSONObject.parseObject(dataMap.get("content").toString(), Map.class);
            Object moduleDetails = contentMap.get("moduleDetails");
            List<Map<String, Object>> moduleList = (List<Map<String, Object>>)JSONObject.parseObject(moduleDetails.toString(), List.class);
            for (Map<String, Object> moduleInfo : moduleList) {
                if (moduleInfo != null && moduleInfo.get("moduleName") != null) {
                    String moduleName = moduleInfo.get("moduleName").toString();
                    Object licenseNum = moduleInfo.get("licenseNum");
                    int num = 0;
                    try {
                        // An unparsable licenseNum is logged and treated as 0, so that module
                        // cannot change the kind.
                        num = Integer.parseInt(licenseNum + "");
                    } catch (Exception e) {
                        logger.error("isCtrlAmountLicense moduleName:" + moduleName + ",licenseNum" + licenseNum + "format exception");
                    }
                    if ("G_RSRI".equalsIgnoreCase(moduleName) && num > 0) {
                        ctrlAmountGroupType = "2";
                        continue;
                    }
                    if ("G_CRI".equalsIgnoreCase(moduleName) && num > 0)
                        ctrlAmountGroupType = "1";
                    continue;
                }
                logger.error("moduleInfo or moduleName is null");
            }
        }
        if (!isTest)
            LicenseCacheMrg.putCache(type4IsCtrlAmount, "isCtrlAmount", ctrlAmountGroupType);
        logger.info("UpdateLicGroupUser.isCtrlAmountLicense:ctrlAmountGroupType={}", ctrlAmountGroupType);
        return !"3".equals(ctrlAmountGroupType);
    }

    /**
     * Does nothing when isTest is true. If an entry's productTag is one isKdxk recognises, that
     * mapping is cached and the method returns at once, ignoring later entries. Otherwise a
     * positive licenseNum on PM_STD gives "1", PM_ENT "2" and PM_EXCL "3"; the last match wins,
     * and "3" is the default.
     */
    private void handleModeType(List<?> dataList, boolean isTest) {
        if (isTest)
            return;
        String type4ModeType = LicenseCacheMrg.getType4ModeType();
        String modeType = "3";
        for (Object dataMapJson : dataList) {
            Map dataMap = (Map)JSONObject.parseObject(dataMapJson.toString(), Map.class);
            Map contentMap = (Map)JSONObject.parseObject(dataMap.get("content").toString(), Map.class);
            if (isKdxk(String.valueOf(contentMap.get("productTag")), type4ModeType, true))
                return;
            Object moduleDetails = contentMap.get("moduleDetails");
            List<Map<String, Object>> moduleList = (List<Map<String, Object>>)JSONObject.parseObject(moduleDetails.toString(), List.class);
            for (Map<String, Object> moduleInfo : moduleList) {
                if (moduleInfo != null && moduleInfo.get("moduleName") != null) {
                    String moduleName = moduleInfo.get("moduleName").toString();
                    Object licenseNum = moduleInfo.get("licenseNum");
                    int num = 0;
                    try {
                        num = Integer.parseInt(licenseNum + "");
                    } catch (Exception e) {
                        logger.error("isCtrlAmountLicense moduleName:" + moduleName + ",licenseNum" + licenseNum + "format exception");
                    }
                    if ("PM_STD".equalsIgnoreCase(moduleName) && num > 0) {
                        modeType = "1";
                        continue;
                    }
                    if ("PM_ENT".equalsIgnoreCase(moduleName) && num > 0) {
                        modeType = "2";
                        continue;
                    }
                    if ("PM_EXCL".equalsIgnoreCase(moduleName) && num > 0) {
                        modeType = "3";
                    }
                    continue;
                }
                logger.info("moduleInfo or moduleName is null");
            }
        }
        logger.info("UpdateLicGroupUser.handleModeType:ModeType={}", modeType);
        LicenseCacheMrg.putCache(type4ModeType, "ModeType", modeType);
    }

    /**
     * Maps a recognised product tag to a mode type ("2" for one tag, "4" for two others) and
     * returns whether it was recognised. The value is cached only when refreshCache is true and a
     * non-blank cache type is given.
     */
    private boolean isKdxk(String productTag, String type4ModeType, boolean refreshCache) {
        String modeType = null;
        if ("SBOM-2022-1005".equals(productTag)) {
            modeType = "2";
        } else if ("PN-05-2021-0006".equals(productTag) || "PN-05-2023-0310".equals(productTag)) {
            modeType = "4";
        }
        if (null != modeType && refreshCache && !StringUtils.isBlank(type4ModeType)) {
            LicenseCacheMrg.putCache(type4ModeType, "ModeType", modeType);
            logger.info("星空旗舰 ModeType：" + modeType);
        }
        return (null != modeType);
    }

    /**
     * Handles one page of phone keys. Existing rows of enabled, unforbidden users are confirmed if
     * the license lists that group for the user's phone and failed otherwise. The groups left in
     * the sets then become new rows through addUserGroup.
     */
    private void updateUserGroup(Map<String, Long> licGroupInfo, Map<String, Set<String>> phoneGroupMap, LicenseSyncLog licenseSyncLog) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(this.userLicenseGroupEntity, "user,group.number,syncstatus,status,synclog", new QFilter[] { new QFilter("user.phone", "in", phoneGroupMap.keySet()),
                new QFilter("user.enable", "=", "1"),
                new QFilter("user.isforbidden", "=", "0") });
        // Maps phone to user id for enabled, unforbidden users outside blackArr; only these users
        // can receive new rows. When two users share a phone, the last one loaded stays in the
        // map.
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "phone", new QFilter[] { new QFilter("phone", "in", phoneGroupMap.keySet()),
                new QFilter("id", "not in", Arrays.asList(blackArr)),
                new QFilter("enable", "=", "1"),
                new QFilter("isforbidden", "=", "0")});
        Map<String, Object> phone2UserIdMap = new HashMap<>(users.length);
        if (null != users) {
            for (DynamicObject user : users) {
                String userPhone = user.getString("phone");
                phone2UserIdMap.put(userPhone, user.getPkValue());
            }
        }

        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObject user = dynamicObject.getDynamicObject("user");
                if (user != null) {
                    String userPhone = user.getString("phone");
                    String groupNumber = dynamicObject.getString("group.number");
                    Set<String> set = phoneGroupMap.get(userPhone);
                    // Removing the number both confirms the row and prevents a duplicate insert. A
                    // second row for the same user and group finds it already removed and is
                    // marked failed.
                    if (set != null && set.remove(groupNumber)) {
                        if (set.isEmpty()) {
                            phoneGroupMap.remove(userPhone);
                        } else {
                            phoneGroupMap.put(userPhone, set);
                        }
                        dynamicObject.set("syncstatus", "1");
                        dynamicObject.set("status", "1");
                    } else {
                        dynamicObject.set("syncstatus", "3");
                        dynamicObject.set("status", "0");
                        dynamicObject.set("synclog", licenseSyncLog.getPkId());
                    }
                }
            }
            // Saved before addUserGroup, so confirmations and failures are stored even if
            // inserting new rows fails.
            SaveServiceHelper.save(dynamicObjects[0].getDataEntityType(), dynamicObjects);
            addUserGroup(licGroupInfo, phoneGroupMap, phone2UserIdMap);
        } else if (phone2UserIdMap.size() > 0) {
            addUserGroup(licGroupInfo, phoneGroupMap, phone2UserIdMap);
        }
    }

    /**
     * Group numbers whose ftype is '2'. The user-list parsers count them but never assign them.
     */
    private Set<String> getFeatureGroupNumber() {
        String sql = "select fnumber from t_lic_group where ftype ='2' ";
        HashSet<String> featureNumbers = new HashSet<>(110);
        DB.query(DBRoute.base, sql, k -> {
            while (k.next()) {
                String number = k.getString("fnumber");
                featureNumbers.add(number);
            }
            return Boolean.valueOf(true);
        });
        return featureNumbers;
    }

    /**
     * Email counterpart of updateUserGroup, with the same confirm, fail and insert rules. When no
     * assignment rows match, the user map comes from getEmail2UserIdMap, which matches on email
     * alone.
     */
    private void updateUserGroup4Email(Map<String, Long> licGroupInfo, Map<String, Set<String>> emailGroupMap, LicenseSyncLog licenseSyncLog) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(this.userLicenseGroupEntity, "user,group.number,syncstatus,status,synclog", new QFilter[] { new QFilter("user.email", "in", emailGroupMap.keySet()),
                new QFilter("user.enable", "=", "1"),
                new QFilter("user.isforbidden", "=", "0")});
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "email", new QFilter[] { new QFilter("email", "in", emailGroupMap.keySet()),
                new QFilter("id", "not in", Arrays.asList(blackArr)),
                new QFilter("enable", "=", "1"),
                new QFilter("isforbidden", "=", "0")});
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            Map<String, Object> email2UserIdMap = new HashMap<>(users.length);
            for (DynamicObject user : users) {
                String userEmail = user.getString("email");
                email2UserIdMap.put(userEmail, user.getPkValue());
            }
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObject user = dynamicObject.getDynamicObject("user");
                if (user != null) {
                    String userEmail = user.getString("email");
                    String groupNumber = dynamicObject.getString("group.number");
                    Set<String> set = emailGroupMap.get(userEmail);
                    if (set != null && set.remove(groupNumber)) {
                        if (set.isEmpty()) {
                            emailGroupMap.remove(userEmail);
                        } else {
                            emailGroupMap.put(userEmail, set);
                        }
                        dynamicObject.set("syncstatus", "1");
                        dynamicObject.set("status", "1");
                    } else {
                        dynamicObject.set("syncstatus", "3");
                        dynamicObject.set("status", "0");
                        dynamicObject.set("synclog", licenseSyncLog.getPkId());
                    }
                }
            }
            SaveServiceHelper.save(dynamicObjects[0].getDataEntityType(), dynamicObjects);
            addUserGroup(licGroupInfo, emailGroupMap, email2UserIdMap);
        } else {
            Map<String, Object> email2UserIdMap = getEmail2UserIdMap(emailGroupMap.keySet());
            if (email2UserIdMap != null && email2UserIdMap.size() > 0) {
                addUserGroup(licGroupInfo, emailGroupMap, email2UserIdMap);
            }
        }
    }

    /**
     * Maps each email to a user id for every user holding one of the emails; a shared email keeps
     * the last user loaded.
     */
    private Map<String, Object> getEmail2UserIdMap(Set<String> emails) {
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_user", "email", new QFilter[] { new QFilter("email", "in", emails) });
        Map<String, Object> map = new HashMap<>(load.length);
        for (DynamicObject dynamicObject : load)
            map.put(dynamicObject.getString("email"), dynamicObject.getPkValue());
        return map;
    }

    /**
     * Builds one new assignment per key and group number left in GroupMap, skipping keys without a
     * user id and group numbers unknown to licGroupInfo. The rows are saved in one call, and an
     * assign log with the current user as operator is written for each.
     */
    private void addUserGroup(Map<String, Long> licGroupInfo, Map<String, Set<String>> GroupMap, Map<String, Object> UserIdMap) {
        // The current user id must be numeric text, or parseLong throws before anything is saved.
        Long loginUserId = Long.parseLong(RequestContext.get().getUserId());
        List<LicenseAssignLog> licenseAssignLogs = new ArrayList<>(16);
        List<DynamicObject> userGroupList = new ArrayList<>(16);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(this.userLicenseGroupEntity);
        for (Map.Entry<String, Set<String>> entry : GroupMap.entrySet()) {
            for (String groupNumber : entry.getValue()) {
                // A key without a matching user is logged once per group number, because the check
                // sits inside the group loop.
                if (!UserIdMap.containsKey(entry.getKey())) {
                    logger.info(String.format("未找到手机号或邮箱为%s的用户", new Object[] { entry.getKey() }));
                    continue;
                }
                Object userId = UserIdMap.get(entry.getKey());
                if (StringUtils.isBlank(userId)) {
                    logger.info(String.format("未找到手机号或邮箱为%s的用户", new Object[] { entry.getKey() }));
                    continue;
                }
                if (licGroupInfo.get(groupNumber) == null)
                    continue;
                DynamicObject dynamicObject = new DynamicObject(type);
                dynamicObject.set("user", userId);
                dynamicObject.set("group", licGroupInfo.get(groupNumber));
                dynamicObject.set("syncstatus", Integer.valueOf(1));
                dynamicObject.set("status", Integer.valueOf(1));
                dynamicObject.set("assigntime", TimeServiceHelper.now());
                // New rows start synced and active, with licensesource 3 and the current time as
                // assign time.
                dynamicObject.set("licensesource", Integer.valueOf(3));
                userGroupList.add(dynamicObject);
                LicenseAssignLog licenseAssignLog = new LicenseAssignLog(TimeServiceHelper.now(), loginUserId, (Long)userId, "", 3, 0, licGroupInfo.get(groupNumber), true);
                licenseAssignLogs.add(licenseAssignLog);
            }
        }
        // Assign logs are written only after the rows are saved, and only when at least one row
        // was built.
        if (userGroupList != null && userGroupList.size() > 0) {
            SaveServiceHelper.save(type, userGroupList.toArray());
            ILicenseService service = ServiceFactory.getService(ILicenseService.class);
            service.addAssignLogs(licenseAssignLogs);
        }
    }

    /**
     * Turns null into "", so the user-list parsers can call string methods on any field.
     */
    private String cnulls(String str) {
        return (str == null) ? "" : str;
    }

    /**
     * Runs Incc.in once under the key "synUserGroup" through ThreadPools, carrying the request
     * context, and logs the start and end times in milliseconds.
     */
    private void checkAndRepairLicJar() {
        ThreadPools.executeOnceIncludeRequestContext("synUserGroup",
                new Runnable() {
                    public void run() {
                        UpdateLicGroupUser.logger.info("incc start:" + System.currentTimeMillis());
                        Incc incc = new Incc();
                        incc.in();
                        UpdateLicGroupUser.logger.info("incc end:" + System.currentTimeMillis());
                    }
                });
    }
}
