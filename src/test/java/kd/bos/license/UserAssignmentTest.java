/*
 * Checks UserLicGroupUtil's assignment and release of users in licence groups against three
 * records that must agree. These are the rows of t_lic_userlicensegroup, the group's roaring
 * bitmap in T_LIC_GroupBitMap and the rows of t_lic_assignlog. Each user is mapped to a bitmap
 * position through t_lic_userbitmapindex (index), and stored decodes a group's bitmap into those
 * positions. getGroupReCount gives seats minus bitmap members: 502 has 5 seats, and after adding
 * 103 and 104 beside 101 it reports 2. upgraded reloads the fixture and reruns the upgrade before
 * each test. oneAccountAgain drops the second-account settings even when a test fails.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostRunner;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.util.UserLicGroupUtil;

/**
 * Starts after the bitmap upgrade of examples/bitmap.sql: group 501 (2 seats) holds users 101 and
 * 102, group 502 (5 seats) holds 101, 503 is a feature group. Adding and removing take the engine's
 * account lock (lic_modify_&lt;account&gt;) again inside it, so they need the lock to be reentrant.
 */
class UserAssignmentTest extends LicenseTestBase {

    @BeforeEach
    void upgraded() throws Exception {
        sql(Files.readString(Paths.get("examples/bitmap.sql")));
        HostRunner.run(List.of("upgrade", "bitmap"));
    }

    @AfterEach
    void oneAccountAgain() {
        System.clearProperty("tenant.accounts");
        System.clearProperty("db.url.other" + accountId);
    }

    @Test
    void assignsAndReleasesUsersKeepingTheGroupBitmapAndTheLog() {
        // 103 gets a new row; 104's released row in 502 (status '3') is taken up again.
        List<LicenseError> added = UserLicGroupUtil.addUserGroupsById(set(103L, 104L), set(502L), null);

        assertEquals(List.of(), reasons(added));
        // Both the new row and the taken-up row end synced ('1') with licence source 4.
        assertEquals(2, count("select count(1) from t_lic_userlicensegroup where fgroupid = 502 and fuserid in (103, 104)"
                + " and fsyncstatus = '1' and flicensesource = 4"));
        // The bitmap gains the positions of 103 and 104 and keeps the existing one of 101.
        assertEquals(Set.of(index(101), index(103), index(104)), stored(502));
        // 501 is full at 2 of 2, so it reports 0; 502 has 5 minus 3, which is 2.
        assertEquals(Map.of(501L, 0, 502L, 2), UserLicGroupUtil.getGroupReCount(set(501L, 502L), null));

        List<LicenseError> deleted = UserLicGroupUtil.deleteUserGroupByGroupId(set(101L), set(502L), null);

        assertEquals(List.of(), reasons(deleted));
        assertEquals(0, count("select count(1) from t_lic_userlicensegroup where fgroupid = 502 and fuserid = 101"));
        // Removing 101 takes its position out of the bitmap, and 5 minus 2 leaves 3 free seats.
        assertEquals(Set.of(index(103), index(104)), stored(502));
        assertEquals(Map.of(502L, 3), UserLicGroupUtil.getGroupReCount(set(502L), null));
        // Each log row reads user:optype:source:status. The add wrote optype 0 with source 4 for
        // 103 and 104, and the delete wrote optype 1 with source 2 for 101.
        assertEquals(List.of("101:1:2:1", "103:0:4:1", "104:0:4:1"), logs(502));
    }

    @Test
    void refusesGroupsBeyondTheirCountFeatureOrUnknownGroupsAndUnfitUsers() {
        // Each new user fails exactly one check: 105 is disabled in t_sec_user, 106 is forbidden
        // in t_sec_user_u and 107 has an empty phone. 108 has no user row, and group 504 exists
        // but was not bought.
        sql("INSERT INTO t_lic_group (fid, fnumber, fname, ftype) VALUES (504, 'G_N', 'Not bought', '1');\n"
                + "INSERT INTO t_sec_user (fid, fname, fphone, fenable) VALUES (105, 'Off', '1', '0');\n"
                + "INSERT INTO t_sec_user (fid, fname, fphone, fenable) VALUES (106, 'Barred', '2', '1');\n"
                + "INSERT INTO t_sec_user (fid, fname, fphone, fenable) VALUES (107, 'No phone', '', '1');\n"
                + "INSERT INTO t_sec_user_u (fid, fisforbidden) VALUES (105, '0');\n"
                + "INSERT INTO t_sec_user_u (fid, fisforbidden) VALUES (106, '1');\n"
                + "INSERT INTO t_sec_user_u (fid, fisforbidden) VALUES (107, '0');");

        // One refused group per rule: 501 is already full, 503 is a feature group, 504 is not
        // bought and 999 is unknown.
        List<LicenseError> groups = UserLicGroupUtil.addUserGroupsById(set(104L), set(501L, 503L, 504L, 999L), null);
        // 101 already sits in 502, so it is refused alongside the unfit users.
        List<LicenseError> users = UserLicGroupUtil.addUserGroupsById(set(101L, 105L, 106L, 107L, 108L), set(502L), null);

        // reasons sorts its output, so the order in which errors are reported does not matter.
        assertEquals(List.of("501:已经超过Group A的最大许可数量。", "503:Feature为特性分组，无需分配。",
                "504:未购买Not bought。", "999:许可分组不存在。"), reasons(groups));
        assertEquals(List.of("101:Group B中已经存在该用户。", "105:人员状态为“禁用”", "106:用户状态为“禁用”",
                "107:手机号不能为空。", "108:此用户不存在"), reasons(users));
        // Refusals write nothing: both bitmaps, the assignment rows and the 504 bitmap row stay as
        // they were.
        assertEquals(Set.of(index(101), index(102)), stored(501));
        assertEquals(Set.of(index(101)), stored(502));
        assertEquals(0, count("select count(1) from t_lic_userlicensegroup where fuserid >= 105 or fgroupid = 504"
                + " or (fuserid = 104 and fgroupid = 501)"));
        assertEquals(0, count("select count(1) from T_LIC_GroupBitMap where fgroupid = 504"));
        // The refused add of 104 to 501 is still logged, with status '0'.
        assertEquals(List.of("104:0:4:0"), logs(501));
    }

    @Test
    void countsEveryAccountOfTheTenantOnceAndClearsAGroup() throws Exception {
        // 501's bitmap holds users 101 and 102; its bytes and sign are copied as they are into the
        // other account below.
        byte[] bytes = DB.query(DBRoute.base, "select fbitmap from T_LIC_GroupBitMap where fgroupid = 501", null,
                rs -> rs.next() ? rs.getBytes(1) : null);
        String sign = text("select fsign from T_LIC_GroupBitMap where fgroupid = 501");
        String here = System.getProperty("db.url");
        // The second account's database URL is the main URL with "license" replaced by "other", so
        // the main URL must contain that word.
        String other = here.replace("license", "other");
        // DB and applySchema follow db.url, so pointing it at the other database sends the schema
        // and the insert there. The finally block restores it before any assertion runs.
        System.setProperty("db.url", other);
        try {
            HostRunner.applySchema();
            // The other account's group 502 holds the indexes of users 101 and 102.
            DB.execute(DBRoute.base, "insert into T_LIC_GroupBitMap (fid, fgroupid, fbitmap, fsign) values (1, 502, ?, ?)",
                    new Object[] {bytes, sign});
        } finally {
            System.setProperty("db.url", here);
        }
        // The second account is registered under "other" plus this account's id, and
        // tenant.accounts lists both ids.
        System.setProperty("db.url.other" + accountId, other);
        System.setProperty("tenant.accounts", accountId + ",other" + accountId);

        // Members are merged across accounts: {101} here and {101, 102} there give 2 distinct
        // users, so 5 minus 2 is 3. A per-account sum would give 2.
        assertEquals(Map.of(502L, 3), UserLicGroupUtil.getGroupReCount(set(502L), null));

        // Back to one account, so the clear and the recount below see only this database.
        System.clearProperty("tenant.accounts");
        LicenseUserRelEngine.clearLicUserGroup(List.of(501L));

        // After clearing, 501's bitmap is empty and both of its seats are free.
        assertEquals(Map.of(501L, 2), UserLicGroupUtil.getGroupReCount(set(501L), null));
        assertEquals(Set.of(), stored(501));
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /** "id:reason" of each error, sorted. */
    private static List<String> reasons(List<LicenseError> errors) {
        // Each error becomes "id:reason", and the list is sorted so it can be compared with a
        // fixed list.
        return errors.stream().map(e -> e.getId() + ":" + e.getErrorReason()).sorted().collect(Collectors.toList());
    }

    /** "user:optype:source:status" of each assignment log row of the group, sorted. */
    private static List<String> logs(long groupId) {
        // Ordered by user so the list can be compared with a fixed list.
        return DB.query(DBRoute.base, "select fuserid, foptype, flicensesource, fstatus from t_lic_assignlog"
                + " where fgroupid = ? order by fuserid", new Object[] {groupId}, rs -> {
                    List<String> rows = new java.util.ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getLong(1) + ":" + rs.getInt(2) + ":" + rs.getInt(3) + ":" + rs.getString(4));
                    }
                    return rows;
                });
    }

    private static int index(long userId) {
        // count returns the query's single number, here the user's bitmap position.
        return (int) count("select fbitmapindex from t_lic_userbitmapindex where fid = ?", userId);
    }

    /** The indexes stored in the group's row. */
    private static Set<Integer> stored(long groupId) {
        byte[] bytes = DB.query(DBRoute.base, "select fbitmap from T_LIC_GroupBitMap where fgroupid = ?",
                new Object[] {groupId}, rs -> rs.next() ? rs.getBytes(1) : null);
        // Decodes the stored bytes for the group and boxes the member positions into a set.
        return Arrays.stream(LicenseUserRelEngine.desRoaringBitmapByteArr(bytes, null, groupId).toArray()).boxed()
                .collect(Collectors.toSet());
    }
}
