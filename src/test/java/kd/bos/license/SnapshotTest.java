/*
 * Tests LicenseSnapshotEngine's back-up and restore of the licence tables. seedLicense loads a SQL
 * file. licenseTables flattens the header, detail, app and module rows into one string, so a whole
 * licence state compares with a single assertEquals. Each test changes rows between backUp and
 * restore, then checks the tables, the stored snapshot rows and the user assignments. The cases
 * cover a plain restore, a restore pushed to the tenant's other data centre, trial back-up and
 * restore, a snapshot that cannot be restored, and the release of assignments the restored licence
 * does not cover.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.license.config.AESUtil;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.pojo.LicenseGeneralSnapshot;

class SnapshotTest extends LicenseTestBase {

    /** The licence of src/test/resources/license.sql (also seeds LicenseLookupTest). */
    static void seedLicense() throws Exception {
        // The path is resolved against the working directory, so the tests must run from the
        // project root.
        sql(Files.readString(Paths.get("src/test/resources/license.sql")));
    }

    /** The licence tables as text: the headers, then the details with their apps (module by number). */
    static String licenseTables() {
        // The header and detail parts are joined by " / ". Details are ordered by group id, and
        // apps and modules are left-joined, so a detail without apps still appears. Apps show the
        // module number rather than its id.
        return text("select listagg(concat_ws('|', fid, ftid, fname, ftype, fprodinstcode, fproductid, fproductno, fsoftwarecode,"
                + " findustry, fproductversion, factivedate, fexpdate, fsoftwarename, fprodid, fscenetype), ';') from t_lic_license")
                + " / " + text("select listagg(concat_ws('|', d.fid, d.fgroupid, d.ftotalcount, d.fassignedcount, d.fremaincount,"
                + " d.fbegindate, d.fenddate, a.fbizappid, m.fnumber, a.fmodulebegindate, a.fmoduleenddate), ';')"
                + " within group (order by d.fgroupid) from t_lic_licensedetail d"
                + " left join t_lic_licensegroupapps a on a.fentryid = d.fentryid left join t_lic_module m on m.fid = a.fmoduleid");
    }

    @Test
    void restoreBringsBackWhatBackUpSaw() throws Exception {
        seedLicense();
        String before = licenseTables();

        // The back-up must come before the changes so that restore has the seeded state to return
        // to.
        assertTrue(LicenseSnapshotEngine.backUp());
        // Changes a total, deletes one entry's apps and moves the expiry, touching all three
        // licence tables.
        sql("UPDATE t_lic_licensedetail SET ftotalcount = 99 WHERE fgroupid = 101;\n"
                + "DELETE FROM t_lic_licensegroupapps WHERE fentryid = 9102;\n"
                + "UPDATE t_lic_license SET fexpdate = '2020-01-01 00:00:00';");
        assertTrue(LicenseSnapshotEngine.restore());

        assertEquals(before, licenseTables());
        // The applied snapshot is kept as type '2'; its text is AES-encrypted JSON of the snapshot classes.
        String data = text("select fdata from T_LIC_Snapshot where fsnapshottype = '2'");
        // The applied snapshot stored as type '2' has the same data text as the type '0' back-up.
        assertEquals(data, text("select fdata from T_LIC_Snapshot where fsnapshottype = '0'"));
        // Decrypting first and then reading the JSON gives back the snapshot classes.
        LicenseGeneralSnapshot snapshot = SerializationUtils.fromJsonString(AESUtil.decrypt(data), LicenseGeneralSnapshot.class);
        // Apps in the snapshot hold the module number, here "MA".
        assertEquals("MA", snapshot.getLicenseSnapshots().get(0).getDetailSnapshotList().get(0).getAppSnapshotList().get(0).getModule());
    }

    @Test
    void restoreIsPushedToTheTenantsOtherDataCentre() throws Exception {
        RequestContext own = RequestContext.get();
        // Only the other centre's context is returned; the caller's own context stays set.
        RequestContext otherCentre = otherDataCentre();
        RequestContext.set(otherCentre);
        seedLicense();
        // The other centre differs from the first in every detail's total, so a restore that
        // reached it shows.
        sql("UPDATE t_lic_licensedetail SET ftotalcount = 1;");
        RequestContext.set(own);
        // The same seed in the first centre, whose state is recorded as the expected result.
        seedLicense();
        String before = licenseTables();

        assertTrue(LicenseSnapshotEngine.backUp());
        assertTrue(LicenseSnapshotEngine.restore());

        // Switching to the other centre shows it now holds the first centre's tables.
        RequestContext.set(otherCentre);
        assertEquals(before, licenseTables());
    }

    @Test
    void trialBackupIsKeptApartAndRestoredIntoTheLiveTables() throws Exception {
        seedLicense();
        String live = licenseTables();
        sql("INSERT INTO t_lic_license_trial (fid, ftype, fprodinstcode, fproductversion, factivedate, fexpdate, fprodid)"
                + " VALUES (9002, '2', 'PI-T', '7.0', '2025-01-01 00:00:00', '2025-06-30 23:59:59', 'P1');\n"
                + "INSERT INTO t_lic_licdetail_trial (fid, fentryid, fgroupid, ftotalcount, fassignedcount, fremaincount, fbegindate, fenddate)"
                + " VALUES (9002, 9111, 102, 8, 0, 8, '2025-01-01 00:00:00', '2025-06-30 23:59:59');\n"
                + "INSERT INTO t_lic_licgroupapps_trial (fdetailid, fentryid, fbizappid, fmoduleid) VALUES (9211, 9111, 'APP2', 502);");

        assertTrue(LicenseSnapshotEngine.backUp());
        // The trial back-up is taken after the live one and kept apart from it.
        assertTrue(LicenseSnapshotEngine.backUpTrial());
        // Restoring the trial snapshot replaces the live licence with the single trial licence
        // PI-T.
        assertTrue(LicenseSnapshotEngine.restoreTrial());

        assertEquals("9002|2|PI-T|2025-06-30 23:59:59", text("select concat_ws('|', fid, ftype, fprodinstcode, fexpdate) from t_lic_license"));
        assertEquals("102|8|APP2|MB|2025-01-01 00:00:00|2025-06-30 23:59:59", text("select concat_ws('|', d.fgroupid, d.ftotalcount,"
                + " a.fbizappid, m.fnumber, a.fmodulebegindate, a.fmoduleenddate) from t_lic_licensedetail d"
                + " join t_lic_licensegroupapps a on a.fentryid = d.fentryid join t_lic_module m on m.fid = a.fmoduleid"));
        // The earlier live back-up is still there, so a plain restore brings back the seeded
        // tables.
        assertTrue(LicenseSnapshotEngine.restore());
        assertEquals(live, licenseTables());
    }

    @Test
    void restoreWithoutAUsableSnapshotLeavesTheTables() throws Exception {
        seedLicense();
        // With no back-up taken yet, restore returns false.
        assertFalse(LicenseSnapshotEngine.restore());
        assertFalse(LicenseSnapshotEngine.restoreSnap("", false));

        assertTrue(LicenseSnapshotEngine.backUp());
        sql("UPDATE t_lic_licensedetail SET ftotalcount = 99 WHERE fgroupid = 101;\n"
                + "DELETE FROM t_lic_module WHERE fid = 502;");
        // The changed state is recorded so it can be compared after the refused restore.
        String changed = licenseTables();
        // The snapshot names module MB, which no longer exists: the restore stops before clearing anything.
        assertFalse(LicenseSnapshotEngine.restore());

        assertEquals(changed, licenseTables());
        // The refused restore stores no type '2' snapshot.
        assertEquals(0, count("select count(1) from T_LIC_Snapshot where fsnapshottype = '2'"));
    }

    @Test
    void restoreReleasesAssignmentsTheRestoredLicenceDoesNotCover() throws Exception {
        seedLicense();
        // Group 187 has 2 seats for three users' rows. Group 103 is in no licence detail, user 14
        // is disabled, and row 6 starts at status 2/0.
        sql("INSERT INTO t_lic_group (fid, fnumber, fname, ftype) VALUES (187, 'G_CRI', 'Counted', '1'), (103, 'G_C', 'Not bought', '1');\n"
                + "INSERT INTO t_lic_licensedetail (fid, fentryid, fgroupid, ftotalcount, fassignedcount, fremaincount, fbegindate, fenddate)"
                + " VALUES (9001, 9103, 187, 2, 0, 2, '2024-01-01 00:00:00', '2030-12-31 23:59:59');\n"
                + "INSERT INTO t_sec_user (fid, fphone, fenable) VALUES (11, '1381', '1'), (12, '1382', '1'), (13, '1383', '1'), (14, '1384', '0');\n"
                + "INSERT INTO t_sec_user_u (fid, fusername, fisforbidden) VALUES (11, 'u11', '0'), (12, 'u12', '0'), (13, 'u13', '0'), (14, 'u14', '0');\n"
                + "INSERT INTO t_lic_userlicensegroup (fid, fuserid, fgroupid, forgid, fsyncstatus, fstatus, fassigntime) VALUES"
                + " (1, 11, 187, 100000, '1', '1', '2024-01-01 00:00:00'), (2, 12, 187, 100000, '1', '1', '2024-01-02 00:00:00'),"
                + " (3, 13, 187, 100000, '1', '1', '2024-01-03 00:00:00'), (4, 11, 103, 100000, '1', '1', '2024-01-01 00:00:00'),"
                + " (5, 14, 101, 100000, '1', '1', '2024-01-01 00:00:00'), (6, 12, 101, 100000, '2', '0', '2024-01-01 00:00:00');");

        assertTrue(LicenseSnapshotEngine.backUp());
        // The restore runs the seat checks against the assignments seeded above.
        assertTrue(LicenseSnapshotEngine.restore());

        // Over the total of 2 the newest goes, a group not bought fails, a disabled user is kept aside ('4').
        assertEquals("1:1,2:1,3:3,4:3,5:4,6:1", text("select listagg(concat(fid, ':', fsyncstatus), ',') within group (order by fid)"
                + " from t_lic_userlicensegroup"));
        // A counted licence rewrites the used and remaining seats of its groups.
        assertEquals("101:1/4,102:0/2,187:2/0", text("select listagg(concat(fgroupid, ':', fassignedcount, '/', fremaincount), ',')"
                + " within group (order by fgroupid) from t_lic_licensedetail"));
        // The restore writes exactly two group bitmap rows.
        assertEquals(2, count("select count(1) from T_LIC_GroupBitMap"));
    }
}
