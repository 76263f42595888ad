/*
 * Scheduled task that refreshes license enterprise and user data from the download source and,
 * when no update prompt is needed, restores the trial suite. When the task parameters are not
 * empty, it first checks for a local license row with the given product instance code and skips
 * everything if there is none. Errors raised during the update and restore are logged, not thrown
 * out of the task.
 */
package kd.bos.license.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.util.LicenseUpdateUtil;
import kd.bos.schedule.executor.AbstractTask;

import org.apache.log4j.Logger;

public class LicenseUpdateLicAndRestoreTask extends AbstractTask {

    private static Logger logger = Logger.getLogger(LicenseUpdateLicAndRestoreTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		if (null!= map && !map.isEmpty()) {
            final Object prodinstCode = map.get("prodinstCode");
            //如果本地已经有该产品实例的授权记录就去更新，没有就不用更新了。
            Boolean updatedLicConitinue = DB.query(DBRoute.base, "select fid from t_lic_license where fprodinstcode = ? ", new Object[]{prodinstCode}, rs -> rs.next());
            if (updatedLicConitinue) {
                updateAndRestore();
            } else {
                logger.info("curr License is not need Update.");
            }
        }else{
		// With null or empty parameters there is no product instance to check, so the update
		// always runs.
		updateAndRestore();
		}
    }

    private void updateAndRestore(){
        // 下载更新企业及用户信息
        UpdateLicGroupUser updateLicGroupUser = new UpdateLicGroupUser();
        LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
        // A fresh global id is set on the sync log before it is passed to the download.
        licenseSyncLog.setPkId(DB.genGlobalLongId());
        try {
            updateLicGroupUser.downloadAndUpdateLicUser(false, licenseSyncLog);

            boolean needShowUpdateWindows = LicenseUpdateUtil.isNeedShowUpdateWindows();
            // 不需要提示更新时，还原试用版套件
            if(!needShowUpdateWindows){
                // The trial restore runs only after the user download, so it sees the updated
                // license state.
                boolean result = LicenseSnapshotEngine.restoreTrial(null,true);
                if(!result){
                    // This is thrown inside the try, so the catch below logs it along with the
                    // other failures.
                    throw new KDException("LicenseUdateLicAndRestoreTask.restoreLic error.");
                }
            }
        }catch(Exception e){
            logger.error("LicenseUdateLicAndRestoreTask.execute,error.",e);
        }
    }


}
