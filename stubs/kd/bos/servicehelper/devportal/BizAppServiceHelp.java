/*
 * Stand-in for the host platform's app service (stubs/: not the real host).
 */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    /** Every app of the host (t_meta_bizapp), as rows with "id" and "number". */
    public static DynamicObjectCollection getAllBizApps() {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id,number", null);
    }

    /** The stand-in has no form metadata, so the owning app of a form is unknown (null). */
    public static String getAppIdByFormNum(String formNumber) {
        return null;
    }
}
