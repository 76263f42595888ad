package kd.bos.license.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.license.bean.LicenseSyncLog;

/**
 * Steps of a licence update: the trial tables used in high-availability mode, the sync log id
 * and the release of assignments.
 */
public class LicenseUpdateUtil {

    private static final String LICENSE_COLUMNS = "fid, ftid, fname, ftype, fprodinstcode, fproductid, fproductno, fsoftwarecode, "
            + "findustry, fproductversion, factivedate, fexpdate, fsoftwarename, fprodid, fscenetype";

    private static final String DETAIL_COLUMNS = "fid, fentryid, fgroupid, ftotalcount, fassignedcount, fremaincount, fbegindate, fenddate";

    private static final String GROUP_APPS_COLUMNS = "fdetailid, fentryid, fbizappid, fmoduleid, fmodulebegindate, fmoduleenddate";

    /**
     * Fills the trial tables with a copy of the live licence, detail, group-app and user-group
     * rows, after emptying them. The user-group copies get ids of their own, so an id always
     * names a row of one table (see updateLicAssignDataError).
     */
    public static void initTrialTable() {
        clearTrialTable();
        DB.execute(DBRoute.base, "insert into t_lic_license_trial (" + LICENSE_COLUMNS + ") select " + LICENSE_COLUMNS + " from t_lic_license");
        DB.execute(DBRoute.base, "insert into t_lic_licdetail_trial (" + DETAIL_COLUMNS + ") select " + DETAIL_COLUMNS + " from t_lic_licensedetail");
        DB.execute(DBRoute.base, "insert into t_lic_licgroupapps_trial (" + GROUP_APPS_COLUMNS + ") select " + GROUP_APPS_COLUMNS + " from t_lic_licensegroupapps");
        // Ordered by the live id, so the copies keep the order of the originals.
        List<Object[]> rows = DB.query(DBRoute.base,
                "select fuserid, fgroupid, forgid, fsyncstatus, fstatus, fsynclogid, fassigntime, flicensesource from t_lic_userlicensegroup order by fid",
                rs -> {
                    List<Object[]> result = new ArrayList<>(16);
                    while (rs.next()) {
                        Object[] row = new Object[9];
                        for (int i = 1; i <= 8; i++) {
                            row[i] = rs.getObject(i);
                        }
                        result.add(row);
                    }
                    return result;
                });
        if (rows.isEmpty()) {
            return;
        }
        long[] ids = DB.genLongIds("t_lic_userlicgroup_trial", rows.size());
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i)[0] = ids[i];
        }
        DB.executeBatch(DBRoute.base, "insert into t_lic_userlicgroup_trial (fid, fuserid, fgroupid, forgid, fsyncstatus, fstatus, fsynclogid, fassigntime, flicensesource) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?, ?)", rows);
    }

    /**
     * Empties the trial licence, detail, group-app and user-group tables.
     */
    public static void clearTrialTable() {
        DB.execute(DBRoute.base, "delete from t_lic_userlicgroup_trial");
        DB.execute(DBRoute.base, "delete from t_lic_licgroupapps_trial");
        DB.execute(DBRoute.base, "delete from t_lic_licdetail_trial");
        DB.execute(DBRoute.base, "delete from t_lic_license_trial");
    }

    /**
     * Gives the log a pkId when it has none; the id is later written into released assignment
     * rows (fsynclogid).
     */
    public static void initLicenseSyncLog(LicenseSyncLog licenseSyncLog) {
        if (licenseSyncLog != null && licenseSyncLog.getPkId() == null) {
            licenseSyncLog.setPkId(DB.genGlobalLongId());
        }
    }

    /**
     * Releases the given assignment rows: FSYNCSTATUS '3', FSTATUS '0' and the sync log id. The
     * trial pass (UpdateLicGroupUser) passes ids of t_lic_userlicgroup_trial, the snapshot restore
     * (LicenseSnapshotEngine) ids of t_lic_userlicensegroup, in either mode; as the two tables
     * never share an id (see initTrialTable), both are updated by id.
     */
    public static void updateLicAssignDataError(Long syncLogId, List<Object> rowIds) {
        if (rowIds == null || rowIds.isEmpty()) {
            return;
        }
        for (String table : new String[] {"t_lic_userlicgroup_trial", "t_lic_userlicensegroup"}) {
            int batchCount = BigCollHandleUtil.getBatchCount(5000, rowIds.size());
            for (List<Object> ids : BigCollHandleUtil.averageAssign(rowIds, batchCount)) {
                SqlBuilder sql = new SqlBuilder()
                        .append("update " + table + " set fsyncstatus = '3', fstatus = '0', fsynclogid = ? where", syncLogId)
                        .appendIn("fid", ids);
                DB.execute(DBRoute.base, sql);
            }
        }
    }

    /**
     * True when an administrator must review the trial result before it is applied, false when
     * the trial snapshot may be applied at once. Review is needed when
     * - the mode is not high-availability: the update went to the live tables already, and a
     *   trial snapshot left from an earlier run must not be applied over it;
     * - the trial licence table is empty: there is no trial result of this run to apply;
     * - the trial releases a seat (a trial row with FSYNCSTATUS '3') that the same user holds in
     *   the same group in the live table (FSTATUS '1').
     */
    public static boolean isNeedShowUpdateWindows() {
        if (!LicenseUtil.isHighAvailabilityMode()) {
            return true;
        }
        boolean hasTrialLicense = DB.query(DBRoute.base, "select fid from t_lic_license_trial", rs -> rs.next());
        if (!hasTrialLicense) {
            return true;
        }
        return DB.query(DBRoute.base, "select t.fid from t_lic_userlicgroup_trial t inner join t_lic_userlicensegroup l "
                + "on l.fuserid = t.fuserid and l.fgroupid = t.fgroupid where t.fsyncstatus = ? and l.fstatus = ?",
                new Object[] {"3", "1"}, rs -> rs.next());
    }
}
