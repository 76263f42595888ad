/*
 * Writes a sync log header and its detail rows on the base route inside a requiresNew transaction,
 * with every detail row pointing to the header through fid.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Stores licence sync logs (t_lic_synclog, details in t_lic_synclogdetail).
 */
public class LicenseLogUtil {

    /**
     * Saves the log with its detail logs, replacing a log saved earlier under the same pkId. It
     * runs in its own transaction, so a failure log survives the caller's rollback.
     */
    public static void addLicSyncLog(LicenseSyncLog log) {
        if (log == null) {
            return;
        }
        // A pkId is assigned only when the log has none, so a log saved again keeps its id and the
        // deletes below remove its earlier rows.
        LicenseUpdateUtil.initLicenseSyncLog(log);
        Long pkId = log.getPkId();
        Date now = TimeServiceHelper.now();
        // The list is used without a null check, so getLogs must return a list, even an empty one.
        List<LicenseSyncDetailLog> details = log.getLogs();
        TXHandle tx = TX.requiresNew("addLicSyncLog");
        try {
            // Details are removed by their fid, which holds the header id, and then the header
            // itself.
            DB.execute(DBRoute.base, "delete from t_lic_synclogdetail where fid = ?", new Object[] {pkId});
            DB.execute(DBRoute.base, "delete from t_lic_synclog where fid = ?", new Object[] {pkId});
            // fcreatetime is the server time read once before the transaction opened, and success
            // is stored as "1" or "0".
            DB.execute(DBRoute.base, "insert into t_lic_synclog (fid, foperation, fdescription, fsuccess, foperator, fcreatetime) values (?, ?, ?, ?, ?, ?)",
                    new Object[] {pkId, log.getOperation(), log.getDescription(), log.isSuccess() ? "1" : "0", log.getOperator(), now});
            if (!details.isEmpty()) {
                // One id per detail, fetched in a single call; ids[i] pairs with details.get(i).
                long[] ids = DB.genLongIds("t_lic_synclogdetail", details.size());
                List<Object[]> params = new ArrayList<>(details.size());
                for (int i = 0; i < details.size(); i++) {
                    LicenseSyncDetailLog detail = details.get(i);
                    params.add(new Object[] {ids[i], pkId, detail.getLogType(), detail.getOperation(), detail.getDescription(),
                            detail.getReason(), detail.isSuccess() ? "1" : "0", detail.getUser(), detail.getPhone(), detail.getEmail()});
                }
                DB.executeBatch(DBRoute.base, "insert into t_lic_synclogdetail (fentryid, fid, flogtype, foperation, fdescription, freason, fsuccess, fuser, fphone, femail) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        params);
            }
        } catch (RuntimeException e) {
            // Only runtime exceptions mark the rollback, and they are rethrown unchanged.
            tx.markRollback();
            throw e;
        } finally {
            // Runs on both the normal and the failing path, so the transaction is always ended.
            tx.close();
        }
    }
}
