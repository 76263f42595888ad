/*
 * Maps user ids to bitmap indexes and indexes back to user ids, each with one batched IN query on
 * the base route. The two methods share the same shape: guard the input, build the query, then
 * fill a HashMap sized to the input inside the result-set callback.
 */
package kd.bos.license.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.license.bean.UserIndex;

/**
 * Look-ups on the users' bitmap indexes (t_lic_userbitmapindex: fid = user id, fbitmapindex,
 * fciphertext).
 */
public class UserIndexUtil {

    /**
     * User id to its index row; users without a row are absent.
     */
    public static Map<Long, UserIndex> getUserIndexListBySet(Set<Long> userIds) {
        // Null or empty input returns an immutable empty map without querying, so callers must not
        // add to that result.
        if (userIds == null || userIds.isEmpty()) {
            return Collections.emptyMap();
        }
        SqlBuilder sql = new SqlBuilder().append("select fid, fbitmapindex, fciphertext from t_lic_userbitmapindex where")
                .appendIn("fid", userIds.toArray());
        // The rows are read inside the callback; if one user id has several rows, the last row
        // read wins.
        return DB.query(DBRoute.base, sql, rs -> {
            Map<Long, UserIndex> result = new HashMap<>(userIds.size());
            while (rs.next()) {
                long userId = rs.getLong("fid");
                result.put(userId, new UserIndex(userId, rs.getInt("fbitmapindex"), rs.getString("fciphertext")));
            }
            return result;
        });
    }

    /**
     * Bitmap index to user id; indexes without a row are absent.
     */
    public static Map<Integer, Long> getUserIdListBySet(Set<Integer> indexes) {
        // Same guard as above: the empty answer is immutable, while a filled answer is a mutable
        // HashMap.
        if (indexes == null || indexes.isEmpty()) {
            return Collections.emptyMap();
        }
        SqlBuilder sql = new SqlBuilder().append("select fid, fbitmapindex from t_lic_userbitmapindex where")
                .appendIn("fbitmapindex", indexes.toArray());
        return DB.query(DBRoute.base, sql, rs -> {
            Map<Integer, Long> result = new HashMap<>(indexes.size());
            while (rs.next()) {
                // The index is the key here, so if two users share one index, the user read last
                // replaces the earlier one.
                result.put(rs.getInt("fbitmapindex"), rs.getLong("fid"));
            }
            return result;
        });
    }
}
