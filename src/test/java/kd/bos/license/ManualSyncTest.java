/*
 * Tests UpdateLicGroupUser's manual sync against a management center that refuses the licence. It
 * reads back the result map, the upload progress through LicenseServiceHelper, the progress cache
 * and the sync-log tables. Single tests set the HA-mode and public-tenant properties, and the
 * @AfterEach method clears both so they never reach the next test.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.servicehelper.license.LicenseServiceHelper;

class ManualSyncTest extends LicenseTestBase {

    /**
     * Must equal the refusal text exactly, because the result message and the progress cache are
     * compared with it whole.
     */
    static final String REFUSAL = "The management center refuses the licence for this tenant.";

    @AfterEach
    void resetSettings() {
        System.clearProperty("license.ha.mode");
        System.clearProperty("host.pubtenant.type");
    }

    @Test
    void refusalIsReportedInResultProgressAndSyncLog() {
        // The live licence is seeded only to show that a refused sync leaves it in place.
        sql(WebApiUpdateTest.LIVE_LICENSE);
        // Seeds the progress as 3 of 4 synced and successful, so the test can see which of those
        // fields the refusal changes.
        LicenseServiceHelper.updateUploadRegUserProgress(false, 3, 4, true, false, false, false);

        Map<String, Object> result = new UpdateLicGroupUser().synUserToCloud();

        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals(REFUSAL, result.get("msg"));
        SyncLicenseProgressInfo progress = LicenseServiceHelper.getUploadRegUserProgress();
        assertFalse(progress.isUpdateSuccess());
        // The synced and total counts keep their seeded values of 3 and 4; only the success flag
        // is turned off.
        assertEquals(3, progress.getHasSyncNum());
        assertEquals(4, progress.getSyncTotal());
        assertEquals(REFUSAL, LicenseCacheMrg.getCache(LicenseCacheMrg.getType4UploadRegUserProgress(), "downloadStepMsg"));
        // Exactly one sync log is written, and it is marked failed.
        assertEquals("0", text("select listagg(fsuccess, ',') from t_lic_synclog"));
        // Two details, log types 2 and 3, are ordered by type. Each is failed, begins with "401"
        // and contains the refusal text; the refusal is passed as a bound parameter to locate().
        assertEquals("2:0:401:TRUE,3:0:401:TRUE", text("select listagg(concat_ws(':', d.flogtype, d.fsuccess, left(d.fdescription, 3),"
                + " locate(?, d.fdescription) > 0), ',') within group (order by d.flogtype)"
                + " from t_lic_synclogdetail d join t_lic_synclog s on s.fid = d.fid", REFUSAL));
        // The refused sync keeps licence PI-1 in the live table.
        assertEquals(1, count("select count(1) from t_lic_license where fprodinstcode = 'PI-1'"));
    }

    @Test
    void privateCloudThatUploadsDoesNotDownload() {
        // Marks the host as a private cloud.
        System.setProperty("host.pubtenant.type", "false");
        LicenseServiceHelper.updateUploadRegUserProgress(false, 0, 0, true, false, false, false);

        // The false argument asks for an upload-only sync.
        Map<String, Object> result = new UpdateLicGroupUser().synUserToCloud(false);

        assertEquals(Boolean.FALSE, result.get("success"));
        // The progress keeps its seeded success flag, which shows that no download started.
        assertTrue(LicenseServiceHelper.getUploadRegUserProgress().isUpdateSuccess(), "no download may start");
        assertEquals("0", text("select listagg(fsuccess, ',') from t_lic_synclog"));
        // The failed log has no detail rows.
        assertEquals(0, count("select count(1) from t_lic_synclogdetail"));
    }

    @Test
    void haModeKeepsNoSyncLog() {
        // In HA mode the call still reports the refusal but writes no sync log.
        System.setProperty("license.ha.mode", "true");

        Map<String, Object> result = new UpdateLicGroupUser().synUserToCloud();

        assertEquals(REFUSAL, result.get("msg"));
        assertEquals(0, count("select count(1) from t_lic_synclog"));
    }

    @Test
    void expireTimeIsNowPlusThreeMonths() {
        // The bounds are taken before and after the call, so any three-months-ahead time stamped
        // during it falls between them.
        Calendar low = Calendar.getInstance();
        low.add(Calendar.MONTH, 3);

        new UpdateLicGroupUser().tryAsynchronousUploadRegisterUsers();

        Calendar high = Calendar.getInstance();
        high.add(Calendar.MONTH, 3);
        // The stamp is kept in the amount-control cache under "temtime" as epoch milliseconds in
        // text.
        long temtime = Long.parseLong(LicenseCacheMrg.getCache(LicenseCacheMrg.getType4IsCtrlAmount(), "temtime"));
        assertTrue(low.getTimeInMillis() <= temtime && temtime <= high.getTimeInMillis(), String.valueOf(temtime));
    }
}
