/*
 * Upgrade hook that rewrites the runtime standard-dev form configuration table. It copies the
 * current rows to a backup table, clears the table, and reloads it from the backup with status
 * 'true' and current create and modify times. All the work runs in a new transaction that is
 * marked for rollback on any exception.
 */
package kd.bos.license.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 开发服务-运行时融合版表单配置升级类
 */
public class LicLicenseStandardDevUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(LicLicenseStandardDevUpgradeService.class);

    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // requiresNew gives this upgrade its own transaction, which is closed in finally whether
        // it commits or is marked for rollback.
        TXHandle txHandle = TX.requiresNew("T_LIC_STANDDEVCONFIG_BACK_UPDATE");
        try {
            // A row with a create time marks a finished run, because the reinsert below fills
            // fcreatetime. If the table is empty, the rewrite runs again on every call with
            // nothing to copy.
            Boolean isUpdated = DB.query(DBRoute.base,"select fid from T_LIC_STANDDEVCONFIG where fcreatetime is not null", t->t.next());
            if (!isUpdated){
                result.setLog("T_LIC_STANDDEVCONFIG_BACK BACKING UP");
                //初始化开发服务-运行时融合版表单配置备份表 T_LIC_STANDDEVCONFIG_BACK
                String sql = "DELETE FROM T_LIC_STANDDEVCONFIG_BACK";
                // The backup is emptied first so rows from an earlier run are not kept alongside
                // the new copy.
                DB.execute(DBRoute.base, sql);
                sql = "INSERT INTO T_LIC_STANDDEVCONFIG_BACK(FID, FBIZAPPID, FENTITYTYPEID) SELECT FID, FBIZAPPID, FENTITYTYPEID FROM T_LIC_STANDDEVCONFIG ";
                DB.execute(DBRoute.base, sql);
                result.setLog("T_LIC_STANDDEVCONFIG PROCESSING");
                // The table is cleared only after the backup insert has run, because the reinsert
                // reads from the backup.
                sql = "DELETE FROM T_LIC_STANDDEVCONFIG";
                DB.execute(DBRoute.base, sql);
                sql = "INSERT INTO T_LIC_STANDDEVCONFIG (FID,FENTITYTYPEID,fstatus,fcreatetime,fmodifytime) "
                    + " SELECT MIN(fid) AS fid ,fentitytypeid ,'true',now(),now() FROM t_lic_standdevconfig_back GROUP BY fentitytypeid,fid HAVING fid = MIN(fid)";
                DB.execute(DBRoute.base, sql);

            } else {

                logger.info("T_LIC_STANDDEVCONFIG 中已经有升级后的数据，不再重复执行以免影响修改时间。");
            }


            result.setLog("T_LIC_STANDDEVCONFIG UPDATE SUCCESS");
        } catch (Exception e) {
            txHandle.markRollback();
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("开发服务运行时融合版表单配置升级失败。", "LicLicenseStandardDevUpgradeService_0", "bos-license-business", new Object[0]);
            logger.error(errorInfo, e);
            // The failure is both recorded on the result and thrown, so on error the caller gets
            // the exception rather than the result object.
            throw new KDBizException(errorInfo + e.getMessage());
        } finally {
            txHandle.close();
        }
        return result;
    }
}
