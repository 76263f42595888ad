/*
 * Runs the host's "task" command, the licence update task, against small fixtures and checks the
 * licence tables, the sync log and the upload progress it leaves behind. trialSnapshot sets HA
 * mode, inserts TRIAL and backs it up with LicenseSnapshotEngine.backUpTrial. Every restore case
 * depends on that snapshot being taken before the task runs. resetSettings clears both properties
 * that individual tests set, so one scenario's settings do not leak into the next.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.servicehelper.license.LicenseServiceHelper;

class UpdateTaskTest extends LicenseTestBase {

    /** A trial result of licence PI-NEW (group 101, five seats), saved as the trial snapshot. */
    static final String TRIAL = "INSERT INTO t_lic_group (fid, fnumber, fname, ftype) VALUES (101, 'G_A', 'Group A', '1');\n"
            + "INSERT INTO t_lic_license_trial (fid, fname, ftype, fprodinstcode, fproductversion, factivedate, fexpdate)"
            + " VALUES (9002, 'Trial', '1', 'PI-NEW', '7.0', '2024-01-01 00:00:00', '2099-12-31 00:00:00');\n"
            + "INSERT INTO t_lic_licdetail_trial (fid, fentryid, fgroupid, ftotalcount, fassignedcount, fremaincount, fbegindate, fenddate)"
            + " VALUES (9002, 9102, 101, 5, 0, 5, '2024-01-01 00:00:00', '2099-12-31 00:00:00');";

    /**
     * A live licence for PI-OLD with no detail rows, so after a rollback the detail table is
     * expected to be empty.
     */
    static final String LIVE = "INSERT INTO t_lic_license (fid, fname, ftype, fprodinstcode) VALUES (9001, 'Lic', '1', 'PI-OLD');";

    @AfterEach
    void resetSettings() {
        System.clearProperty("license.ha.mode");
        System.clearProperty("host.product.version");
    }

    private void trialSnapshot() {
        System.setProperty("license.ha.mode", "true");
        sql(TRIAL);
        assertTrue(LicenseSnapshotEngine.backUpTrial());
    }

    @Test
    void refusedUpdateThenRestoresTheTrialSnapshot() throws Exception {
        trialSnapshot();

        // The task completes normally even though the update itself was refused.
        assertEquals("task finished", HostRunner.run(List.of("task")));

        // listagg joins every licence row, so a single "PI-NEW" means the trial licence replaced
        // the live one entirely.
        assertEquals("PI-NEW", text("select listagg(fprodinstcode, ',') from t_lic_license"));
        // The restored detail keeps the trial's five seats for group 101.
        assertEquals(5, count("select ftotalcount from t_lic_licensedetail where fgroupid = 101"));
        assertEquals("1", text("select listagg(fsuccess, ',') from t_lic_synclog"));
    }

    @Test
    void prodinstCodeNotHeldSkipsTheManagementCenter() throws Exception {
        // Sets the stored progress so that isUpdateSuccess reads true, which lets a later false be
        // traced to the task.
        LicenseServiceHelper.updateUploadRegUserProgress(false, 0, 0, true, true, false, false);

        // No licence row holds PI-OLD yet, so the task must not touch the progress.
        HostRunner.run(List.of("task", "PI-OLD"));

        assertTrue(LicenseServiceHelper.getUploadRegUserProgress().isUpdateSuccess(), "no download may start");
        sql(LIVE);
        // With LIVE holding PI-OLD, the task goes on to the download and records its refusal.
        HostRunner.run(List.of("task", "PI-OLD"));
        assertFalse(LicenseServiceHelper.getUploadRegUserProgress().isUpdateSuccess(), "the refused download is recorded");
    }

    @Test
    void noRestoreWhileTheTrialReleasesAHeldSeat() throws Exception {
        trialSnapshot();
        // User 7 holds a synced seat in group 101 live, while the trial row for the same user and
        // group has status '0' and sync status '3'. Restoring the trial would therefore release
        // that seat.
        sql(LIVE + "\nINSERT INTO t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus, fstatus) VALUES (1, 7, 101, '1', '1');\n"
                + "INSERT INTO t_lic_userlicgroup_trial (fid, fuserid, fgroupid, fsyncstatus, fstatus) VALUES (2, 7, 101, '3', '0');");

        HostRunner.run(List.of("task"));

        // The restore is skipped as a whole: the old licence stays and no sync log is written.
        assertEquals("PI-OLD", text("select listagg(fprodinstcode, ',') from t_lic_license"));
        assertEquals(0, count("select count(1) from t_lic_synclog"));
    }

    @Test
    void failedRestoreRollsBackAndIsOnlyLogged() throws Exception {
        trialSnapshot();
        sql(LIVE);
        // The restore fails after it has emptied and refilled the licence tables.
        System.setProperty("host.product.version", "7.0.1");

        // The failed restore does not escape the task; it still reports completion.
        assertEquals("task finished", HostRunner.run(List.of("task")));

        // The rollback brings back PI-OLD. It leaves detail empty as LIVE had it, and the failure
        // shows only as one sync log with fsuccess "0".
        assertEquals("PI-OLD", text("select listagg(fprodinstcode, ',') from t_lic_license"));
        assertEquals(0, count("select count(1) from t_lic_licensedetail"));
        assertEquals("0", text("select listagg(fsuccess, ',') from t_lic_synclog"));
    }
}
