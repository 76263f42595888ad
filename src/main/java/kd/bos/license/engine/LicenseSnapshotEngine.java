/*
 * Backs up the license tables into one encrypted snapshot row and rebuilds them from such a row,
 * then reconciles users' license assignments against the restored group totals. backUp reads
 * licenses, details and group apps with a single joined query and folds the rows into a
 * LicenseGeneralSnapshot tree. It serializes and AES-encrypts that tree and replaces the stored
 * row of the same snapshot type while holding a per-account distributed lock. restore reads a
 * stored row and passes it to restoreSnap, which works inside a transaction and a reentrant lock.
 * restoreSnap rebuilds lic_license objects, clears and re-saves the license tables, recounts or
 * fails over-limit assignments, refreshes caches and can post the same payload to the tenant's
 * other accounts. The public release methods fail or delete assignment rows for feature groups,
 * users with a blank unique field, and disabled or forbidden users.
 */
package kd.bos.license.engine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.license.LicenseServiceUtil;
import kd.bos.license.LicenseUpdateService;
import kd.bos.license.UpdateLicCom;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.updatelic.UserLicenseGroup;
import kd.bos.license.config.AESUtil;
import kd.bos.license.pojo.LicenseDetailSnapshot;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.pojo.LicenseGroupAppSnapshot;
import kd.bos.license.pojo.LicenseSnapshot;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicGroupRuntimeUtil;
import kd.bos.license.util.LicModuleRuntimeUtil;
import kd.bos.license.util.LicenseEnvironmentUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseLogUtil;
import kd.bos.license.util.LicenseUpdateUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserIndexUtil;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

public class LicenseSnapshotEngine {
    /**
     * Property keys shared by the entity reads and writes below; PROP_GROUP names the group field
     * of a license detail row, and PROP_NAME, PROP_PHONE and PROP_EMAIL copy user contact fields
     * into sync log entries.
     */
    private static final String PROP_GROUP = "group";
    private static final String PROP_PHONE = "phone";
    private static final String PROP_EMAIL = "email";
    private static final String PROP_NAME = "username";
    private static final String PROP_SYNCSTATUS = "syncstatus";
    /**
     * PROP_STATUS is the enabled flag of lic_stddevcfg records, stored as the strings "true" and
     * "false".
     */
    private static final String PROP_STATUS = "status";
    private static final String ENTITY_USERLICGROUP = "lic_userlicensegroup";
    private static final String ENTITY_SNAPSHOT = "lic_snapshot";
    /**
     * Written into the comment field of standard development configs that disposeStandardDevConfig
     * disables: REDUCE_COUNT when group 252 has a positive total that is still too small,
     * REDUCE_MODULE when that group has no positive total.
     */
    private static final String REDUCE_COUNT = "reduce_count";
    private static final String REDUCE_MODULE = "reduce_module";
    private static final Log logger = LogFactory.getLog(LicenseSnapshotEngine.class);

    // region 备份
    public static boolean backUpTrial() {
        // Snapshots the trial license tables into snapshot type "1".
        return backUp(Boolean.TRUE);
    }

    /**
     * Snapshots the formal license tables into snapshot type "0"; backUpSystem below does exactly
     * the same.
     */
    public static boolean backUp() {
        return backUp(Boolean.FALSE);
    }

    public static boolean backUpSystem() {
        return backUp(Boolean.FALSE);
    }

    /**
     * Returns false for a null flag or for any failure inside the locked section. For a formal
     * backup, the legal-person assignment recomputation (when enabled) and the operation log run
     * only after the snapshot row has been written.
     */
    private static boolean backUp(Boolean isTrial) {
        if (isTrial == null) {
            return false;
        }
        // Defaults name the formal tables; trial mode swaps every table name and sets the type
        // flag to "1". The module table joined in the query is the same in both modes.
        String licenseTable = "t_lic_license";
        String licenseDetailTable = "t_lic_licensedetail";
        String licenseGroupAppsTable = "t_lic_licensegroupapps";
        String userLicenseGroupTable = "t_lic_userlicensegroup";
        String isTrialStr = "0";
        if (isTrial) {
            licenseTable = "t_lic_license_trial";
            licenseDetailTable = "t_lic_licdetail_trial";
            licenseGroupAppsTable = "t_lic_licgroupapps_trial";
            userLicenseGroupTable = "t_lic_userlicgroup_trial";
            isTrialStr = "1";
        }
        // The lock key carries the account id, so two backups of the same account run one after
        // the other. Try-with-resources closes the lock when the block ends, including when it
        // ends by an exception.
        try (DLock dlock = DLock.create("LicenseSnapShot_" + RequestContext.get().getAccountId())) {
            dlock.lock();
            StringBuilder sql = new StringBuilder();
            // The LEFT JOINs keep licenses that have no details and details that have no apps.
            // Each result row is one license, detail and app combination, and the license and
            // detail columns repeat on every row that shares them.
            sql.append("SELECT tll.ftid,tll.fid fid,tll.ftype ftype,tll.fprodinstcode fprodinstcode,tll.fproductid fproductid,tll.fproductno fproductno,tll.fsoftwarecode fsoftwarecode,tll.findustry findustry,")
                    .append("tll.fproductversion fproductversion,tll.factivedate factivedate,tll.fexpdate fexpdate,tll.fsoftwarename fsoftwarename,tll.fprodid fprodid,tll.fname fname,tll.fscenetype fscenetype,tlld.fentryid fentryid,tlld.fgroupid fgroupid,")
                    .append("tlld.ftotalcount ftotalcount,tlld.fassignedcount fassignedcount,tlld.fremaincount fremaincount,tlld.fbegindate fbegindate,tlld.fenddate fenddate,tllga.fbizappid fbizappid,tllga.fmodulebegindate,tllga.fmoduleenddate,tlm.fnumber fmodulenumber from ")
                    .append(licenseTable).append(" tll LEFT JOIN ").append(licenseDetailTable).append(" tlld on tll.fid = tlld.fid LEFT JOIN ").append(licenseGroupAppsTable).append(" tllga ON tllga.fentryid = tlld.fentryid ")
                    .append(" LEFT join t_lic_module tlm on tlm.fid = tllga.fmoduleid");

            // Folds the flat rows back into a tree. The maps keyed by license fid and detail entry
            // id make sure each parent object is built once, from its first row; later rows only
            // add children to it.
            List<LicenseSnapshot> licenseGeneralSnapshotList = DB.query(DBRoute.base, sql.toString(), rs -> {
                List<LicenseSnapshot> licenseSnapshotList = new ArrayList<>(4);
                Map<Long, LicenseSnapshot> licenseSnapshotMap = new HashMap<>(4);
                Map<Long, LicenseDetailSnapshot> licenseDetailSnapshotMap = new HashMap<>(16);
                Set<String> appSet = new HashSet<>(16);
                // appSet starts with null, "0", "" and " " already present, so these values count
                // as seen from the first row. The set is shared across all licenses and details of
                // the query.
                appSet.add(null);
                appSet.add("0");
                appSet.add("");
                appSet.add(" ");
                while (rs.next()) {
                    long id = rs.getLong("fid");
                    LicenseSnapshot licenseSnapshot = licenseSnapshotMap.get(id);
                    if (licenseSnapshot == null) {
                        String type = rs.getString("ftype");
                        String prodInstCode = rs.getString("fprodinstcode");
                        String productId = rs.getString("fproductid");
                        String productNo = rs.getString("fproductno");
                        String softwareCode = rs.getString("fsoftwarecode");
                        String industry = rs.getString("findustry");
                        String productVersion = rs.getString("fproductversion");
                        Date activeDate = rs.getDate("factivedate");
                        Date expDate = rs.getDate("fexpdate");
                        String softwareName = rs.getString("fsoftwarename");
                        String prodId = rs.getString("fprodid");
                        String name = rs.getString("fname");
                        String tid = rs.getString("ftid");
                        licenseSnapshot = new LicenseSnapshot(id, type, prodInstCode, productId, productNo, softwareCode, industry, productVersion, activeDate, expDate, softwareName, prodId, name, tid);
                        licenseSnapshot.setSceneType(rs.getString("fscenetype"));

                        licenseSnapshotMap.put(id, licenseSnapshot);
                        licenseSnapshotList.add(licenseSnapshot);
                    }

                    String entryIdStr = rs.getString("fentryid");
                    // A license without details comes back with a null entry id from the LEFT
                    // JOIN. It stays in the result with an empty detail list.
                    if (StringUtils.isEmpty(entryIdStr)) {
                        continue;
                    }
                    long entryId = Long.parseLong(entryIdStr);
                    LicenseDetailSnapshot licenseDetailSnapshot = licenseDetailSnapshotMap.get(entryId);
                    if (licenseDetailSnapshot == null) {
                        long groupId = rs.getLong("fgroupid");
                        int totalCount = rs.getInt("ftotalcount");
                        int assignCount = rs.getInt("fassignedcount");
                        int remainCount = rs.getInt("fremaincount");
                        Date beginDate = rs.getDate("fbegindate");
                        Date endDate = rs.getDate("fenddate");

                        licenseDetailSnapshot = new LicenseDetailSnapshot(groupId, totalCount, assignCount, remainCount, beginDate, endDate);
                        licenseDetailSnapshotMap.put(entryId, licenseDetailSnapshot);
                        // At this point licenseSnapshot is always the license of the current row,
                        // either taken from the map or just built, so each new detail is attached
                        // to its own license.
                        licenseSnapshot.getDetailSnapshotList().add(licenseDetailSnapshot);
                    }

                    String appId = rs.getString("fbizappid");
                    String moduleNum = rs.getString("fmodulenumber");
                    // A row is skipped only when both its app id and its module number were seen
                    // before. Because && short-circuits, the module number is recorded only when
                    // the app id was already present. Example: row (A, M1) adds an app and records
                    // A; row (A, M2) fails on A, records M2 and adds an app; a later row (A, M2)
                    // is skipped.
                    if (!appSet.add(appId) && !appSet.add(moduleNum)) {
                        continue;
                    }
                    Date moduleBeginDate = rs.getDate("fmodulebegindate");
                    // When the group-app row has no module dates, the app takes its detail's begin
                    // and end dates, so it has dates whenever its detail does.
                    if (moduleBeginDate == null) {
                        moduleBeginDate = rs.getDate("fbegindate");
                    }
                    Date moduleEndDate = rs.getDate("fmoduleenddate");
                    if (moduleEndDate == null) {
                        moduleEndDate = rs.getDate("fenddate");
                    }
                    licenseDetailSnapshot.getAppSnapshotList().add(new LicenseGroupAppSnapshot(appId,moduleNum, moduleBeginDate, moduleEndDate));
                }

                return licenseSnapshotList;
            });
            // The flags come from the temporary-license cache. A missing isShowWaterMark counts as
            // true because only "0" turns it off, while isTemLic must be exactly "1" to count as
            // true.
            LicenseGeneralSnapshot licenseSnapshot = new LicenseGeneralSnapshot();
            licenseSnapshot.setLicenseSnapshots(licenseGeneralSnapshotList);

            //添加临时许可&水印标志&场景类型
            Map<String, String> cache = LicenseCacheMrg.getCache(LicenseCacheMrg.getType4isTemporaryLicenseTrial());
            licenseSnapshot.setTempLic("1".equals(cache.get("isTemLic")));
            licenseSnapshot.setShowWaterMark(!"0".equals(cache.get("isShowWaterMark"))); // 非0即为true
            licenseSnapshot.setSceneType(cache.get("sceneType"));

            //备份
            DB.execute(DBRoute.base, "DELETE FROM T_LIC_Snapshot WHERE FSNAPSHOTTYPE = ?", new Object[]{isTrialStr});

            // The snapshot is serialized to JSON and then encrypted; restoreSnap decrypts and
            // parses it in the reverse order. FISTRIAL and FSNAPSHOTTYPE both receive the same
            // flag.
            String encrypt = AESUtil.encrypt(SerializationUtils.toJsonString(licenseSnapshot));
            DB.execute(DBRoute.base, "INSERT INTO T_LIC_Snapshot(FID, FDATA, FCREATETIME, FISTRIAL, FSNAPSHOTTYPE) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{DB.genLongId("T_LIC_Snapshot"), encrypt, new java.util.Date(), isTrialStr, isTrialStr});

        } catch (Exception e) {
            // Any exception, including one from the lock, the query or the insert, is logged and
            // reported as false. In that case the post-backup steps below do not run.
            logger.error("License Snapshot Generate Fail.", e);
            return false;
        }
        // Trial backups stop here and return true; only formal backups trigger the legal-person
        // step and the operation log.
        if (!isTrial) {
            if (LicenseServiceUtil.isEnableLegalPersonAssign()) {
                LicenseUpdateService.computeLegalPersonAssign();
            }
            AppLogInfo appLogInfo= new AppLogInfo();
            appLogInfo.setBizAppID("83bfebc8000037ac");
            appLogInfo.setBizObjID(ENTITY_SNAPSHOT);
            appLogInfo.setOpDescription(ResManager.loadKDString("许可快照备份成功","LicenseSnapshotEngine_11", "bos-license-business"));
            appLogInfo.setOpName(ResManager.loadKDString("快照备份","LicenseSnapshotEngine_12", "bos-license-business"));
            LogServiceHelper.addLog(appLogInfo);
        }
        return true;
    }

    /**
     * Maps each module number to its module id. If two rows share a number, the one read last
     * wins. restoreSnap uses this map to turn the module numbers stored in a snapshot back into
     * this environment's ids.
     */
    private static Map<String, String> getAllModules() {
        return DB.query(DBRoute.base, "select fid, fnumber from t_lic_module", rs -> {
            Map<String, String> result = new HashMap<>(1024);
            while (rs.next()) {
                result.put(rs.getString("fnumber"), rs.getString("fid"));
            }
            return result;
        });
    }
    // endregion 备份

    // region 恢复
    public static boolean restoreTrial() {
        // Restores from the trial snapshot, type "1", and publishes the result to the other
        // accounts.
        return restore(Boolean.TRUE, null, true);
    }

    public static boolean restore() {
        // Restores from the formal snapshot, type "0", and publishes the result to the other
        // accounts.
        return restore(Boolean.FALSE, null, true);
    }

    public static boolean restoreTrial(List<UserLicenseGroup> errorData, boolean isPublish) {
        // Trial restore that passes errorData on to the assignment check and lets the caller
        // choose whether to publish.
        return restore(Boolean.TRUE, errorData, isPublish);
    }

    /**
     * The restore runs inside the query callback, so restoreSnap executes while the result set is
     * still open, and only the first row returned is used. Returns false when no row exists or
     * when restoreSnap fails. On success the applied payload is stored as a type "2" snapshot with
     * istrial "0", even for a trial restore, and it replaces any earlier type "2" row.
     */
    private static boolean restore(Boolean isTrial, List<UserLicenseGroup> errorData, boolean isPublish) {
        String sql = "select FDATA from T_LIC_Snapshot where fsnapshottype = '0'";
        if (isTrial) {
            sql = "select FDATA from T_LIC_Snapshot where fsnapshottype = '1'";
        }
        // 查库未查到数据返回false
        Map<String, Object> restoreResult = DB.query(DBRoute.base, sql, rs -> {
            Map<String, Object> result = new HashMap<>(2);
            if (rs.next()) {
                String data = rs.getString("FDATA");
                result.put("data", data);
                boolean isSucc = restoreSnap(data, isPublish, errorData);
                result.put("success", isSucc);
                return result;
            }
            return result;
        });
        // An empty map means the query found no row, and in that case restoreSnap never ran.
        if (null == restoreResult || restoreResult.isEmpty()) {
            return false;
        }
        String data = (String) restoreResult.get("data");
        Object success = restoreResult.get("success");
        if (null == success || !(Boolean) success) {
            return false;
        }
        // 保存本次最新快照
        DeleteServiceHelper.delete(ENTITY_SNAPSHOT, new QFilter("snapshottype", "=", "2").toArray());
        DynamicObject snapshot = BusinessDataServiceHelper.newDynamicObject(ENTITY_SNAPSHOT);
        snapshot.set("createtime", TimeServiceHelper.now());
        snapshot.set("data", data);
        snapshot.set("istrial", "0");
        snapshot.set("snapshottype", "2");
        SaveServiceHelper.save(new DynamicObject[]{snapshot});
        return true;
    }

    private static boolean restoreSnap(String data, boolean isPublish, List<UserLicenseGroup> errorData) {
        // Every outcome adds one detail entry to this log and persists it through LicenseLogUtil.
        // The fresh global id is also stamped as fsynclogid on the assignment rows that the
        // reconciliation fails.
        LicenseSyncLog log = new LicenseSyncLog();
        log.setPkId(DB.genGlobalLongId());
        log.setOperation(ResManager.loadKDString("更新许可", "LicenseSnapshotEngine_13", "bos-license-business"));
        List<LicenseSyncDetailLog> logs = log.getLogs();
        // An empty payload is logged as a failure and returns before any lock or transaction is
        // opened.
        if (StringUtils.isEmpty(data)) {
            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
            licenseSyncDetailLog.setLogType("3");
            licenseSyncDetailLog.setOperation(ResManager.loadKDString("更新许可文件", "LicenseSnapshotEngine_0", "bos-license-business"));
            licenseSyncDetailLog.setDescription(ResManager.loadKDString("许可备份为空", "LicenseSnapshotEngine_14", "bos-license-business"));
            licenseSyncDetailLog.setSuccess(Boolean.FALSE);
            logs.add(licenseSyncDetailLog);
            LicenseLogUtil.addLicSyncLog(log);
            return false;
        }

        LicenseGeneralSnapshot snapshot = null;

        // 推送其它数据中心用
        Map<String, String> map = new HashMap<>(2);

        // 加个事务
        try (TXHandle h = TX.required("lic_snapshot_restore")) {
            // Unlike the backup lock, this lock name carries no account id. Because the lock is
            // reentrant, a nested acquisition by the same holder does not block.
            try (DLock dlock = DLock.createReentrant("lic_snapshot_restore")) {
                dlock.lock();
                //获取所有模块
                Map<String, String> allModules = getAllModules();

                //记录处理的时候是否为控制数量许可
                String ctrlAmountGroupType = "3";
                boolean isCtrlAmountLicense = false;

                //当前授权版所有分组总数
                Map<Long, Integer> groupSum = new HashMap<>(32);
                // 推送其它数据中心
                map.put("s", data);
                // The stored text is decrypted first. If SerializationUtils cannot parse the JSON,
                // fastjson parses it into the same class instead.
                String snapshotStr = AESUtil.decrypt(data);
                // 降级兼容
                try {
                    snapshot = SerializationUtils.fromJsonString(snapshotStr, LicenseGeneralSnapshot.class);
                } catch (Exception e) {
                    snapshot = JSON.parseObject(snapshotStr, LicenseGeneralSnapshot.class);
                }

                boolean isTempLic = snapshot.isTempLic();
                snapshot.isShowWaterMark();
                //场景类型兼容，之前没有版本的情况下，如果是临时许可，则人为覆盖为场景类型为 TEMP
                String sceneType = StringUtils.isBlank(snapshot.getSceneType()) && isTempLic ? "TEMP" : snapshot.getSceneType();

                List<LicenseSnapshot> licenseSnapshots = snapshot.getLicenseSnapshots();
                // An empty snapshot throws before clearLicenseData runs, so the catch rolls back
                // and returns false with the existing license tables untouched.
                if (licenseSnapshots == null || licenseSnapshots.isEmpty()) {
                    throw new KDBizException("License snapshot is null or empty.");
                }

                // srcVer is the version before the restore. desVer becomes the product version of
                // the last license whose prodid is one of the two listed codes; otherwise it stays
                // equal to srcVer, which keeps the V4 upgrade check below false.
                String srcVer = LicenseServiceHelper.getProductVersion();
                String desVer = srcVer;

                List<DynamicObject> licenses = new ArrayList<>(licenseSnapshots.size());
                for (LicenseSnapshot licenseSnapshot : licenseSnapshots) {
                    // Each license is rebuilt with its snapshot id, so saving after the delete
                    // recreates the rows with their previous primary keys.
                    DynamicObject license = BusinessDataServiceHelper.newDynamicObject("lic_license");
                    license.set("id", licenseSnapshot.getId());
                    license.set("type", licenseSnapshot.getType());
                    license.set("prodinstcode", licenseSnapshot.getProdinstcode());
                    license.set("product", licenseSnapshot.getProductid());
                    license.set("productno", licenseSnapshot.getProductno());
                    license.set("softwarecode", licenseSnapshot.getSoftwarecode());
                    license.set("industry", licenseSnapshot.getIndustry());
                    String productVersion = licenseSnapshot.getProductversion();
                    license.set("productversion", productVersion);
                    license.set("name", licenseSnapshot.getName());
                    String softwareName = licenseSnapshot.getSoftwarename();
                    license.set("softwarename", softwareName);
                    String prodid = licenseSnapshot.getProdid();
                    license.set("prodid", prodid);
                    if ("1I6COPY94UBO".equals(prodid)
                            || "1I6CUBKTC4GY".equals(prodid)) {
                        desVer = productVersion;
                    }
                    license.set("activedate", licenseSnapshot.getActivedate());
                    // Expiry dates, detail end dates and module end dates are all moved to
                    // 23:59:59 of their day by parseObject2EndDate.
                    license.set("expdate", parseObject2EndDate(licenseSnapshot.getExpdate()));
                    String tid = licenseSnapshot.getTid();
                    // tid is set only when the snapshot has one; otherwise the entity keeps its
                    // default value.
                    if (StringUtils.isNotEmpty(tid)) {
                        license.set("tid", tid);
                    }

                    // 设置场景类型
                    license.set("scenetype", licenseSnapshot.getSceneType());

                    licenses.add(license);

                    List<LicenseDetailSnapshot> detailSnapshotList = licenseSnapshot.getDetailSnapshotList();
                    // A license without details is still saved, with an empty detail collection.
                    if (detailSnapshotList == null || detailSnapshotList.isEmpty()) {
                        continue;
                    }

                    DynamicObjectCollection licensedetailCol = license.getDynamicObjectCollection("lic_licensedetail");
                    DynamicObjectType licenseDetailType = licensedetailCol.getDynamicObjectType();
                    for (LicenseDetailSnapshot licenseDetailSnapshot : detailSnapshotList) {
                        long groupId = licenseDetailSnapshot.getGroupId();
                        // backUp reads a null fgroupid as 0, because getLong returns 0 for SQL
                        // NULL, so details without a group are dropped here.
                        if (0L == groupId){
                            continue;
                        }

                        DynamicObject licensedetail = new DynamicObject(licenseDetailType);
                        licensedetail.set(PROP_GROUP, groupId);
                        //数量许可分组
                        if (groupId == 186L || groupId == 187L) {
                            isCtrlAmountLicense = true;
                            //优先处理可控数量
                            if (groupId == 187L) {
                                ctrlAmountGroupType = "1";
                            } else if (!ctrlAmountGroupType.equals("1")) {
                                ctrlAmountGroupType = "2";
                                //更新数量控制过期时间
                                putLicExpireTimeCache();
                            }
                        }

                        int totalcount = licenseDetailSnapshot.getTotalcount();
                        // Assigned and remaining counts are copied as stored. For
                        // quantity-controlled licenses they are overwritten by the batch update
                        // after reconciliation.
                        groupSum.put(groupId, totalcount);
                        licensedetail.set("totalcount", totalcount);
                        licensedetail.set("assignedcount", licenseDetailSnapshot.getAssignedcount());
                        licensedetail.set("remaincount", licenseDetailSnapshot.getRemaincount());
                        licensedetail.set("begindate", licenseDetailSnapshot.getBegindate());
                        licensedetail.set("enddate", parseObject2EndDate(licenseDetailSnapshot.getEnddate()));
                        licensedetailCol.add(licensedetail);

                        List<LicenseGroupAppSnapshot> appSnapshotList = licenseDetailSnapshot.getAppSnapshotList();
                        if (appSnapshotList == null || appSnapshotList.isEmpty()) {
                            continue;
                        }
                        DynamicObjectCollection licensegroupapps = licensedetail.getDynamicObjectCollection("licensegroupapps");
                        DynamicObjectType licGroupAppsType = licensegroupapps.getDynamicObjectType();
                        for (LicenseGroupAppSnapshot licenseGroupAppSnapshot : appSnapshotList) {
                            String bizapp = licenseGroupAppSnapshot.getBizapp();
                            // Module numbers from the snapshot become this environment's module
                            // ids, and an unknown number gives null. A null module with a
                            // non-empty bizapp aborts and rolls back the whole restore; a null
                            // module with an empty bizapp is saved as is.
                            String module = allModules.get(licenseGroupAppSnapshot.getModule());
                            if (StringUtils.isEmpty(module) && StringUtils.isNotEmpty(bizapp)) {
                                throw new KDBizException("module is null but bizapp is not null.");
                            }
                            DynamicObject licGroupAppObj = new DynamicObject(licGroupAppsType);
                            licGroupAppObj.set("bizapp", bizapp);
                            licGroupAppObj.set("module", module);

                            java.util.Date moduleBeginDate = licenseGroupAppSnapshot.getModuleBeginDate();
                            if (moduleBeginDate == null) {
                                moduleBeginDate = licensedetail.getDate("begindate");
                            }
                            java.util.Date moduleEndDate = licenseGroupAppSnapshot.getModuleEndDate();
                            if (moduleEndDate == null) {
                                moduleEndDate = licensedetail.getDate("enddate");
                            }
                            // Guarded because parseObject2EndDate given null logs the exception
                            // and returns the current time instead.
                            if (moduleEndDate != null) {
                                moduleEndDate = parseObject2EndDate(moduleEndDate);
                            }

                            licGroupAppObj.set("modulebegindate", moduleBeginDate);
                            licGroupAppObj.set("moduleenddate", moduleEndDate);

                            licensegroupapps.add(licGroupAppObj);
                        }
                    }
                }

                // The tables are cleared only after every object has been built, so a snapshot
                // that fails to convert leaves them untouched.
                clearLicenseData();

                SaveServiceHelper.save(licenses.toArray(new DynamicObject[0]));

                // Runs the user-license migration only when crossing from below 4.0 to 4.0 or
                // above. Example: "3.5" to "4.0" runs it, while "4.0" to "4.1" does not. A
                // non-numeric version makes parseFloat throw, which fails and rolls back the
                // restore.
                if (Float.parseFloat(desVer) >= 4.0f && Float.parseFloat(srcVer) < 4.0f && !srcVer.equals(desVer)) {
                    updateUserLicenseData4V4();
                }
                //校验用户授权并释放用户授权
                boolean isPubTenantType = Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType());
                // UpdateLicCom receives the same sync log and errorData, so its findings are
                // recorded in this restore's log before the counts are reconciled.
                UpdateLicCom updateLicCom = new UpdateLicCom(errorData, log, isPubTenantType, isCtrlAmountLicense, true, false);
                updateLicCom.checkAssignData();

                //数量许可更新用户授权，普通许可更新状态
                if (isCtrlAmountLicense) {
                    // The returned map holds min(total, assigned) per group. Example: total 10
                    // with 12 assigned becomes assigned 10 and remaining 0; total 10 with 4
                    // assigned becomes 4 and 6. The update touches every detail row that has that
                    // group id.
                    Map<Long, Integer> groupAssign = updateUser4CtrlAmountLic(groupSum, true, log);
                    // 数量许可重新更新分组的使用量
                    String updateSQL = "update t_lic_licensedetail set fassignedcount = ?,fremaincount = ? where fgroupid = ?";
                    List<Object[]> paramsList = new ArrayList<>(groupAssign.size());
                    for (Map.Entry<Long, Integer> entry : groupAssign.entrySet()) {
                        Integer assignCount = entry.getValue();
                        Long groupId = entry.getKey();
                        Integer totalCount = groupSum.get(groupId);
                        // The returned map also lists groups that are absent from the snapshot,
                        // with count 0. They have no total here, so no update is built for them.
                        if (null == totalCount || null == assignCount) {
                            continue;
                        }
                        Object[] param = {assignCount, totalCount - assignCount, groupId};
                        paramsList.add(param);
                    }
                    DB.executeBatch(DBRoute.base, updateSQL, paramsList);
                } else {
                    // Licenses without quantity-controlled groups reconcile assignment statuses,
                    // across all accounts when more than one exists.
                    updateUserLicGroupStatus(groupSum, true, log);
                }

                //清理缓存
                DataEntityCacheManager cacheManager = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType("lic_license"));
                // Drops cached lic_license entities so that later reads load the restored rows.
                cacheManager.removeByDt();

                //标准开发版
                disposeStandardDevConfig(groupSum);

                //clear auth cache
                LicenseCacheMrg.clearAllCache();
                //通用能力
                LicenseEnvironmentUtil.reloadRedisCache(data);
                //计时器
                LicGroupRuntimeUtil.reloadRedisCache(data);
                //权限管理用到的userLicenseGroup缓存
                updateCurAccountBitMap();

                //关联bizapp 到模块
                LicModuleRuntimeUtil.reloadRedisCache(data);

                // 重新加载服务分组集合缓存
                LicenseCache.reloadCtrlGroup();

                // 日志
                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("3");
                licenseSyncDetailLog.setOperation(ResManager.loadKDString("更新许可文件", "LicenseSnapshotEngine_0", "bos-license-business"));
                licenseSyncDetailLog.setDescription(ResManager.loadKDString("更新许可文件成功", "LicenseSnapshotEngine_15", "bos-license-business"));
                licenseSyncDetailLog.setSuccess(Boolean.TRUE);
                logs.add(licenseSyncDetailLog);
                log.setSuccess(true);
                LicenseLogUtil.addLicSyncLog(log);

                //写日志
                AppLogInfo appLogInfo= new AppLogInfo();
                appLogInfo.setUserID(RequestContext.get().getCurrUserId());
                appLogInfo.setBizAppID("83bfebc8000037ac");
                appLogInfo.setBizObjID(ENTITY_SNAPSHOT);
                appLogInfo.setOpDescription(ResManager.loadKDString("许可更新成功","LicenseSnapshotEngine_16", "bos-license-business"));
                appLogInfo.setOpName(ResManager.loadKDString("更新许可","LicenseSnapshotEngine_13", "bos-license-business"));
                appLogInfo.setOrgID(RequestContext.get().getOrgId());
                LogServiceHelper.addLog(appLogInfo);
            } catch (Exception ex) {
                // Any exception above lands here, including the KDBizException thrown by
                // updateUser4CtrlAmountLic. Caches are cleared, the transaction is marked for
                // rollback, and the failure is logged with its message cut to 255 characters; a
                // 300-character message keeps only its first 255.
                logger.error("License Snapshot Restore Fail.", ex);

                LicenseCacheMrg.clearAllCache();
                h.markRollback();

                log.setSuccess(false);
                log.setDescription(ResManager.loadKDString("许可更新失败", "LicenseSnapshotEngine_17", "bos-license-business"));

                // 日志
                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("3");
                licenseSyncDetailLog.setOperation(ResManager.loadKDString("更新许可文件", "LicenseSnapshotEngine_0", "bos-license-business"));
                String message = ex.getMessage();
                if (null != message && message.length() > 255) {
                    message = message.substring(0, 255);
                }
                licenseSyncDetailLog.setDescription(String.format(ResManager.loadKDString("许可更新失败%1$s", "LicenseSnapshotEngine_27", "bos-license-business"), message));
                licenseSyncDetailLog.setSuccess(Boolean.FALSE);
                logs.add(licenseSyncDetailLog);
                LicenseLogUtil.addLicSyncLog(log);
                return false;
            }
        }
        // Without publishing, the result is returned as soon as the local restore succeeds.
        if (!isPublish) {
            return true;
        }

        // 推送其他数据中心
        try {
            // The body is a JSON object with the single key "s" holding the encrypted payload.
            String json = JSONObject.toJSONString(map);

            String contextPath = RequestContext.get().getClientFullContextPath();
            // Adds a trailing slash when one is missing, so "…/ierp" becomes "…/ierp/" and the
            // formatted URL joins cleanly; a path that already ends in "/" is left alone.
            if (contextPath.lastIndexOf("/") != contextPath.length() - 1) {
                contextPath += "/";
            }

            String curAccountId = RequestContext.get().getAccountId();
            String tenantId = RequestContext.get().getTenantId();
            List<Account> accounts = AccountUtils.getAllAccounts(tenantId);
            Map<String, String> header = getHttpRequestJsonHeader();
            // Each other account of the tenant gets its own access token and a POST to its
            // updateBySnapshot endpoint, with the timeout values 300000 and 500000.
            for (Account account : accounts) {
                String accountId = account.getAccountId();
                // The current account is skipped because it has just been restored locally.
                if (accountId.equals(curAccountId)) {
                    continue;
                }
                String accessToken = LicenseUtil.getAccessToken4LicApi(contextPath, tenantId, accountId);
                // The header map is reused across accounts, so each iteration overwrites the
                // previous token.
                header.put("access_token", accessToken);
                String url = String.format("%skapi/v2/base/license/updateBySnapshot?accountId=%s", contextPath, accountId);
                String response = HttpClientUtils.postjson(url, header, json, 300000, 500000);
                logger.info("accountId:" + accountId + ",response:" + response);
            }
        } catch (Exception e) {
            // A failure stops the remaining pushes, but the local restore has already committed
            // and the method still returns true.
            logger.error("推送到其它数据中心失败",e);
        }

        return true;
    }

    public static boolean restoreSnap(String data, boolean isPublish) {
        // Applies an encrypted payload directly, with no errorData. On success it records the
        // payload as the type "2" latest snapshot, in the same way that restore does.
        boolean success = restoreSnap(data, isPublish, null);
        if (success) {
            // 保存本次最新快照
            DeleteServiceHelper.delete(ENTITY_SNAPSHOT, new QFilter("snapshottype", "=", "2").toArray());
            DynamicObject snapshot = BusinessDataServiceHelper.newDynamicObject(ENTITY_SNAPSHOT);
            snapshot.set("createtime", TimeServiceHelper.now());
            snapshot.set("data", data);
            snapshot.set("istrial", "0");
            snapshot.set("snapshottype", "2");
            SaveServiceHelper.save(new DynamicObject[]{snapshot});
        }
        return success;
    }

    private static void disposeStandardDevConfig(Map<Long, Integer> groupAll) {
        // Allows at most group 252's total of enabled lic_stddevcfg records, loaded ordered by
        // modifytime, and disables the rest. Example: a total of 2 with three enabled configs
        // decrements count to 1, 0 and then -1, so only the third is disabled with REDUCE_COUNT. A
        // total that is missing or 0 disables them all with REDUCE_MODULE.
        int count = 0;
        if (null != groupAll) {
            Integer total = groupAll.get(252L);
            count = null == total ? 0 : Integer.parseInt(total.toString());
        }

        DynamicObject[] licStddevcfgs = BusinessDataServiceHelper.load("lic_stddevcfg", "bizobject,modifytime,status,comment",
                new QFilter[]{new QFilter(PROP_STATUS, "=", "true")}, "modifytime");
        if (null == licStddevcfgs) {
            return;
        }
        if (0 == licStddevcfgs.length) {
            return;
        }
        String errorMessage = REDUCE_COUNT;
        // The reason is chosen before the loop decrements count: a non-positive total means the
        // group grants nothing at all.
        if (count <= 0) {
            errorMessage = REDUCE_MODULE;
        }
        List<DynamicObject> reConfigs = new ArrayList<>(16);
        for (DynamicObject licStddevcfg : licStddevcfgs) {
            if (--count < 0) {
                licStddevcfg.set(PROP_STATUS, "false");
                licStddevcfg.set("comment", errorMessage);
                reConfigs.add(licStddevcfg);
            }
        }

        if (CollectionUtils.isNotEmpty(reConfigs)) {
            SaveServiceHelper.save(reConfigs.toArray(new DynamicObject[0]));
        }
    }

    private static void updateTempLicCache(boolean isTemporaryLicense, boolean isShowWaterMark, String sceneType) {
        try {
            String type4isTemporaryLicense = LicenseCacheMrg.getType4isTemporaryLicense();
            Map<String, String> cacheMap = new HashMap<>(2);
            cacheMap.put("isTemLic", isTemporaryLicense ? "1" : "0");
            cacheMap.put("isShowWaterMark", isShowWaterMark ? "1" : "0");
            cacheMap.put("sceneType", sceneType == null ? "" : sceneType);
            LicenseCacheMrg.putCache(type4isTemporaryLicense, cacheMap);
        } catch (Exception e) {
            logger.error("更新临时许可缓存标记异常", e);
        }
    }

    /**
     * First copies every user-license-group row into the backup table, after emptying it. Then it
     * moves rows from old group ids to new ones with sync status '2' and status '0', and removes
     * duplicates. The two phases have separate try blocks, so a failed backup still lets the
     * migration run, and errors in either phase are logged rather than thrown.
     */
    private static void updateUserLicenseData4V4() {
        LicenseServiceHelper.addLog(ResManager.loadKDString("同步许可", "LicenseSnapshotEngine_18", "bos-license-business"),
                ResManager.loadKDString("执行4.0许可数据升级", "LicenseSnapshotEngine_19", "bos-license-business"));
        try {
            String sql = "DELETE FROM T_LIC_USERLICENSEGROUPBAK";
            DB.execute(DBRoute.base, sql);

            sql = "INSERT INTO T_LIC_USERLICENSEGROUPBAK(FID, FUSERID, FGROUPID, FSYNCSTATUS, FORGID) "
                    + "SELECT FID, FUSERID, FGROUPID, FSYNCSTATUS, FORGID FROM T_LIC_USERLICENSEGROUP ";
            DB.execute(DBRoute.base, sql);
        } catch (Exception e) {
            logger.error("LicenseUpdateService.updateUserLicenseData4V4() error", e);
            LicenseServiceHelper.addLog(ResManager.loadKDString("同步许可", "LicenseSnapshotEngine_18", "bos-license-business"),
                    ResManager.loadKDString("执行4.0许可数据升级前的数据备份异常，请检查用户许可分组数据。", "LicenseSnapshotEngine_20", "bos-license-business"));
        }

        try {
            String sql = "UPDATE T_LIC_USERLICENSEGROUP SET FGROUPID = 13, " + "FSYNCSTATUS = '2', FSTATUS = '0' " + "WHERE FGROUPID = 40 ";
            DB.execute(DBRoute.base, sql);

            sql = "UPDATE T_LIC_USERLICENSEGROUP SET FGROUPID = 401, " + "FSYNCSTATUS = '2', FSTATUS = '0' "
                    + "WHERE FGROUPID IN(4, 5, 23, 104, 89, 25, 111, 116) ";
            DB.execute(DBRoute.base, sql);

            sql = "UPDATE T_LIC_USERLICENSEGROUP SET FGROUPID = 406, " + "FSYNCSTATUS = '2', FSTATUS = '0' "
                    + "WHERE FGROUPID IN(34, 87, 88) ";
            DB.execute(DBRoute.base, sql);

            // Group 9 rows move to 412 only for users whose comma-separated FUSERTYPE holds 3 as a
            // whole element. The four patterns match "3", "3,x", "x,3" and "x,3,x", but not "13"
            // or "31".
            sql = "UPDATE T_LIC_USERLICENSEGROUP SET FGROUPID = 412, FSYNCSTATUS = '2', FSTATUS = '0' WHERE FGROUPID = 9 AND FUSERID IN (SELECT FID FROM T_SEC_USER WHERE (FUSERTYPE = '3' ) OR (FUSERTYPE LIKE '3,%') OR (FUSERTYPE LIKE '%,3') OR (FUSERTYPE LIKE '%,3,%')) ";
            DB.execute(DBRoute.base, sql);

            // The migration can give one user two rows for the same new group; for example, groups
            // 4 and 5 both become 401. This delete keeps only the row with the lowest FID for each
            // user and group pair.
            sql = "DELETE FROM T_LIC_USERLICENSEGROUP WHERE FID NOT IN (SELECT FID FROM (SELECT MIN(FID) FID FROM T_LIC_USERLICENSEGROUP GROUP BY FUSERID, FGROUPID)T) ";
            DB.execute(DBRoute.base, sql);
        } catch (Exception e) {
            logger.error("LicenseUpdateService.updateUserLicenseData4V4() error", e);
            LicenseServiceHelper.addLog(ResManager.loadKDString("同步许可", "LicenseSnapshotEngine_18", "bos-license-business"),
                    ResManager.loadKDString("执行4.0许可数据升级异常，请检查用户许可分组数据。", "LicenseSnapshotEngine_21", "bos-license-business"));
        }
    }

    private static Map<String, String> getHttpRequestJsonHeader() {
        // A fresh map is built on each call because the caller adds the access_token header to it.
        Map<String, String> header = new HashMap<>(4);
        header.put("Content-type", "application/json");
        header.put("charset", "utf-8");
        return header;
    }

    /**
     * 更新普通许可且非数量控制的用户许可分组状态
     *
     * @param groupAll 授权版分组数据
     */
    private static void updateUserLicGroupStatus(Map<Long, Integer> groupAll, boolean isManual, LicenseSyncLog log) {
        // With fewer than two accounts, this hands off to the quantity path, which counts rows.
        // Otherwise it counts distinct unique-characteristic values per group across every
        // account's database. Groups whose count exceeds the total keep the lowest-id rows, and
        // the other rows in the current account are flagged. Assigned groups of the current
        // account that are missing from the snapshot are failed with status '3'.
        String tenantId = RequestContext.get().getTenantId();
        String curAccountId = RequestContext.get().getAccountId();

        List<Account> accounts = AccountUtils.getAllAccounts(tenantId);
        if (CollectionUtils.isEmpty(accounts)) {
            logger.error("null == accounts 获取不到是数据中心，更新分组状态异常。");
            return;
        }
        // The configured field is later read as a column of the result set, so it must match one
        // of the selected aliases: fphone, femail or fusername.
        String characteristic = LicenseUtil.getUniqueCharacteristic().get("field");
        String characteristicNum = LicenseUtil.getUniqueCharacteristic().get("fieldNum");
        if (accounts.size() < 2) {
            updateUser4CtrlAmountLic(groupAll, isManual, log);
            return;
        }

        Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
        // The keys are parsed as numeric ids; a non-numeric key or a duplicate id makes the
        // collection throw.
        Map<Long, String> groupIdAndName = licenseGroup.entrySet().stream()
                .collect(Collectors.toMap(entry -> Long.parseLong(entry.getKey()), Map.Entry::getValue));
        Map<Long, String> groupIdAndNumber = LicenseGroupUtil.getAllGroupIdAndNumber();

        List<LicenseSyncDetailLog> logs = log.getLogs();

        Map<Long, LinkedList<Map<String, Object>>> groupAnduserLicDatas = new HashMap<>(16);
        Map<Long, Set<String>> groupAndUserCharacteristics = new HashMap<>(16);
        Set<Long> noGroup = new HashSet<>(16);
        for (Account account : accounts) {
            boolean isCurAccount = account.getAccountId().equals(curAccountId);
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(account);
            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                // Each account is read over its own JDBC connection; the finally block closes the
                // result set, statement and connection even when an error is rethrown.
                conn = MCDBUtil.getConnection(account, dataBaseProperties);
                // 准备语句
                String sql =
                        "SELECT ubi.fbitmapindex fbitmapindex, " +
                        "tlu.fid fid, " +
                        "tlu.fuserid fuserid, " +
                        "tlu.fgroupid fgroupid, " +
                        "tlu.forgid forgid, " +
                        "tlu.fassigntime fassigntime, " +
                        "tsu.fphone fphone, " +
                        "tsu.femail femail, " +
                        "tsuu.fusername fusername " +
                        "from t_lic_userlicensegroup tlu " +
                        "inner join t_lic_userbitmapindex ubi on ubi.fid = tlu.fuserid " +
                        "inner join t_sec_user tsu on tsu.fid = tlu.fuserid " +
                        "inner join t_sec_user_u tsuu on tsuu.fid = tsu.fid " +
                        "where tsu.fenable = '1' and tsuu.fisforbidden = '0' " +
                        "and tlu.fsyncstatus in ('1','2') " +
                        "order by tlu.fassigntime ";

                pstmt = conn.prepareStatement(sql);
                rs = pstmt.executeQuery();
                // 组装分组用户的分配数据<分组ID,List<用户分配数据>>
                // 过滤用户唯一标识重复的用户授权
                while (rs.next()) {
                    Map<String, Object> userLicGroup = new HashMap<>(8);
                    long userLicGroupId = rs.getLong("fid");
                    // 唯一标识为空时生成随机标识，避免空标识被合并计数
                    String userCharacteristic = rs.getString(characteristic);
                    if (kd.bos.dataentity.utils.StringUtils.isBlank(userCharacteristic)) {
                        userCharacteristic = DB.genStringId("t_lic_group");
                    }
                    userLicGroup.put("id", userLicGroupId);
                    long groupId = rs.getLong("fgroupid");
                    userLicGroup.put("userid", rs.getLong("fuserid"));
                    userLicGroup.put("groupid", rs.getLong("fgroupid"));
                    userLicGroup.put("orgid", groupId);
                    userLicGroup.put("assigntime", rs.getDate("fassigntime"));
                    userLicGroup.put("characteristic", userCharacteristic);
                    userLicGroup.put("bitmapindex", rs.getInt("fbitmapindex"));
                    groupAnduserLicDatas.computeIfAbsent(groupId, k -> new LinkedList<>()).add(userLicGroup);
                    groupAndUserCharacteristics.computeIfAbsent(groupId, k -> new HashSet<>()).add(userCharacteristic);

                    // Rows from every account feed the counts, but only the current account's rows
                    // decide which assigned groups are missing from the snapshot.
                    if (!isCurAccount) {
                        continue;
                    }
                    if (!groupAll.containsKey(groupId)) {
                        noGroup.add(groupId);
                    }
                }
            } catch (SQLException sqlExp) {
                // Both catches rethrow as KDException, so one unreadable account aborts the whole
                // reconciliation.
                logger.error(sqlExp);
                throw new KDException(sqlExp, BosErrorCode.sQLConnection,
                        ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + sqlExp.getMessage());
            } catch (Exception exp) {
                logger.error(exp);
                throw new KDException(exp, BosErrorCode.sQLConnection,
                        ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + exp.getMessage());
            } finally {
                SQLUtils.cleanup(rs, pstmt, conn);
            }
        }

        // 将所有授权集合视为未完成分配用户
        String updateUserLicStatus = "UPDATE t_lic_userlicensegroup set FSYNCSTATUS = '1', FSTATUS = '1' " +
                "WHERE fsyncstatus  in('1','2') AND FSTATUS = '0' ";
        // Runs only against the current account's base route. Any active row that is not marked
        // failed or flagged below ends the method in sync status '1'.
        DB.execute(DBRoute.base, updateUserLicStatus);

        // Only groups present in the snapshot are checked. Example: a total of 3 with
        // characteristics {a, b, c, d} gives 4 > 3, which triggers a release.
        for (Map.Entry<Long, Integer> groupCount : groupAll.entrySet()) {
            Long groupId = groupCount.getKey();
            Integer sum = groupCount.getValue();

            LinkedList<Map<String, Object>> userLicGroupList = groupAnduserLicDatas.get(groupId);
            if (null == userLicGroupList) {
                userLicGroupList = new LinkedList<>();
            }
            Set<String> userCharacteristics = groupAndUserCharacteristics.get(groupId);
            if (null == userCharacteristics) {
                userCharacteristics = new HashSet<>(16);
            }

            // 若分配用户超过分组允许最大分配数量，则释放超出部分的授权
            if (userCharacteristics.size() > sum) {
                // Sorts by assignment row id ascending so that the earliest rows keep their
                // licenses; rows with a null id sort first.
                userLicGroupList.sort((map1, map2) -> {
                    Long id1 = (Long) map1.get("id");
                    Long id2 = (Long) map2.get("id");
                    if (id1 == null && id2 == null) {
                        return 0;
                    } else if (id1 == null) {
                        return -1;
                    } else if (id2 == null) {
                        return 1;
                    }
                    return id1 < id2 ? -1 : 1;
                });

                // Takes bitmap indexes in id order until sum distinct values are held. Example:
                // sum 2 with indexes 7, 7, 9, 11 keeps {7, 9} and stops before 11.
                Set<Integer> successUserBitMapIdxs = new HashSet<>(sum);
                for (Map<String, Object> map : userLicGroupList) {
                    Integer userBitMapindex = (Integer) map.get("bitmapindex");
                    //仍然需要以id排序，截取id小的用户
                    if (successUserBitMapIdxs.size() >= sum) {
                        break;
                    }
                    successUserBitMapIdxs.add(userBitMapindex);
                }

                // The set can only be empty when the total is zero or below, and then every row of
                // the group is failed.
                if (CollectionUtils.isEmpty(successUserBitMapIdxs)) {
                    SqlBuilder updateStatus = new SqlBuilder()
                            .append("UPDATE t_lic_userlicensegroup SET FSYNCSTATUS = '3', " +
                                    "FSTATUS = '0',fsynclogid = " + log.getPkId() + ",fassigntime = now() ")
                            .append(" where fgroupid = " + groupId);
                    DB.execute(DBRoute.base, updateStatus);
                } else {
                    // 标记成功分配的用户，其他更新为失败
                    List<Long> successUsers = new ArrayList<>(successUserBitMapIdxs.size());
                    //根据使用量重新计算可用用户集合
                    Map<Integer, Long> userIdListBySet = UserIndexUtil.getUserIdListBySet(successUserBitMapIdxs);
                    for (Long userId : userIdListBySet.values()) {
                        successUsers.add(userId);
                    }
                    DataSet queryAssignData = DB.queryDataSet("queryAssignData", DBRoute.base,
                            "select fid,fuserid userId from t_lic_userlicensegroup where fgroupid = " + groupId);
                    try {
                        Set<Long> errorPkId = new HashSet<>(16);
                        while (queryAssignData.hasNext()) {
                            Row next = queryAssignData.next();
                            if (!successUsers.contains(next.getLong("userId"))) {
                                errorPkId.add(next.getLong("fid"));
                            }
                        }
                        if (!CollectionUtils.isEmpty(errorPkId)) {
                            LicenseUpdateUtil.updateLicAssignDataError(log.getPkId(),
                                    new ArrayList<>(errorPkId));
                        }
                    } finally {
                        // The DataSet is closed in finally, whether or not the flagging call
                        // throws.
                        if (queryAssignData != null) {
                            queryAssignData.close();
                        }
                    }
                }

                // The shortage is written both to the license operation log and as a failed entry
                // in the sync log.
                String opDescription = String.format(ResManager.loadKDString("%1$s站点数不足。", "LicenseSnapshotEngine_22", "bos-license-business"),
                        groupIdAndName.get(groupId) + "(" + groupIdAndNumber.get(groupId) + ")");
                LicenseServiceHelper.addLog(ResManager.loadKDString("更新许可", "LicenseSnapshotEngine_13", "bos-license-business"), opDescription);

                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("3");
                licenseSyncDetailLog.setOperation("reduceTotal");
                licenseSyncDetailLog.setDescription(opDescription);
                licenseSyncDetailLog.setSuccess(Boolean.FALSE);
                logs.add(licenseSyncDetailLog);
            }
        }

        // 未购买分组处理
        if (CollectionUtils.isEmpty(noGroup)) {
            return;
        }

        // Each assigned group missing from the snapshot gets a "not purchased" sync-log entry, and
        // then all of its rows are failed in a single update.
        for (Long groupId : noGroup) {
            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
            licenseSyncDetailLog.setLogType("3");
            licenseSyncDetailLog.setOperation("reduceGroup");
            licenseSyncDetailLog.setReason(String.format(ResManager.loadKDString("%1$s（%2$s）未购买。", "LicenseSnapshotEngine_6", "bos-license-business"), groupIdAndName.get(groupId), groupIdAndNumber.get(groupId)));
            licenseSyncDetailLog.setSuccess(Boolean.FALSE);
            logs.add(licenseSyncDetailLog);
        }

        SqlBuilder updateStatusSql = new SqlBuilder();
        updateStatusSql.append("UPDATE ").append(" T_LIC_USERLICENSEGROUP ").append(" set FSYNCSTATUS = '3',FSTATUS = '0',fsynclogid = ").append(log.getPkId() + " ").append(" WHERE ")
                .appendIn("fgroupid", noGroup.toArray());
        DB.execute(DBRoute.base, updateStatusSql);
    }

    /**
     * Rebuilds the current account's group-to-user bitmap from assignments in sync status '1'.
     * User ids are mapped to bitmap indexes through LicenseUserRelEngine, and users without an
     * index are skipped. A group whose users all lack an index gets no entry in the map passed to
     * resetCurrAccountLicUserRelBit.
     */
    private static void updateCurAccountBitMap() {
        String sql = "select fgroupid, fuserid from t_lic_userlicensegroup where fsyncstatus = '1' ";
        DB.query(DBRoute.base, sql, rs -> {
            Set<Long> userIds = new HashSet<>(1024);
            Map<Long, Set<Long>> groupUserMap = new HashMap<>(16);
            while (rs.next()) {
                long userId = rs.getLong("fuserid");
                userIds.add(userId);
                groupUserMap.computeIfAbsent(rs.getLong("fgroupid"), gid -> new HashSet<>())
                        .add(userId);
            }
            Map<Long, Integer> userBitMapIndex = LicenseUserRelEngine.getUserBitMapIndex(userIds);
            Map<Long, List<Integer>> licUserRelMap = new HashMap<>(groupUserMap.size());
            for (Map.Entry<Long, Set<Long>> entry : groupUserMap.entrySet()) {
                Long groupId = entry.getKey();
                for (Long userId : entry.getValue()) {
                    Integer index = userBitMapIndex.get(userId);
                    if (null == index) {
                        continue;
                    }
                    licUserRelMap.computeIfAbsent(groupId, gid -> new ArrayList<>())
                            .add(userBitMapIndex.get(userId));
                }
            }
            LicenseUserRelEngine.resetCurrAccountLicUserRelBit(licUserRelMap);
            return true;
        });
    }

    /**
     * Empties the license, detail and group-app tables. Each delete has its own try block, so a
     * failing delete is logged, the others still run, and no exception reaches the caller.
     */
    private static void clearLicenseData() {
        String sql = "DELETE FROM T_LIC_LICENSE";
        try {
            DB.execute(DBRoute.base, sql);
        } catch (Exception e) {
            logger.error("LicenseSnapshotEngine.clearLicenseData error", e);
        }

        sql = "DELETE FROM T_LIC_LICENSEDETAIL";
        try {
            DB.execute(DBRoute.base, sql);
        } catch (Exception e) {
            logger.error("LicenseSnapshotEngine.clearLicenseData error", e);
        }

        sql = "DELETE FROM T_LIC_LICENSEGROUPAPPS ";
        try {
            DB.execute(DBRoute.base, sql);
        } catch (Exception e) {
            logger.error("LicenseSnapshotEngine.clearLicenseData error", e);
        }
    }

    /**
     * Returns a new Date at 23:59:59 of the given day in the default time zone, keeping the
     * input's milliseconds; for example, 08:15:30.250 becomes 23:59:59.250 of the same day. For
     * null, setTime throws, the error is logged and the current time is returned.
     */
    private static java.util.Date parseObject2EndDate(java.util.Date date) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
        } catch (Exception e) {
            logger.error("日期转换异常",e);
        }
        return cal.getTime();
    }

    /**
     * 更新数量许可的用户分组
     *
     * @param groupAll 分组集合
     */
    private static Map<Long, Integer> updateUser4CtrlAmountLic(Map<Long, Integer> groupAll, boolean isManual, LicenseSyncLog log) {
        // Resets active rows to '1' and counts sync status '1' rows per group. It returns
        // min(total, assigned) for each group, with 0 for known groups that are not in the
        // snapshot. Groups with assignments but no total have all their rows failed, and groups
        // over their total have their most recently assigned overflow rows flagged.
        List<LicenseSyncDetailLog> logs = log.getLogs();
        // With no groups in the snapshot, every assignment row is failed with this log's id and
        // the current time. The empty map returned makes the caller's batch update a no-op.
        if (groupAll.isEmpty()) {
            DB.execute(DBRoute.base, "UPDATE t_lic_userlicensegroup set FSYNCSTATUS = '3', " +
                    "FSTATUS = '0',fsynclogid = " + log.getPkId() + ",fassigntime = now()");
            if (isManual) {
                String opDescription = ResManager.loadKDString("许可中无可分配分组。", "UpdateLicGroupUser_46", "bos-license-business");
                LicenseServiceHelper.addLog(ResManager.loadKDString("更新许可", "LicenseSnapshotEngine_13", "bos-license-business"), opDescription);

                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("3");
                licenseSyncDetailLog.setOperation(ResManager.loadKDString("更新许可", "LicenseSnapshotEngine_13", "bos-license-business"));
                licenseSyncDetailLog.setDescription(opDescription);
                licenseSyncDetailLog.setSuccess(Boolean.FALSE);
                logs.add(licenseSyncDetailLog);
            }

            return Collections.emptyMap();
        }

        Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
        Map<Long, String> groupIdAndName = licenseGroup.entrySet().stream()
                .collect(Collectors.toMap(entry -> Long.parseLong(entry.getKey()), Map.Entry::getValue));

        // Every group known to LicenseGroupUtil starts at 0, so the returned map also covers
        // groups the snapshot lacks.
        Map<Long, Integer> groupCount = groupIdAndName.keySet().stream().collect(Collectors.toMap(key -> key, key -> 0));
        Map<Long, String> groupIdAndNumber = LicenseGroupUtil.getAllGroupIdAndNumber();

        //将所有授权集合视为未完成分配用户
        String updateUserLicStatus = "UPDATE t_lic_userlicensegroup set FSYNCSTATUS = '1', FSTATUS = '1' "
                + "WHERE fsyncstatus  in('1','2') AND FSTATUS = '0' ";
        DB.execute(DBRoute.base, updateUserLicStatus);

        /******************* 更新用户分组状态  START *******************/
        Set<Long> reduceModuleGruopIds = new HashSet<>(groupAll.size());
        // <groupId , count>
        Map<Long, Integer> overRangeGroupIdAndOverCountMap = new HashMap<>(16);

        //1.查询用户已分配分组数
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT tlu.fgroupid fgroupid, count(1) fcount from t_lic_userlicensegroup tlu ");
        sql.append("where tlu.fsyncstatus = '1' ");
        sql.append("GROUP BY tlu.fgroupid ");

        Map<Long, Integer> groupAssign = DB.query(DBRoute.base, sql.toString(), rs -> {
            Map<Long, Integer> groupAssigned = new HashMap<>(16);
            while (rs.next()) {
                long fgroupId = rs.getLong("fgroupid");
                // 若授权版中不存在用户已分配的分组，将该分组所有已分配用户置为失败
                reduceModuleGruopIds.add(fgroupId);
                groupAssigned.put(fgroupId, rs.getInt("fcount"));
            }
            return groupAssigned;
        });

        // Removing the snapshot's groups from the assigned set leaves only the groups that have
        // assignments but no restored total.
        for (Map.Entry<Long, Integer> entry : groupAll.entrySet()) {
            Long groupId = entry.getKey();
            reduceModuleGruopIds.remove(groupId);
            int sumCount = entry.getValue();
            int assignCount = groupAssign.getOrDefault(groupId, 0);
            // Example: total 5 with 7 assigned stores 5 and records an overflow of 2; total 5 with
            // 3 assigned stores 3 and records no overflow.
            groupCount.put(groupId, Integer.min(sumCount, assignCount));
            // groupId + 超出数
            if (assignCount > sumCount) {
                overRangeGroupIdAndOverCountMap.put(groupId, assignCount - sumCount);
                if (isManual) {
                    String opDescription = String.format(ResManager.loadKDString("%1$s站点数不足。", "LicenseSnapshotEngine_22", "bos-license-business"),
                            groupIdAndName.get(groupId) + "(" + groupIdAndNumber.get(groupId) + ")");
                    LicenseServiceHelper.addLog(ResManager.loadKDString("更新许可", "LicenseSnapshotEngine_13", "bos-license-business"), opDescription);

                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setLogType("3");
                    licenseSyncDetailLog.setOperation("reduceTotal");
                    licenseSyncDetailLog.setDescription(opDescription);
                    licenseSyncDetailLog.setSuccess(Boolean.FALSE);
                    logs.add(licenseSyncDetailLog);
                }
            }
        }

        try {
            if (CollectionUtils.isNotEmpty(reduceModuleGruopIds)) {
                // 处理未购买分组对应的用户分配记录集合操作：1.更新授权分组状态 2.记录日志
                // 1.更新所有未完成分配用户分配状态
                SqlBuilder noGroupGroupAssignDataSql = new SqlBuilder();
                noGroupGroupAssignDataSql.append("update t_lic_userlicensegroup " +
                        "set fsyncstatus = '3',fstatus = '0',fsynclogid = " + log.getPkId() + ",fassigntime = now()")
                        .append(" where ")
                        .appendIn("fgroupid", reduceModuleGruopIds.toArray());
                DB.execute(DBRoute.base, noGroupGroupAssignDataSql);
                // 2.错误日志
                for (Long groupId : reduceModuleGruopIds) {
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setLogType("3");
                    licenseSyncDetailLog.setOperation("reduceGroup");
                    licenseSyncDetailLog.setReason(String.format(ResManager.loadKDString("%1$s（%2$s）未购买。", "LicenseSnapshotEngine_6", "bos-license-business"),
                            groupIdAndName.get(groupId), groupIdAndNumber.get(groupId)));
                    licenseSyncDetailLog.setDescription(ResManager.loadKDString("处理只控制数量许可用户信息", "LicenseSnapshotEngine_5", "bos-license-business"));
                    licenseSyncDetailLog.setSuccess(Boolean.FALSE);
                    logs.add(licenseSyncDetailLog);
                }
            }

            if (!overRangeGroupIdAndOverCountMap.isEmpty()) {
                // 3.处理超过可分配数量有效用户分配集合
                List<Object> errorIds = new ArrayList<>(16);
                for (Map.Entry<Long, Integer> groupInfo : overRangeGroupIdAndOverCountMap.entrySet()) {
                    Integer overCount = groupInfo.getValue();
                    Long groupId = groupInfo.getKey();
                    if (null == overCount || overCount <= 0) {
                        continue;
                    }
                    if (null == groupId) {
                        continue;
                    }
                    // Selects the overCount most recently assigned active rows of the group, so
                    // the later assignments lose their licenses and the earlier ones keep them.
                    SqlBuilder selectTopSql = new SqlBuilder();
                    selectTopSql.append("select top ");
                    selectTopSql.append(String.valueOf(overCount));
                    selectTopSql.append(" fid from ");
                    selectTopSql.append("t_lic_userlicensegroup");
                    selectTopSql.append(" where fgroupid = ");
                    selectTopSql.append(String.valueOf(groupId)).append(" and ");
                    selectTopSql.append(" fsyncstatus = '1' ");
                    selectTopSql.append(" order by fassigntime desc ");
                    DB.query(DBRoute.base, selectTopSql, rs -> {
                        Set<Long> result = new HashSet<>(16);
                        while (rs.next()) {
                            result.add(rs.getLong("fid"));
                        }
                        // Results are gathered into the errorIds list outside the lambda, and all
                        // groups' ids are flagged together in one call afterwards.
                        errorIds.addAll(result);
                        return result;
                    });
                }
                LicenseUpdateUtil.updateLicAssignDataError(log.getPkId(), errorIds);
            }
        } catch (Exception e) {
            // Any failure is logged, recorded on the sync log and rethrown as KDBizException;
            // restoreSnap's catch then rolls the restore back.
            logger.error("UpdateLicGroupUser.updateUser4CtrlAmountLic 更新用户许可分组状态异常", e);
            String opDescription = ResManager.loadKDString("更新用户许可分组状态异常。", "LicenseSnapshotEngine_23", "bos-license-business");
            log.setDescription(opDescription);
            log.setSuccess(Boolean.FALSE);
            throw new KDBizException(opDescription);
        }

        return groupCount;
    }

    /**
     * 更新用户分组同步状态
     */
    private static void updateLicSyncStatus(Set<Long> successIdSet) {
        if (CollectionUtils.isEmpty(successIdSet)) {
            return;
        }
        SqlBuilder updateSql = new SqlBuilder()
                .append("UPDATE t_lic_userlicensegroup SET FSYNCSTATUS = '1', FSTATUS = '1' WHERE ");
        updateSql.appendIn("FID", new ArrayList<>(successIdSet));
        DB.execute(DBRoute.base, updateSql);
    }

    /**
     * 释放特性分组用户授权
     *
     * @param licenseSyncLog 用户分组错误日志
     */
    public static void releaseFeatureGroupUserLic(LicenseSyncLog licenseSyncLog, String logType) {
        // Fails every assignment row, whatever its status, whose group has type '2' in
        // t_lic_group, stamping it with the log id and the current time.
        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
        String selectFeatureGroupSql = "select fid from t_lic_group where ftype ='2' ";
        Set<Long> featureGroupIds = new HashSet<>(110);
        DB.query(DBRoute.base, selectFeatureGroupSql, rs -> {
            while (rs.next()) {
                featureGroupIds.add(rs.getLong("fid"));
            }
            return true;
        });

        if (CollectionUtils.isNotEmpty(featureGroupIds)) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("UPDATE t_lic_userlicensegroup SET FSYNCSTATUS = '3',FSTATUS = '0',fsynclogid = " + licenseSyncLog.getPkId() + ",fassigntime = now() WHERE ");
            sql.appendIn("fgroupid", new ArrayList<>(featureGroupIds));
            DB.execute(DBRoute.base, sql);
        }

    }

    /**
     * 释放授权分组中唯一标识为空用户授权分组
     *
     * @param licenseSyncLog 用户授权分组同步日志
     * @param logType        日志类型
     * @param operation      操作
     */
    public static void releaseUniqueCharacteristicErrorUserLic(LicenseSyncLog licenseSyncLog, String logType, String operation) {
        // Finds active assignments, in status '1' or '2', whose user's configured unique field is
        // a single space or null. It writes one sync-log entry per distinct user and one
        // assignment log per row, then fails those rows. Any error is logged and swallowed.
        try {
            List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
            List<LicenseAssignLog> licenseAssignLogs = new ArrayList<>(10);
            Map<String, String> uniqueCharacteristic = LicenseUtil.getUniqueCharacteristic();
            String fieldNum = uniqueCharacteristic.get("fieldNum");

            String reason = String.format(ResManager.loadKDString("用户的%1$s为空。", "LicenseSnapshotEngine_28", "bos-license-business"), fieldNum);
            DynamicObject[] load = BusinessDataServiceHelper.load(ENTITY_USERLICGROUP,
                    "user,group", new QFilter[]{new QFilter("user." + fieldNum, "="," ").or(new QFilter("user." + fieldNum, "is null", "")),
                            new QFilter(PROP_SYNCSTATUS, "in", new String[]{"1", "2"})});
            if (null == load || load.length == 0) {
                return;
            }

            List errorId = new ArrayList(16);
            Set userId = new HashSet(16);
            Long loginUserId = RequestContext.get().getCurrUserId();
            for (DynamicObject dynamicObject : load) {
                DynamicObject user = dynamicObject.getDynamicObject("user");
                DynamicObject group = dynamicObject.getDynamicObject("group");
                errorId.add(dynamicObject.getPkValue());
                if (user == null) {
                    errorId.add(dynamicObject.getPkValue());
                    continue;
                }

                // The userId set keeps the sync log to one entry per user, even when that user has
                // several group rows.
                if (userId.add(user.getPkValue())) {
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                        licenseSyncDetailLog.setUser(user.getString(PROP_NAME));
                        licenseSyncDetailLog.setPhone(user.getString(PROP_PHONE));
                        licenseSyncDetailLog.setEmail(user.getString(PROP_EMAIL));
                    licenseSyncDetailLog.setLogType(logType);
                    licenseSyncDetailLog.setOperation(operation);
                    licenseSyncDetailLog.setReason(reason);
                    licenseSyncDetailLog.setDescription(reason);
                    licenseSyncDetailLog.setSuccess(false);
                    logs.add(licenseSyncDetailLog);
                }

                LicenseAssignLog licenseAssignLog = new LicenseAssignLog(TimeServiceHelper.now(), loginUserId, (Long) user.getPkValue(), reason, 0, 1, (Long) group.getPkValue(), true);
                licenseAssignLogs.add(licenseAssignLog);
            }

            if (CollectionUtils.isNotEmpty(licenseAssignLogs)) {
                ILicenseService service = ServiceFactory.getService(ILicenseService.class);
                service.addAssignLogs(licenseAssignLogs);
            }

            SqlBuilder sql = new SqlBuilder();
            sql.append("UPDATE T_LIC_USERLICENSEGROUP SET FSYNCSTATUS = '3', FSTATUS = '0' ,fsynclogid = " + licenseSyncLog.getPkId() + " ,fassigntime  = now()").append(" WHERE ");
            sql.appendIn("FID", errorId);
            // The update SQL is built unconditionally but runs only when there are ids to update.
            if (CollectionUtils.isNotEmpty(errorId)) {
                DB.execute(DBRoute.base, sql);
            }
        } catch (Exception e) {
            LicenseSnapshotEngine.logger.error("handle blank data error.", e);
        }
    }

    /**
     * 释放用户授权中被禁用的人员的用户许可
     *
     * @param licenseSyncLog
     * @param logType
     */
    public static void releaseDiasbleUserLic(LicenseSyncLog licenseSyncLog, String logType, String operation) {
        // Handles active assignments of users that are disabled (enable '0') or forbidden
        // (isforbidden '1'); rows missing a user or a group are skipped. With the delete switch
        // on, the rows are deleted and assignment logs are written. Otherwise they move to sync
        // status '4' with this log's id.
        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
        List<LicenseAssignLog> licenseAssignLogs = new ArrayList<>(10);
        Long loginUserId = RequestContext.get().getCurrUserId();

        Set<Object> deleteLicSet = new HashSet<>(10);
        boolean enableDeleteDisenableUserLic = LicenseServiceUtil.isEnableDeleteDisenableUserLic();

        String forbiddenReason = ResManager.loadKDString("用户的状态为“禁用”。", "UpdateLicGroupUser_35", "bos-license-business");
        String disableReason = ResManager.loadKDString("人员的状态为“禁用”。", "UpdateLicGroupUser_45", "bos-license-business");
        DynamicObject[] load = BusinessDataServiceHelper.load(ENTITY_USERLICGROUP,
                "user,group", new QFilter[]{new QFilter("user.enable", "=", '0').or(new QFilter("user.isforbidden", "=", '1')),
                        new QFilter(PROP_SYNCSTATUS, "in", new String[]{"1", "2"})});
        if (null != load && load.length != 0) {
            Set userId = new HashSet(10);
            for (DynamicObject dynamicObject : load) {
                DynamicObject user = dynamicObject.getDynamicObject("user");
                DynamicObject group = dynamicObject.getDynamicObject("group");
                if (user == null || group == null) {
                    continue;
                }
                // An enabled user reaching this point was selected for being forbidden, so it gets
                // the forbidden reason; a user that is not enabled gets the disabled reason.
                boolean enable = user.getBoolean("enable");

                deleteLicSet.add(dynamicObject.getPkValue());
                if (userId.add(user.getPkValue())) {
                    LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                    licenseSyncDetailLog.setUser(user.getString(PROP_NAME));
                    licenseSyncDetailLog.setPhone(user.getString(PROP_PHONE));
                    licenseSyncDetailLog.setEmail(user.getString(PROP_EMAIL));
                    licenseSyncDetailLog.setLogType(logType);
                    licenseSyncDetailLog.setOperation(operation);
                    licenseSyncDetailLog.setReason(enable ? forbiddenReason : disableReason);
                    // The description and failure flag are set only when the licenses are deleted;
                    // otherwise the entry records just the user and the reason.
                    if (enableDeleteDisenableUserLic) {

                        licenseSyncDetailLog.setDescription(ResManager.loadKDString("禁用人员自动释放许可", "LicenseSnapshotEngine_10", "bos-license-business"));
                        licenseSyncDetailLog.setSuccess(false);
                    }
                    logs.add(licenseSyncDetailLog);
                }

                if (enableDeleteDisenableUserLic) {
                    LicenseAssignLog licenseAssignLog = new LicenseAssignLog(TimeServiceHelper.now(), loginUserId, (Long) user.getPkValue(),
                            ResManager.loadKDString("禁用人员自动释放许可", "LicenseSnapshotEngine_10", "bos-license-business"), 0, 1, (Long) group.getPkValue(), true);
                    licenseAssignLogs.add(licenseAssignLog);
                }
            }

            if (CollectionUtils.isNotEmpty(licenseAssignLogs)) {
                ILicenseService service = ServiceFactory.getService(ILicenseService.class);
                service.addAssignLogs(licenseAssignLogs);
            }

            SqlBuilder sql = new SqlBuilder();
            if (enableDeleteDisenableUserLic) {
                sql.append("DELETE FROM T_LIC_USERLICENSEGROUP WHERE ");
            } else {
                sql.append("UPDATE T_LIC_USERLICENSEGROUP SET FSYNCSTATUS = '4', FSTATUS = '0' ,fsynclogid = " + licenseSyncLog.getPkId() + " ,fassigntime  = now()").append(" WHERE ");
            }
            sql.appendIn("FID", new ArrayList(deleteLicSet));
            if (CollectionUtils.isNotEmpty(deleteLicSet)) {
                DB.execute(DBRoute.base, sql);
            }

            return;
        }
    }

    /**
     * 将数量控制许可的过期时间（当前时间加三个月）存入缓存
     */
    private static void putLicExpireTimeCache() {
        // Stores the epoch milliseconds of now plus three calendar months under the key "temtime".
        // Calendar.add clamps the day, so day 31 becomes day 30 when the target month has only 30
        // days.
        java.util.Date create = TimeServiceHelper.now();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(create);
        calendar.add(Calendar.MONTH, 3);

        String isCtrlAmount = LicenseCacheMrg.getType4IsCtrlAmount();
        LicenseCacheMrg.putCache(isCtrlAmount, "temtime", String.valueOf(calendar.getTime().getTime()));
    }
}
