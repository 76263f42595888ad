/*
 * Stand-in for the host platform's scheduler (stubs/: not the real host). It only records plans
 * in the host table t_sch_plan; nothing runs them.
 */
package kd.bos.servicehelper.schedule;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ScheduleServiceHelper {

    /** Stores a plan to run the task class at runAt with params (as JSON); returns the plan id. */
    public static long createPlan(String taskClassName, Date runAt, Map<String, Object> params) {
        long id = DB.genLongId("t_sch_plan");
        DB.execute(DBRoute.base, "insert into t_sch_plan (fid, ftaskclass, fruntime, fparams) values (?, ?, ?, ?)",
                new Object[] {id, taskClassName, runAt, JSON.toJSONString(params)});
        return id;
    }
}
