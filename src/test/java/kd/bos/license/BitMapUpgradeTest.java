/*
 * Runs the host's "upgrade bitmap" command against seeded licence data and checks what it writes:
 * an encrypted snapshot, one signed bitmap row per group that hands out seats, and one bitmap
 * index row per user who holds a seat. Other tests drop the cached bitmap and read it back through
 * LicenseUserRelEngine so the stored sign is checked again. They then tamper with the sign to
 * reach the restore-from-snapshot path, once where the restore succeeds and once where it fails.
 * Two tests add accounts to the tenant through system properties.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostRunner;
import kd.bos.license.config.AESUtil;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.pojo.LicenseDetailSnapshot;
import kd.bos.license.pojo.LicenseGeneralSnapshot;
import kd.bos.license.service.cache.LicenseCacheMrg;

class BitMapUpgradeTest extends LicenseTestBase {

    /**
     * Clears the account list and the extra account's URL so the next test sees a single account
     * again.
     */
    @AfterEach
    void oneAccountAgain() {
        System.clearProperty("tenant.accounts");
        System.clearProperty("db.url.other" + accountId);
    }

    @Test
    void snapshotsTheLicenceAndSignsOneSeatCappedBitmapPerAssignableGroup() throws Exception {
        sql(Files.readString(Paths.get("examples/bitmap.sql")));

        // Only the first run's output is checked; the second run shows that repeating the upgrade
        // still leaves exactly one snapshot.
        String out = HostRunner.run(List.of("upgrade", "bitmap"));
        // A second run replaces the snapshot and the bitmaps.
        HostRunner.run(List.of("upgrade", "bitmap"));

        assertFalse(out.contains("success=false"), out);
        // One non-trial row of this type after two runs shows that the second run replaced the
        // snapshot instead of adding one.
        assertEquals(1, count("select count(1) from T_LIC_Snapshot where fsnapshottype = '2' and fistrial = '0'"));
        LicenseGeneralSnapshot snapshot = SerializationUtils.fromJsonString(
                AESUtil.decrypt(text("select fdata from T_LIC_Snapshot")), LicenseGeneralSnapshot.class);
        Map<Long, Integer> totals = new HashMap<>();
        for (LicenseDetailSnapshot detail : snapshot.getLicenseSnapshots().get(0).getDetailSnapshotList()) {
            totals.put(detail.getGroupId(), detail.getTotalcount());
        }
        // Seat totals per group from the first licence's details: 501 has 2 seats, 502 has 5 and
        // 503 has 1.
        assertEquals(Map.of(501L, 2, 502L, 5, 503L, 1), totals);
        // 501 keeps its first two users (2 seats); 104 is not synced in 502; 503 is a feature group.
        assertEquals(2, count("select count(1) from T_LIC_GroupBitMap"));
        // stored decodes the bytes directly, so these checks hold whatever the sign is.
        assertEquals(Set.of(index(101), index(102)), stored(501));
        assertEquals(Set.of(index(101)), stored(502));
        // Users who end up in no bitmap get no index row either.
        assertEquals(0, count("select count(1) from t_lic_userbitmapindex where fid in (103, 104)"));
    }

    @Test
    void storedBitmapsAreVerifiedOnReadAndATamperedSignRestoresTheSnapshotOnce() throws Exception {
        sql(Files.readString(Paths.get("examples/bitmap.sql")));
        HostRunner.run(List.of("upgrade", "bitmap"));

        // Dropping the cache makes read load and verify the row from the database instead of
        // reusing what the upgrade cached.
        dropCachedBitmap(501);
        assertEquals(Set.of(index(101), index(102)), read(501));
        // No sync log entry: a valid sign triggers no restore.
        assertEquals(0, count("select count(1) from t_lic_synclog"));

        // Only the sign is corrupted; the bitmap bytes stay as they were.
        sql("UPDATE T_LIC_GroupBitMap SET fsign = 'tampered' WHERE fgroupid = 501;");
        dropCachedBitmap(501);
        Set<Integer> afterTamper = read(501);

        // The failed check restored the last snapshot, which rechecked the seats and re-signed the
        // bitmaps; the new rows verify without a second restore.
        assertEquals(1, count("select count(1) from t_lic_synclog where fsuccess = '1'"));
        assertNotEquals("tampered", text("select fsign from T_LIC_GroupBitMap where fgroupid = 501"));
        assertEquals(2, afterTamper.size());
        assertEquals(stored(501), afterTamper);
        // A second read after another cache drop verifies the re-signed row and adds no log entry,
        // so the restore ran just once.
        dropCachedBitmap(501);
        assertEquals(afterTamper, read(501));
        assertEquals(1, count("select count(1) from t_lic_synclog"));
    }

    @Test
    void aTamperedSignTheRestoreCannotMendIsRefusedWithoutRestoringAgain() throws Exception {
        sql(Files.readString(Paths.get("examples/bitmap.sql")));
        HostRunner.run(List.of("upgrade", "bitmap"));
        // The snapshot names module MODA, which no longer exists, so restoring it fails.
        sql("DELETE FROM t_lic_module WHERE fid = 601;\n"
                + "UPDATE T_LIC_GroupBitMap SET fsign = 'tampered' WHERE fgroupid = 501;");

        // Both reads throw, yet only one failed sync log entry exists, so the second read refused
        // the row without trying the restore again.
        dropCachedBitmap(501);
        assertThrows(KDBizException.class, () -> read(501));
        dropCachedBitmap(501);
        assertThrows(KDBizException.class, () -> read(501));

        assertEquals(1, count("select count(1) from t_lic_synclog where fsuccess = '0'"));
        // The failed restore leaves the tampered sign in place.
        assertEquals("tampered", text("select fsign from T_LIC_GroupBitMap where fgroupid = 501"));
    }

    @Test
    void newIndexesStartAboveEveryAccountAndReuseAnotherAccountsIndexOfTheSameUser() throws Exception {
        // Builds a second account database by replacing "license" with "other" in the URL, applies
        // the schema there, seeds user 901 with index 7 and user 902 with index 40, then switches
        // back and lists both accounts for the tenant.
        String here = System.getProperty("db.url");
        String other = here.replace("license", "other");
        System.setProperty("db.url", other);
        HostRunner.applySchema();
        sql("INSERT INTO t_sec_user (fid, fphone, fenable) VALUES (901, '13800000101', '1');\n"
                + "INSERT INTO t_sec_user_u (fid, fisforbidden) VALUES (901, '0');\n"
                + "INSERT INTO t_lic_userbitmapindex (fid, fbitmapindex) VALUES (901, 7);\n"
                + "INSERT INTO t_lic_userbitmapindex (fid, fbitmapindex) VALUES (902, 40);");
        System.setProperty("db.url", here);
        System.setProperty("db.url.other" + accountId, other);
        System.setProperty("tenant.accounts", accountId + ",other" + accountId);
        sql(Files.readString(Paths.get("examples/bitmap.sql")));

        HostRunner.run(List.of("upgrade", "bitmap"));

        // User 101 takes index 7 from the other account, while 102 gets a new index above 40, the
        // highest index in either account.
        assertEquals(7, index(101));
        assertTrue(index(102) > 40, String.valueOf(index(102)));
        assertEquals(Set.of(7, index(102)), stored(501));
    }

    @Test
    void aDataCentreThatCannotBeReachedFailsTheUpgradeInsteadOfDroppingItsUsers() throws Exception {
        // The tenant's second data centre has no database to connect to.
        System.setProperty("db.url." + accountId + "0", "jdbc:h2:mem:none" + accountId + ";IFEXISTS=TRUE");
        // The second account's id is the current one with "0" appended; IFEXISTS=TRUE stops H2
        // from creating the in-memory database, so connecting to it fails.
        System.setProperty("tenant.accounts", accountId + "," + accountId + "0");
        sql(Files.readString(Paths.get("examples/bitmap.sql")));

        String out = HostRunner.run(List.of("upgrade", "bitmap"));

        // The upgrade reports failure and writes no bitmap, instead of treating the unreachable
        // account as having no users.
        assertTrue(out.contains("success=false"), out);
        assertEquals(0, count("select count(1) from T_LIC_GroupBitMap"));
    }

    /** The user's bitmap index in the current account. */
    private static int index(long userId) {
        // The count helper is reused here to read the index value itself.
        return (int) count("select fbitmapindex from t_lic_userbitmapindex where fid = ?", userId);
    }

    /** The indexes stored in the group's row, decoded without any check. */
    private static Set<Integer> stored(long groupId) {
        byte[] bytes = DB.query(DBRoute.base, "select fbitmap from T_LIC_GroupBitMap where fgroupid = ?",
                new Object[] {groupId}, rs -> rs.next() ? rs.getBytes(1) : null);
        return toSet(LicenseUserRelEngine.desRoaringBitmapByteArr(bytes, null, groupId).toArray());
    }

    /** The group's indexes read through the engine, which checks the stored sign. */
    private static Set<Integer> read(long groupId) {
        // get(groupId) assumes the engine returns an entry for the requested group.
        return toSet(LicenseUserRelEngine.getLicRelBitFromCurrAccount(new HashSet<>(Collections.singleton(groupId)))
                .get(groupId).toArray());
    }

    private static void dropCachedBitmap(long groupId) {
        // The cache key is the group id as text, under the user-group bitmap cache type.
        LicenseUserRelEngine.removeCache(String.valueOf(groupId), LicenseCacheMrg.getType4UserGroupBitMap());
    }

    private static Set<Integer> toSet(int[] indexes) {
        // Duplicates collapse, so the checks compare sets of indexes, not their order or counts.
        return Arrays.stream(indexes).boxed().collect(Collectors.toSet());
    }
}
