/*
 * Checks the read side of LicenseCache and LicenseCacheMrg against seeded tables. Most tests seed
 * the licence through SnapshotTest.seedLicense and take a snapshot with
 * LicenseSnapshotEngine.backUp. They then ask for group totals, user groups, dates, modules,
 * products and bitmap indexes. nextRequest runs a call on a fresh thread that carries the caller's
 * RequestContext, so each such call counts as a new request. The tests cover dates widened to
 * whole days, answers that stay as they were until the caches are cleared, and the breaker that
 * opens after a snapshot fails to load.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.encrypt.Encrypters;
import kd.bos.license.api.bean.ISVProdInfo;
import kd.bos.license.bean.LicenseGroupCtrl;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicenseEnvironmentUtil;

class LicenseLookupTest extends LicenseTestBase {

    /** Beside the licence: a counted group, products, an app of module MA, the control list rows and two users' indexes. */
    static final String LOOKUP = String.join("\n",
            "INSERT INTO t_lic_group (fid, fnumber, fname, ftype) VALUES (187, 'G_CRI', 'Counted', '1');",
            "INSERT INTO t_lic_licensedetail (fid, fentryid, fgroupid, ftotalcount, fassignedcount, fremaincount, fbegindate, fenddate)"
                    + " VALUES (9001, 9103, 187, 10, 0, 10, '2024-01-01 00:00:00', '2030-12-31 23:59:59');",
            "INSERT INTO t_lic_isvprod (fid, fprodnumber, fisvnumber, fproducttag) VALUES ('P1', 'SW', 'own', 'PN-05-2021-0006'),"
                    + " ('ISV-1', 'ISVP', 'isv1', 'T-1');",
            "INSERT INTO t_meta_bizapp (fid, fnumber) VALUES ('APPMA', 'ma');",
            "INSERT INTO t_lic_licensegroupctrl (fid, fgroupid, fbizappid, fbizobjectid, fmoduleid) VALUES (1, 101, 'APP1', 'OBJ1', 501),"
                    + " (2, 102, 'APP1', 'OBJ1', 502), (3, 102, 'APP2', 'OBJ2', 502);",
            "INSERT INTO t_lic_userbitmapindex (fid, fbitmapindex, fphone, fciphertext) VALUES (11, 1, '1381', '" + Encrypters.encode("11_1")
                    + "'), (12, 2, '1382', '" + Encrypters.encode("12_2") + "');");

    /**
     * Parses in the JVM's default time zone, the same way the expected dates are built throughout
     * these tests.
     */
    static Date date(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
    }

    /** Runs the call as the next request of this account (the host keeps ThreadCache per request). */
    static <T> T nextRequest(Callable<T> call) throws Exception {
        // The context is read on the calling thread, because the new thread would otherwise start
        // without this tenant and account.
        RequestContext ctx = RequestContext.get();
        // A new single-thread executor per call gives a thread with no thread-local state left
        // from earlier calls.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            return thread.submit(() -> {
                // The context must be set on the worker thread before the call runs.
                RequestContext.set(ctx);
                // A failure in the call comes back from get() wrapped in an ExecutionException,
                // not as the original exception.
                return call.call();
            }).get();
        } finally {
            // The executor is shut down even when the call fails, so no worker thread outlives the
            // test.
            thread.shutdown();
        }
    }

    @Test
    void answersTheLookUpsFromTheSeededTables() throws Exception {
        SnapshotTest.seedLicense();
        sql(LOOKUP);
        // The snapshot is written before any look-up, and every answer below is checked after it.
        assertTrue(LicenseSnapshotEngine.backUp());
        // The users' seats as signed bitmaps by bitmap index: user 11 (index 1) in both groups, user 12 in 102.
        LicenseUserRelEngine.resetCurrAccountLicUserRelBit(Map.of(101L, List.of(1), 102L, List.of(1, 2)));

        // The first control look-up answers from t_lic_licensegroupctrl (the bundled list, reloaded behind it, is refused here).
        LicenseGroupCtrl ctrl = LicenseCache.getLicenseGroupCtrl("APP1", "OBJ1");
        // Control rows 1 and 2 both name APP1/OBJ1, for groups 101 and 102; row 3 belongs to
        // another app and object and is not counted.
        assertEquals(Set.of(101L, 102L), ctrl.getCurVersionGroups());
        assertEquals(Set.of("MA", "MB"), ctrl.getModules());
        // The bitmap map gives group 101 index 1 and group 102 indexes 1 and 2, so user 11 (index
        // 1) is in both groups.
        assertEquals(Set.of("101", "102"), LicenseCache.getUserLicenseGroups(11L, List.of(101L, 102L)));
        // User 12 (index 2) is set only in group 102's bitmap.
        assertEquals(Set.of("102"), LicenseCache.getUserLicenseGroups(12L, List.of(101L, 102L)));
        // Group 187's 10 seats come from the LOOKUP detail row; the totals for 101 and 102 come
        // from the seeded licence.
        assertEquals(Map.of(101L, 5, 102L, 2, 187L, 10), LicenseCache.getGroupTotal());
        assertTrue(LicenseCache.isCtrlAmount());
        assertEquals(date("2024-02-01 00:00:00"), LicenseCache.getBeginDateByGroup(102L));
        assertEquals(date("2029-06-30 00:00:00"), LicenseCache.getExpireDateByGroup(102L));
        assertEquals(Set.of("MA", "MB", "APPMA"), LicenseCache.getLicenseModuleValidDateCache().keySet());
        assertEquals(4, LicenseCache.getModelType());
        assertEquals("0", LicenseCache.getTempLicenseCache().get("isTemLic"));
        assertEquals("1", LicenseCache.getTempLicenseCache().get("isShowWaterMark"));
        assertEquals(Set.of("SW", "ISVP"), LicenseCache.getAllISVProd().stream().map(ISVProdInfo::getProdNumber).collect(Collectors.toSet()));
        // The max bitmap index is a counter of the tenant: seeded once from the table, then counted up.
        assertEquals(3, LicenseCache.getMaxUserBitMapIndex());
        // One increment lifts the counter from 3 to 4.
        LicenseCache.IncrMaxUserBitMapIndex();
        assertEquals(4, LicenseCache.getMaxUserBitMapIndex());
    }

    @Test
    void datesCoverWholeDaysAndExpiredGroupsStillAnswer() throws Exception {
        SnapshotTest.seedLicense();
        // Every begin and end is set to a time inside its day, so the widening to whole days shows
        // in the answers.
        sql("UPDATE t_lic_license SET factivedate = '2024-01-01 09:00:00', fexpdate = '2030-12-31 10:00:00';\n"
                + "UPDATE t_lic_licensedetail SET fbegindate = '2024-01-01 08:30:00', fenddate = '2030-12-31 10:15:00' WHERE fgroupid = 101;\n"
                + "UPDATE t_lic_licensedetail SET fbegindate = '2019-07-01 08:00:00', fenddate = '2020-06-30 10:15:00' WHERE fgroupid = 102;\n"
                + "UPDATE t_lic_licensegroupapps SET fmodulebegindate = NULL, fmoduleenddate = '2028-12-31 10:00:00' WHERE fentryid = 9101;\n"
                + "UPDATE t_lic_licensegroupapps SET fmodulebegindate = NULL, fmoduleenddate = NULL WHERE fentryid = 9102;");

        // A begin time of 08:30 is widened to the start of its day.
        assertEquals("2024-01-01 00:00:00", LicenseCache.reloadBeginDateCache(101L));
        // An end time of 10:15 is widened to the last second of its day.
        assertEquals("2030-12-31 23:59:59", LicenseCache.reloadExpireDateCache(101L));
        // Key "0" of the licence-expire cache holds the expiry of the whole licence, widened the
        // same way.
        assertEquals("2030-12-31 23:59:59", LicenseCacheMrg.getCache(LicenseCacheMrg.getType4LicenseExpireDate(), "0"));
        // A null group asks for the licence-wide expiry rather than a group's own.
        assertEquals(date("2030-12-31 23:59:59"), LicenseCache.getExpireDateByGroup(null));
        // The answer lists the product id and the widened range, in the form "product_begin_end;".
        assertEquals("P1_2024-01-01 00:00:00_2030-12-31 23:59:59;", LicenseCache.reloadGroupLicFileValidDateCache(101L));
        // A module's range takes the module's own dates and falls back to its group's dates.
        Map<String, List<Date[]>> modules = LicenseCache.reloadModuleValidDateCache();
        // MA has no begin of its own, so it takes group 101's widened begin; its own end is
        // widened to the last second of its day.
        assertEquals(List.of(date("2024-01-01 00:00:00"), date("2028-12-31 23:59:59")), List.of(modules.get("MA").get(0)));
        // MB has neither date, so both come from group 102, widened, even though that range is
        // long past.
        assertEquals("2019-07-01 00:00:00_2020-06-30 23:59:59;", LicenseCacheMrg.getCache(LicenseCacheMrg.getType4ModuleValidDate(), "MB"));

        // An expired group keeps its seats and its past end in the look-ups; callers judge the dates.
        assertTrue(LicenseSnapshotEngine.backUp());
        assertEquals(2, LicenseCache.getGroupTotal().get(102L));
        assertTrue(LicenseCache.getExpireDateByGroup(102L).before(new Date()));
        assertTrue(LicenseCache.getExpireDateByGroup(101L).after(new Date()));
        // Group 103 has no licence detail, so it has no expiry.
        assertNull(LicenseCache.getExpireDateByGroup(103L));
    }

    @Test
    void cachedAnswersFollowTheTablesOnceTheCachesAreCleared() throws Exception {
        SnapshotTest.seedLicense();
        assertTrue(LicenseSnapshotEngine.backUp());
        // The first look-ups fill the caches with 5 seats and two groups.
        assertEquals(5, LicenseCache.getGroupTotal().get(101L));
        assertEquals(2, LicenseCache.getAllGroup().size());

        sql("UPDATE t_lic_licensedetail SET ftotalcount = 7 WHERE fgroupid = 101;\n"
                + "INSERT INTO t_lic_group (fid, fnumber, fname, ftype) VALUES (103, 'G_C', 'Group C', '1');");
        // A fresh back-up alone does not refresh the answers already cached, as the next two lines
        // show.
        assertTrue(LicenseSnapshotEngine.backUp());
        assertEquals(5, LicenseCache.getGroupTotal().get(101L));
        assertEquals(2, LicenseCache.getAllGroup().size());

        // Clearing every cache makes the following look-ups load again.
        LicenseCacheMrg.clearAllCache();
        // The group list picks up G_C at once.
        assertEquals(3, LicenseCache.getAllGroup().size());
        // The group runtime serves its local copy while the shared cache is reloaded in the background.
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 seconds, until the background reload brings the new
        // total.
        while (LicenseCache.getGroupTotal().get(101L) != 7 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(7, LicenseCache.getGroupTotal().get(101L));
    }

    @Test
    void aFailedLoadOpensTheBreakerUntilAReloadSucceeds() throws Exception {
        SnapshotTest.seedLicense();
        // A type '0' snapshot whose data is not a readable snapshot, so the first load fails.
        sql("INSERT INTO T_LIC_Snapshot (FID, FDATA, FCREATETIME, FISTRIAL, FSNAPSHOTTYPE) VALUES (1, 'broken', now(), '0', '0');");

        // The failed load answers with an empty map rather than an exception.
        assertEquals(Map.of(), LicenseCache.getGroupTotal());
        // The breaker for "group" stays open when the next request asks.
        assertTrue(nextRequest(() -> LicenseCache.isCircuitBreaker("group")));
        // While open, later requests answer empty without loading again, even from a good snapshot.
        assertTrue(LicenseSnapshotEngine.backUp());
        assertEquals(Map.of(), nextRequest(LicenseCache::getGroupTotal));
        assertNull(nextRequest(() -> LicenseCache.getExpireDateByGroup(101L)));

        // A successful restore lets the following request load again, and it sees the seeded 5
        // seats.
        assertTrue(LicenseSnapshotEngine.restore());
        assertEquals(5, nextRequest(LicenseCache::getGroupTotal).get(101L));
    }
}
