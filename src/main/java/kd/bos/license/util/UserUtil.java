/*
 * Loads user records for a set of ids with one query that inner-joins t_sec_user with
 * t_sec_user_u, so an id appears only when it has a row in both tables. Null or empty input
 * returns an immutable empty list without querying.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.license.bean.User;

/**
 * Reads users (t_sec_user joined with t_sec_user_u).
 */
public class UserUtil {

    /**
     * The users with these ids; ids without a user (in both tables) are absent.
     */
    public static List<User> getUserListBySet(Set<Long> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return Collections.emptyList();
        }
        SqlBuilder sql = new SqlBuilder()
                .append("select su.fid fid, su.fname fname, su.fnumber fnumber, su.fenable fenable, suu.fisforbidden fisforbidden, "
                        + "su.fphone fphone, su.femail femail, suu.fusername fusername "
                        + "from t_sec_user su join t_sec_user_u suu on su.fid = suu.fid where")
                .appendIn("su.fid", userIds.toArray());
        return DB.query(DBRoute.base, sql, rs -> {
            List<User> result = new ArrayList<>(userIds.size());
            while (rs.next()) {
                // The enable and forbidden flags are true only for the text "1"; any other value,
                // null included, reads as false. The list follows the database's row order, not
                // the order of the input set.
                result.add(new User(rs.getLong("fid"), rs.getString("fname"), rs.getString("fnumber"),
                        "1".equals(rs.getString("fenable")), "1".equals(rs.getString("fisforbidden")),
                        rs.getString("fphone"), rs.getString("femail"), rs.getString("fusername")));
            }
            return result;
        });
    }
}
