package kd.bos.license.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.license.task.LicenseUpdateLicAndRestoreTask;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * Schedules licence jobs.
 */
public class LicenseTaskUtil {

    private static final Log logger = LogFactory.getLog(LicenseTaskUtil.class);

    /**
     * Plans LicenseUpdateLicAndRestoreTask at runAt for the given product instance, so the licence
     * is fetched again when a rent range begins.
     */
    public static void createPlanInfoUpdateLicAndRestore(Date runAt, String prodInstCode) {
        Map<String, Object> params = new HashMap<>(1);
        params.put("prodinstCode", prodInstCode);
        long planId = ScheduleServiceHelper.createPlan(LicenseUpdateLicAndRestoreTask.class.getName(), runAt, params);
        logger.info("LicenseTaskUtil.createPlanInfoUpdateLicAndRestore: plan " + planId + " at " + runAt + " for " + prodInstCode);
    }
}
