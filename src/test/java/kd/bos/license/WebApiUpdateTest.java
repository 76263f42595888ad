/*
 * Tests the licence update web API UpdateLicenseApi in two ways: through the host's "webapi"
 * command and by calling doCustomService directly with an empty parameter map. licenseTables
 * flattens t_lic_license and t_lic_licensedetail into one string; equal strings before and after
 * prove that no licence row changed. Every case but the last also counts the sync, sync-detail and
 * operation log rows. The HA case checks that the update takes, waits on and releases
 * LicenseCache's write lock. resetSettings clears HA mode after each test.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.api.ApiResult;
import kd.bos.host.HostRunner;
import kd.bos.license.service.cache.LicenseCache;

class WebApiUpdateTest extends LicenseTestBase {

    /**
     * One licence, PI-1, with group 101 at 5 seats, 1 assigned and 4 remaining.
     */
    static final String LIVE_LICENSE = "INSERT INTO t_lic_license (fid, fname, ftype, fprodinstcode) VALUES (9001, 'Lic', '1', 'PI-1');\n"
            + "INSERT INTO t_lic_licensedetail (fid, fentryid, fgroupid, ftotalcount, fassignedcount, fremaincount) VALUES (9001, 9101, 101, 5, 1, 4);";

    @AfterEach
    void resetSettings() {
        System.clearProperty("license.ha.mode");
    }

    private static String licenseTables() {
        // The licence rows as fid|prodinstcode, then "/", then the detail rows as
        // entry|group|total|assigned|remaining.
        return text("select listagg(concat_ws('|', fid, fprodinstcode), ';') from t_lic_license")
                + "/" + text("select listagg(concat_ws('|', fentryid, fgroupid, ftotalcount, fassignedcount, fremaincount), ';') from t_lic_licensedetail");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> data(ApiResult result) {
        // The tests read the keys isSuccess and msg from this map as strings.
        return (Map<String, String>) result.getData();
    }

    @Test
    void refusedLicenceLeavesTheTablesAndKeepsASyncLog() throws Exception {
        sql(LIVE_LICENSE);
        String before = licenseTables();

        String out = HostRunner.run(List.of("webapi"));

        // A non-100 answer means nothing to apply: the call ends as a success without a detail log.
        assertTrue(out.contains("success=true") && out.contains("isSuccess=true"), out);
        assertEquals(before, licenseTables());
        assertEquals("1", text("select listagg(fsuccess, ',') from t_lic_synclog"));
        assertEquals(0, count("select count(1) from t_lic_synclogdetail"));
        // This path writes two operation log rows; the unreachable case below writes one.
        assertEquals(2, count("select count(1) from t_log_operation"));
    }

    @Test
    void unreachableManagementCenterEndsInTheRollbackPath() {
        sql(LIVE_LICENSE);
        String before = licenseTables();
        String mcUrl = System.getProperty("mc.server.url");
        // Port 1 on loopback refuses the connection. The finally block puts back the configured
        // URL for the tests that follow.
        System.setProperty("mc.server.url", "http://127.0.0.1:1");
        ApiResult result;
        try {
            result = new UpdateLicenseApi().doCustomService(new HashMap<>());
        } finally {
            System.setProperty("mc.server.url", mcUrl);
        }

        // The API call itself succeeds; the failure is reported only in the data, as isSuccess
        // "false" with a message naming the address.
        assertTrue(result.isSuccess());
        assertEquals("false", data(result).get("isSuccess"));
        assertTrue(data(result).get("msg").contains("127.0.0.1:1"), data(result).get("msg"));
        assertEquals(before, licenseTables());
        // The sync log is written after the rolled-back transaction; only the log taken before it remains.
        assertEquals("0", text("select listagg(fsuccess, ',') from t_lic_synclog"));
        assertEquals(1, count("select count(1) from t_log_operation"));
    }

    @Test
    void inHaModeAnUpdateWaitsForTheWriteLockAndReleasesIt() {
        System.setProperty("license.ha.mode", "true");
        // The test holds the write lock itself, as a concurrent update would.
        assertTrue(LicenseCache.requireWriteLock());

        ApiResult refused = new UpdateLicenseApi().doCustomService(new HashMap<>());

        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("请稍后再试"), refused.getMessage());
        // The refused call must leave the lock held, so a second request is still refused.
        assertFalse(LicenseCache.requireWriteLock(), "a refused update must not release the other's lock");

        LicenseCache.releaseWriteLock();
        ApiResult done = new UpdateLicenseApi().doCustomService(new HashMap<>());

        assertEquals("true", data(done).get("isSuccess"));
        // Getting the lock again shows the successful update released it.
        assertTrue(LicenseCache.requireWriteLock(), "the update releases its lock");
        assertEquals(0, count("select count(1) from t_lic_synclog"), "HA mode keeps no sync log");
    }
}
