/*
 * Stand-in for the host platform's app service (stubs/: not the real host).
 */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    /** Every app of the host (t_meta_bizapp), as rows with "id" and "number". */
    public static DynamicObjectCollection getAllBizApps() {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id,number", null);
    }

    /** The id of the app that owns the form (host form metadata, t_meta_formdesign), null when unknown. */
    public static String getAppIdByFormNum(String formNumber) {
        return DB.query(DBRoute.meta, "select fbizappid from t_meta_formdesign where fnumber = ?", new Object[] {formNumber},
                rs -> rs.next() ? rs.getString("fbizappid") : null);
    }
}
