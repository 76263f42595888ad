/*
 * Implements ILicenseService by writing licence assignment logs to t_lic_assignlog in one batch
 * and handing configuration requests to LicenseConfigHelper.
 */
package kd.bos.license.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.config.LicenseConfig;
import kd.bos.license.config.LicenseConfigHelper;

public class LicenseServiceImpl implements ILicenseService {

    private static final String INSERT_ASSIGN_LOG = "insert into t_lic_assignlog (fid,foptime,foperatorid,fuserid,fopdescription,flicensesource,foptype,fgroupid,fstatus) values(?,?,?,?,?,?,?,?,?)";

    @Override
    public void addAssignLogs(List<LicenseAssignLog> logs) {
        // A null or empty list writes nothing and requests no ids.
        if (logs == null || logs.isEmpty()) {
            return;
        }
        // One id per log, fetched in a single call; ids[i] belongs to logs.get(i).
        long[] ids = DB.genLongIds("t_lic_assignlog", logs.size());
        List<Object[]> params = new ArrayList<>(logs.size());
        for (int i = 0; i < logs.size(); i++) {
            LicenseAssignLog log = logs.get(i);
            // Values follow the column order of INSERT_ASSIGN_LOG, and the status boolean is
            // stored as the text "1" or "0".
            params.add(new Object[]{ids[i], log.getOpTime(), log.getOperatorUserId(), log.getUserId(), log.getOpDescription(),
                    log.getLicenseSource(), log.getOpType(), log.getGroupId(), log.isStatus() ? "1" : "0"});
        }
        DB.executeBatch(DBRoute.base, INSERT_ASSIGN_LOG, params);
    }

    @Override
    public LicenseConfig getLicenseConfig() {
        return LicenseConfigHelper.getLicenseConfigImpl();
    }
}
