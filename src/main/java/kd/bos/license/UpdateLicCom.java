package kd.bos.license;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.updatelic.UserLicenseGroup;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.util.LicenseUtil;
import kd.bos.util.StringUtils;

/**
 * Checks the user assignments after a licence update and releases those that may not stay: rows
 * of feature groups, rows whose user lacks the unique characteristic and rows of disabled users.
 * The released rows are returned as error data. Assignments beyond the purchased counts are
 * trimmed by both callers right after checkAssignData (updateUser4CtrlAmountLic or
 * updateUserLicGroupStatus, newest first), so they are not handled here.
 */
public class UpdateLicCom {
    private static final String LOG_TYPE = "3";
    private static final String OPERATION = "releaseUserLic";
    private static final String TABLE = "t_lic_userlicensegroup";
    private static final String TRIAL_TABLE = "t_lic_userlicgroup_trial";

    private final List<UserLicenseGroup> errorData;
    private final LicenseSyncLog log;
    private final boolean isTest;

    public UpdateLicCom(LicenseSyncLog log, boolean isPublicCloud, boolean isCtrlAmountLicense, boolean isRelease, boolean isTest) {
        this(null, log, isPublicCloud, isCtrlAmountLicense, isRelease, isTest);
    }

    /**
     * Released rows are added to errorData (a new list when null). The checks do not depend on the
     * cloud type, the licence kind or the release flag (always true at the callers).
     */
    public UpdateLicCom(List<UserLicenseGroup> errorData, LicenseSyncLog log, boolean isPubTenantType, boolean isCtrlAmountLicense, boolean isRelease, boolean isTest) {
        this.errorData = errorData == null ? new ArrayList<>(16) : errorData;
        this.log = log;
        this.isTest = isTest;
    }

    /**
     * Live tables: the release methods of LicenseSnapshotEngine do the work and log the users they
     * release; feature-group releases are logged here. Test mode: the same checks are applied to
     * the trial table only, without assignment audit rows. A row counts as released when it was
     * active (sync status 1 or 2) before and is no longer active afterwards.
     */
    public void checkAssignData() {
        String table = isTest ? TRIAL_TABLE : TABLE;
        Map<Long, Map<String, Object>> before = queryActiveRows(table);
        if (isTest) {
            releaseTrialRows(before);
        } else {
            LicenseSnapshotEngine.releaseFeatureGroupUserLic(log, LOG_TYPE);
            LicenseSnapshotEngine.releaseUniqueCharacteristicErrorUserLic(log, LOG_TYPE, OPERATION);
            LicenseSnapshotEngine.releaseDiasbleUserLic(log, LOG_TYPE, OPERATION);
        }
        Map<Long, Map<String, Object>> after = queryActiveRows(table);
        for (Map<String, Object> row : before.values()) {
            if (after.containsKey(row.get("fid"))) {
                continue;
            }
            String reason = releaseReason(row);
            errorData.add(new UserLicenseGroup((Long) row.get("fid"), (Long) row.get("fuserid"), (Long) row.get("fgroupid"), (Long) row.get("forgid"), reason));
            if (isTest || "2".equals(row.get("ftype"))) {
                LicenseSyncDetailLog detailLog = new LicenseSyncDetailLog();
                detailLog.setUser((String) row.get("fusername"));
                detailLog.setPhone((String) row.get("fphone"));
                detailLog.setEmail((String) row.get("femail"));
                detailLog.setLogType(LOG_TYPE);
                detailLog.setOperation(OPERATION);
                detailLog.setReason(reason);
                detailLog.setDescription(reason);
                detailLog.setSuccess(false);
                log.getLogs().add(detailLog);
            }
        }
    }

    public List<UserLicenseGroup> getErrorData() {
        return errorData;
    }

    /**
     * Active assignment rows (sync status 1 or 2) by row id, with their group type and user data.
     */
    private static Map<Long, Map<String, Object>> queryActiveRows(String table) {
        String sql = "select tlu.fid fid, tlu.fuserid fuserid, tlu.fgroupid fgroupid, tlu.forgid forgid, tlg.ftype ftype, "
                + "tsu.fenable fenable, tsuu.fisforbidden fisforbidden, tsu.fphone fphone, tsu.femail femail, tsuu.fusername fusername from "
                + table + " tlu left join t_lic_group tlg on tlg.fid = tlu.fgroupid left join t_sec_user tsu on tsu.fid = tlu.fuserid "
                + "left join t_sec_user_u tsuu on tsuu.fid = tlu.fuserid where tlu.fsyncstatus in (?,?)";
        return DB.query(DBRoute.base, sql, new Object[]{"1", "2"}, rs -> {
            Map<Long, Map<String, Object>> rows = new LinkedHashMap<>(16);
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>(16);
                row.put("fid", rs.getLong("fid"));
                row.put("fuserid", rs.getLong("fuserid"));
                row.put("fgroupid", rs.getLong("fgroupid"));
                row.put("forgid", rs.getLong("forgid"));
                for (String column : new String[]{"ftype", "fenable", "fisforbidden", "fphone", "femail", "fusername"}) {
                    row.put(column, rs.getString(column));
                }
                rows.put((Long) row.get("fid"), row);
            }
            return rows;
        });
    }

    /**
     * Why an active row may not stay, in the order the engine releases them; null when it stays.
     */
    private static String releaseReason(Map<String, Object> row) {
        if ("2".equals(row.get("ftype"))) {
            return ResManager.loadKDString("特性分组不按用户分配许可。", "UpdateLicCom_0", "bos-license-business");
        }
        Map<String, String> uniqueCharacteristic = LicenseUtil.getUniqueCharacteristic();
        if (StringUtils.isBlank((String) row.get(uniqueCharacteristic.get("field")))) {
            return String.format(ResManager.loadKDString("用户的%1$s为空。", "LicenseSnapshotEngine_28", "bos-license-business"), uniqueCharacteristic.get("fieldNum"));
        }
        return disabledReason(row);
    }

    /**
     * The reason texts of releaseDiasbleUserLic: a disabled person first, then a forbidden user.
     */
    private static String disabledReason(Map<String, Object> row) {
        if (!"1".equals(row.get("fenable"))) {
            return ResManager.loadKDString("人员的状态为“禁用”。", "UpdateLicGroupUser_45", "bos-license-business");
        }
        if ("1".equals(row.get("fisforbidden"))) {
            return ResManager.loadKDString("用户的状态为“禁用”。", "UpdateLicGroupUser_35", "bos-license-business");
        }
        return null;
    }

    /**
     * Test mode: releases the rows of the trial table as the engine does on the live table. Rows of
     * disabled users get sync status '4' (or are deleted when that switch is on), the others '3'.
     */
    private void releaseTrialRows(Map<Long, Map<String, Object>> rows) {
        List<Object> failIds = new ArrayList<>(16);
        List<Object> disabledIds = new ArrayList<>(16);
        for (Map<String, Object> row : rows.values()) {
            String reason = releaseReason(row);
            if (reason != null) {
                (reason.equals(disabledReason(row)) ? disabledIds : failIds).add(row.get("fid"));
            }
        }
        updateTrialRows(failIds, "3");
        updateTrialRows(disabledIds, LicenseServiceUtil.isEnableDeleteDisenableUserLic() ? null : "4");
    }

    /**
     * Sets the sync status of the rows (status '0', this sync log), or deletes them when syncStatus is null.
     */
    private void updateTrialRows(List<Object> ids, String syncStatus) {
        if (ids.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        if (syncStatus == null) {
            sql.append("delete from " + TRIAL_TABLE + " where");
        } else {
            sql.append("update " + TRIAL_TABLE + " set fsyncstatus = ?, fstatus = ?, fsynclogid = ?, fassigntime = now() where", syncStatus, "0", log.getPkId());
        }
        DB.execute(DBRoute.base, sql.appendIn("fid", ids));
    }
}
