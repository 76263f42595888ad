/*
 * Stand-in for the host platform's operation log service (stubs/: not the real host). Entries go
 * to the host table t_log_operation.
 */
package kd.bos.servicehelper.log;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

    private static final String INSERT = "insert into t_log_operation "
            + "(fid, fopname, fopdescription, fbizappid, fbizobjid, fuserid, forgid, fcreatetime) values (?, ?, ?, ?, ?, ?, ?, ?)";

    /** Writes one row to t_log_operation. */
    public static void addLog(AppLogInfo info) {
        DB.execute(DBRoute.base, INSERT, new Object[] {DB.genLongId("t_log_operation"), info.getOpName(),
                info.getOpDescription(), info.getBizAppID(), info.getBizObjID(), info.getUserID(), info.getOrgID(), new Date()});
    }
}
