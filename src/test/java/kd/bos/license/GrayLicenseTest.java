/*
 * Seeds gray feature schemes with their cloud, app and object rows, plus gray features whose dates
 * are relative to the database clock. It then checks what LicenseGrayCache,
 * LicenseGrayConfigHelper, UpdateGrayLicense and UpdateGrayBlackList answer. Each test
 * concatenates the SEED, FEATURES and ON_SALE strings it needs; ON_SALE relies on the licence
 * written by SnapshotTest.seedLicense, since it edits that licence's group 102 details. The gray
 * caches persist between calls, so a test that changes rows midway calls clearAllCache before
 * checking again. Private fields of the parse result and of the host's black-list helper are read
 * through reflection.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseConfigParseResult;
import kd.bos.license.config.gray.LicenseGrayConfigHelper;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.gray.UpdateGrayBlackList;
import kd.bos.license.gray.UpdateGrayLicense;
import kd.bos.license.service.cache.LicenseGrayCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.cache.LicenseGrayCacheMrg;
import kd.bos.servicehelper.runmode.GrayBlackListServiceHelper;

/**
 * Gray licences: look-ups over the gray tables, the refused (unsigned) gray control lists, the
 * gray licence that only the refusing management center could give, and the gray black lists.
 */
class GrayLicenseTest extends LicenseTestBase {

    /**
     * GF1: cloud1, app1 and bill1 black and not on sale, bill2 not black; in effect, ending in 3 days.
     * GF2: app2 and bill3 black, bill3 on sale; in effect, ending in 60 days.
     */
    private static final String SEED = "INSERT INTO t_lic_grayfeaturescheme (fid, fnumber, fname) VALUES (7001, 'GF1', 'One'), (7002, 'GF2', 'Two');\n"
            + "INSERT INTO t_lic_grayfeatschecld (fid, fentryid, fcloudid, fcloudnum, fproduct, fisblack) VALUES (7001, 7101, 'c1', 'cloud1', 1, '1');\n"
            + "INSERT INTO t_lic_grayfeatscheapp (fid, fentryid, fappid, fappnum, fproduct, fisblack) VALUES"
            + " (7001, 7201, 'a1', 'app1', 1, '1'), (7002, 7202, 'a2', 'app2', 1, '1');\n"
            + "INSERT INTO t_lic_grayfeatscheobj (fid, fentryid, fappid, fappnum, fentityid, fentitynum, fproduct, fisblack, fonsale) VALUES"
            + " (7001, 7301, 'a1', 'app1', 'bill1', 'bill1', 1, '1', '0'), (7001, 7302, 'a1', 'app1', 'bill2', 'bill2', 1, '0', '0'),"
            + " (7002, 7303, 'a2', 'app2', 'bill3', 'bill3', 1, '1', '1');\n";

    /**
     * DATEADD on CURRENT_TIMESTAMP keeps every window relative to the run, so feature 8001's end
     * date, 3 days out, always falls inside the expiring window.
     */
    private static final String FEATURES = "INSERT INTO t_lic_grayfeature (fid, fschemeid, fstatus, fbegindate, fenddate) VALUES"
            + " (8001, 7001, '10', DATEADD('DAY', -10, CURRENT_TIMESTAMP), DATEADD('DAY', 3, CURRENT_TIMESTAMP)),"
            + " (8002, 7002, '10', DATEADD('DAY', -10, CURRENT_TIMESTAMP), DATEADD('DAY', 60, CURRENT_TIMESTAMP));\n";

    /**
     * GF3: app3 and bill4 black, bill4 on sale; in effect. Beside the seeded licence, bill3 (app2)
     * bills through group 101, in force; bill4 (app3) through group 102, ended ten days ago.
     */
    private static final String ON_SALE = "INSERT INTO t_lic_grayfeaturescheme (fid, fnumber, fname) VALUES (7003, 'GF3', 'Three');\n"
            + "INSERT INTO t_lic_grayfeatscheapp (fid, fentryid, fappid, fappnum, fproduct, fisblack) VALUES (7003, 7203, 'a3', 'app3', 1, '1');\n"
            + "INSERT INTO t_lic_grayfeatscheobj (fid, fentryid, fappid, fappnum, fentityid, fentitynum, fproduct, fisblack, fonsale) VALUES"
            + " (7003, 7304, 'a3', 'app3', 'bill4', 'bill4', 1, '1', '1');\n"
            + "INSERT INTO t_lic_grayfeature (fid, fschemeid, fstatus, fbegindate, fenddate) VALUES"
            + " (8003, 7003, '10', DATEADD('DAY', -10, CURRENT_TIMESTAMP), DATEADD('DAY', 60, CURRENT_TIMESTAMP));\n"
            + "INSERT INTO t_meta_bizapp (fid, fnumber) VALUES ('a2', 'app2'), ('a3', 'app3');\n"
            + "INSERT INTO t_meta_formdesign (fnumber, fbizappid) VALUES ('bill3', 'a2'), ('bill4', 'a3');\n"
            + "UPDATE t_lic_licensedetail SET fenddate = DATEADD('DAY', -10, CURRENT_TIMESTAMP) WHERE fgroupid = 102;\n"
            + "INSERT INTO t_lic_licensegroupctrl (fid, fgroupid, fbizappid, fbizobjectid) VALUES (1, 101, 'a2', 'bill3'), (2, 102, 'a3', 'bill4');\n";

    @Test
    void grayLookupsLabelOnSaleObjectsOnlyWhenTheirBillingGroupIsNotInForce() throws Exception {
        // Writes the licence whose group 102 ON_SALE ends, and backUp then takes a snapshot of the
        // resulting state.
        SnapshotTest.seedLicense();
        sql(SEED + FEATURES + ON_SALE);
        assertTrue(LicenseSnapshotEngine.backUp());
        // The bundled control list is not in this build: with its reload held off, as after a
        // failed load, the control look-ups answer from t_lic_licensegroupctrl.
        LicenseCacheMrg.putCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), "ctrl", "DATA_LOADED");

        assertTrue(LicenseGrayCache.isImportedGrayLic());
        // GF1 ends in 3 days, which counts as expiring soon.
        assertTrue(LicenseGrayCache.isGrayLicExpiringSoon());
        assertEquals(Map.of("c1", Map.of("valid", "1")), LicenseGrayCache.getAllGrayCloudLabelInfo());
        assertEquals(Map.of("app1", Map.of("valid", "1"), "app3", Map.of("valid", "1")), LicenseGrayCache.getAllGrayAppLabelInfo());
        // bill1 is black and not on sale, so it is labelled; bill2 is not black, so it is absent.
        // app2 is listed with no objects because bill3's group 101 is still in force, while bill4
        // keeps its label because group 102 ended ten days ago.
        assertEquals(Map.of("app1", Map.of("bill1", Map.of("valid", "1")), "app2", Map.of(), "app3", Map.of("bill4", Map.of("valid", "1"))),
                LicenseGrayCache.getAllGrayObjectLabelInfo());
    }

    @Test
    void refusedGrayControlListLeavesNoObjectUnderFeatureControl() {
        // A group-control row for bill1 exists before the refused gray list is loaded.
        sql(SEED + FEATURES + "INSERT INTO T_LIC_GRAYLICGROUPCTRL (fid, fbizobjectid, fschemeid) VALUES (1, 'bill1', 7001);");

        // The refused list gives an empty config and empties T_LIC_GRAYLICGROUPCTRL, so bill1 has
        // no feature control.
        assertEquals(Collections.emptyMap(), LicenseGrayConfigHelper.getLicenseGrayConfig());
        assertNull(LicenseGrayCache.getGrayLicenseFeatureCtrl("bill1"));
        assertEquals(0, count("select count(1) from T_LIC_GRAYLICGROUPCTRL"));
        // Loaded once: the table is not rewritten again.
        sql("INSERT INTO T_LIC_GRAYLICGROUPCTRL (fid, fbizobjectid, fschemeid) VALUES (2, 'bill1', 7001);");
        // The look-up stays null despite the new row, so it answers from the cached load.
        assertNull(LicenseGrayCache.getGrayLicenseFeatureCtrl("bill1"));
        assertEquals(1, count("select count(1) from T_LIC_GRAYLICGROUPCTRL"));
    }

    @Test
    void unsignedOrMissingGrayControlFileIsRefusedWithoutTouchingSchemes() throws Exception {
        sql(SEED + FEATURES);
        // The first read fills the scheme-object cache; the rows are then deleted, so the final
        // check can pass only from the cache.
        assertTrue(LicenseGrayCache.getGrayFeatScheObj().containsKey("bill1"));
        sql("DELETE FROM t_lic_grayfeatscheobj;");

        // Both paths are classpath resources; the first is refused as unsigned, and the second
        // yields a "not found" message.
        LicenseConfigParseResult unsigned = LicenseGrayConfigHelper.parseLicenseGrayControlFile("/licenseGrayControl_unsigned.config");
        LicenseConfigParseResult missing = LicenseGrayConfigHelper.parseLicenseGrayControlFile("/licenseGrayControl_missing.config");

        // success and message are private fields, so they are read by reflection.
        assertEquals(false, field(unsigned, "success"));
        assertTrue(((String) field(unsigned, "message")).contains("licenseGrayControl_unsigned.config"));
        assertEquals(false, field(missing, "success"));
        assertTrue(((String) field(missing, "message")).contains("not found"));
        // No scheme from the refused file was written, and the two seeded schemes remain.
        assertEquals(0, count("select count(1) from t_lic_grayfeaturescheme where fnumber = 'GF_NEW'"));
        assertEquals(2, count("select count(1) from t_lic_grayfeaturescheme"));
        // The local scheme cache is cleared only after a signature check passes.
        assertTrue(LicenseGrayCache.getGrayFeatScheObj().containsKey("bill1"));
    }

    @Test
    void expiringSoonCountsEndDatesWithinSevenDaysOfImportedLicences() {
        // Feature 8001 has status '20' and ends in one day, yet the check is false, so this
        // feature does not count.
        sql(SEED + "INSERT INTO t_lic_grayfeature (fid, fschemeid, fstatus, fbegindate, fenddate) VALUES"
                + " (8001, 7001, '20', CURRENT_TIMESTAMP, DATEADD('DAY', 1, CURRENT_TIMESTAMP));");
        assertFalse(LicenseGrayCache.isGrayLicExpiringSoon());

        sql("INSERT INTO t_lic_grayfeature (fid, fschemeid, fstatus, fbegindate, fenddate) VALUES"
                + " (8002, 7002, '10', CURRENT_TIMESTAMP, DATEADD('DAY', 30, CURRENT_TIMESTAMP));\n"
                + "UPDATE t_lic_grayfeature SET fenddate = DATEADD('DAY', 8, CURRENT_TIMESTAMP) WHERE fid = 8001;");
        // Now 8001 ends in 8 days and 8002, with status '10', ends in 30, so neither is within
        // seven days; the cache is cleared so the table is read again.
        LicenseGrayCache.clearAllCache();
        assertFalse(LicenseGrayCache.isGrayLicExpiringSoon());

        // With 8002 ending 7 days out the check turns true, whereas 8 days out gave false.
        sql("UPDATE t_lic_grayfeature SET fenddate = DATEADD('DAY', 7, CURRENT_TIMESTAMP) WHERE fid = 8002;");
        LicenseGrayCache.clearAllCache();
        assertTrue(LicenseGrayCache.isGrayLicExpiringSoon());
    }

    @Test
    void expiringEndDateNeedsTheGrayLicenceTheManagementCenterRefuses() {
        sql(SEED + FEATURES);

        // The management center refuses the download, so the result map carries success "false"
        // and a message naming the refusal.
        Map<String, String> download = new UpdateGrayLicense().downloadAndUpdateGrayLicense(null, false);
        assertEquals("false", download.get("success"));
        assertTrue(download.get("message").contains("refuses"), download.get("message"));

        // Without a downloaded gray licence, no expiring end date is known for the user, bill, app
        // and cloud, nor for feature GF1.
        assertNull(LicenseGrayCache.getExpiringGrayEndDate(1001L, "bill1", "app1", "cloud1"));
        assertNull(LicenseGrayCache.getExpireDateByFeatureId("GF1"));
        // The feature info cache is still marked loaded, even though the look-ups found nothing.
        assertEquals("DATA_LOADED", LicenseGrayCacheMrg.getCache(LicenseGrayCacheMrg.getTypeGrayFeatureInfo(), "DATA_LOADED"));
    }

    @Test
    void blackListsTakeTheBlackCloudAppAndObjectOfPendingFeatures() throws Exception {
        // Here only GF2 has a feature row (8002, status '10', no dates); GF1 has none.
        sql(SEED + "INSERT INTO t_lic_grayfeature (fid, fschemeid, fstatus) VALUES (8002, 7002, '10');");
        UpdateGrayBlackList blackList = new UpdateGrayBlackList();
        // Entries have the form kind/number/product; these are GF1's black cloud, app and object.
        List<String> kinds = Arrays.asList("cloud/cloud1/1", "app/app1/1", "entity/bill1/1");

        blackList.saveBlackListByFeatures(new ArrayList<>(Arrays.asList("GF1", "GF2")));

        assertTrue(blackList().containsAll(kinds), blackList().toString());
        // bill2 is not black, and GF2's black app2 stays out even though GF2 was named in the
        // call.
        assertFalse(blackList().contains("entity/bill2/1"));
        assertFalse(blackList().contains("app/app2/1"));
        // Deleting by feature number removes all three of GF1's entries.
        blackList.deleteBlackListByFeatures(Collections.singletonList("GF1"));
        assertTrue(Collections.disjoint(blackList(), kinds), blackList().toString());

        blackList.saveBlackListByFeatures(new ArrayList<>(Collections.singletonList("GF1")));
        // Deleting by id 7001, GF1's scheme id, removes them as well.
        blackList.deleteBlackListByFeatureIds(Collections.singletonList(7001L));
        assertTrue(Collections.disjoint(blackList(), kinds), blackList().toString());

        // An empty list is refused, and so is a list naming only GF2.
        assertThrows(KDBizException.class, () -> blackList.saveBlackListByFeatures(new ArrayList<>()));
        assertThrows(KDBizException.class, () -> blackList.saveBlackListByFeatures(new ArrayList<>(Collections.singletonList("GF2"))));
    }

    /** What the module handed to the host's black-list service (kind/number/product). */
    @SuppressWarnings("unchecked")
    private static Set<String> blackList() throws Exception {
        // BLACK_LISTS is a private static map on the host helper; its keys are the entries the
        // module handed over.
        Field lists = GrayBlackListServiceHelper.class.getDeclaredField("BLACK_LISTS");
        lists.setAccessible(true);
        return ((Map<String, Object>) lists.get(null)).keySet();
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared on
        // the result's type itself.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
