/*
 * Stand-in for the host platform's app metadata cache (stubs/: not the real host). It answers
 * from the host tables t_meta_bizapp and t_meta_bizapp_l (zh_CN names) on every call.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {

    private static final String SELECT_APPS = "select a.fid, a.fnumber, l.fname from t_meta_bizapp a"
            + " left join t_meta_bizapp_l l on l.fid = a.fid and l.flocaleid = ?";

    /** App id → app number. */
    public static Map<String, String> getAppNumbers() {
        return DB.query(DBRoute.meta, SELECT_APPS, new Object[] {"zh_CN"}, rs -> {
            Map<String, String> numbers = new HashMap<>();
            while (rs.next()) {
                numbers.put(rs.getString("fid"), rs.getString("fnumber"));
            }
            return numbers;
        });
    }

    /** App number → app. */
    public static Map<String, AppInfo> getAllAppInfo() {
        return DB.query(DBRoute.meta, SELECT_APPS, new Object[] {"zh_CN"}, rs -> {
            Map<String, AppInfo> apps = new HashMap<>();
            while (rs.next()) {
                apps.put(rs.getString("fnumber"), toAppInfo(rs.getString("fid"), rs.getString("fnumber"), rs.getString("fname")));
            }
            return apps;
        });
    }

    /** The app with this id or number, null when unknown. */
    public static AppInfo getAppInfo(String idOrNumber) {
        return queryOne(" where a.fid = ? or a.fnumber = ?", idOrNumber, idOrNumber);
    }

    /** The app with this number, null when unknown. */
    public static AppInfo getAppInfoByNumber(String number) {
        return queryOne(" where a.fnumber = ?", number);
    }

    /** The number of the app with this id, null when unknown. */
    public static String getAppNumberById(String appId) {
        return DB.query(DBRoute.meta, "select fnumber from t_meta_bizapp where fid = ?", new Object[] {appId},
                rs -> rs.next() ? rs.getString("fnumber") : null);
    }

    private static AppInfo queryOne(String where, String... values) {
        Object[] params = new Object[values.length + 1];
        params[0] = "zh_CN";
        System.arraycopy(values, 0, params, 1, values.length);
        return DB.query(DBRoute.meta, SELECT_APPS + where, params,
                rs -> rs.next() ? toAppInfo(rs.getString("fid"), rs.getString("fnumber"), rs.getString("fname")) : null);
    }

    private static AppInfo toAppInfo(String id, String number, String name) {
        return new AppInfo(id, new LocaleString(name == null ? number : name));
    }
}
