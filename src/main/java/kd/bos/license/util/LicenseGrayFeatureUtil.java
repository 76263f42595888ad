/*
 * Loads every gray feature scheme row into a map keyed by scheme number, using one query on the
 * basedata route.
 */
package kd.bos.license.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.bean.gray.GrayFeatureScheme;

/**
 * Reads the gray feature schemes (t_lic_grayfeaturescheme).
 */
public class LicenseGrayFeatureUtil {

    /**
     * Scheme number to scheme, for every defined scheme.
     */
    public static Map<String, GrayFeatureScheme> getAllFeatureNumberInfos() {
        return DB.query(DBRoute.basedata, "select fid, fnumber, fname from t_lic_grayfeaturescheme", rs -> {
            // An empty table gives an empty map.
            Map<String, GrayFeatureScheme> result = new HashMap<>(16);
            while (rs.next()) {
                String number = rs.getString("fnumber");
                // Rows that share a number collapse into one entry, the later row overwriting the
                // earlier, and the query sets no row order.
                result.put(number, new GrayFeatureScheme(rs.getLong("fid"), number, rs.getString("fname")));
            }
            return result;
        });
    }
}
