/*
 * Tests how UpdateLicGroupUser.updateDataInfo applies a licence list. Each test seeds the
 * in-memory database with SQL, builds licence JSON with licence() and module(), and hands its text
 * to apply(). It then reads the tables back with count() and text(). apply() also reaches the
 * job's private result map by reflection through field(), so one test can check which rows were
 * reported as errors. The cases cover writing and pruning licences, rejecting bad lists with
 * nothing written, releasing assignments beyond the bought seats with their log entries, and test
 * mode, which writes the trial tables and leaves the live ones alone.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;

/**
 * Applying a licence list as the management center would send it (UpdateLicGroupUser.updateDataInfo).
 */
class LicenseListUpdateTest extends LicenseTestBase {

    /** Two assignable groups and one more, their modules, a product, and licence P1 written by SQL. */
    private static final String SEED = String.join("\n",
            "INSERT INTO t_lic_group (fid, fnumber, fname, ftype) VALUES (501, 'G_A', 'Group A', '1'), (502, 'G_B', 'Group B', '1'), (503, 'G_C', 'Group C', '1');",
            "INSERT INTO t_lic_module (fid, fnumber, fgroupid) VALUES (601, 'MOD_A', 0), (602, 'MOD_B', 0);",
            "INSERT INTO t_lic_module_l (fpkid, fid, flocaleid, fname) VALUES ('m1', 601, 'zh_CN', 'Module A'), ('m2', 602, 'zh_CN', 'Module B');",
            "INSERT INTO t_lic_isvprod (fid, fprodnumber, fproducttag) VALUES ('PROD1', 'demo-product', 'SBOM-2022-1005');",
            "INSERT INTO t_lic_license (fid, fprodinstcode, fname, ftype, fproductversion, fsoftwarename) VALUES (701, 'P1', 'old', '1', '7.0', 'demo-product');",
            "INSERT INTO t_lic_licensedetail (fid, fentryid, fgroupid, ftotalcount, fassignedcount, fremaincount) VALUES (701, 801, 501, 5, 0, 5);",
            "INSERT INTO t_lic_licensegroupapps (fdetailid, fentryid, fmoduleid) VALUES (901, 801, 602);");

    /** Users: three with phones, one with a blank phone, one without a phone. */
    private static final String USERS = String.join("\n",
            "INSERT INTO t_sec_user (fid, fphone, fenable) VALUES (101, '13800000001', '1'), (102, '13800000002', '1'), (103, '13800000003', '1'), (104, ' ', '1'), (105, NULL, '1');",
            "INSERT INTO t_sec_user_u (fid, fusername, fisforbidden) VALUES (101, 'u1', '0'), (102, 'u2', '0'), (103, 'u3', '0'), (104, 'u4', '0'), (105, 'u5', '0');",
            "INSERT INTO t_lic_userlicensegroup (fid, fuserid, fgroupid, forgid, fsyncstatus, fstatus, fassigntime) VALUES",
            " (1001, 101, 501, 100000, '1', '1', TIMESTAMP '2024-01-01 00:00:00'), (1002, 102, 501, 100000, '1', '1', TIMESTAMP '2024-01-02 00:00:00'),",
            " (1003, 103, 501, 100000, '1', '1', TIMESTAMP '2024-01-03 00:00:00'), (1004, 104, 501, 100000, '1', '1', TIMESTAMP '2024-01-04 00:00:00'),",
            " (1005, 105, 501, 100000, '1', '1', TIMESTAMP '2024-01-05 00:00:00'), (1006, 101, 503, 100000, '1', '1', TIMESTAMP '2024-01-01 00:00:00');");

    @Test
    void writesTheListAndRemovesLicencesNoLongerInIt() throws Exception {
        sql(SEED);

        // P1 matches the seeded licence 701 by its product instance code, so that row is updated
        // in place; P2 has no row yet and is inserted.
        apply(List.of(licence("P1", module("G_A", 10, "MOD_A")), licence("P2", module("G_B", 3, "MOD_B"))), false);

        // P1 was loaded by the ORM from the SQL rows, its entry changed and saved; P2 is new.
        assertEquals(2, count("select count(1) from t_lic_license"));
        // The header name changes from 'old' to the list's softwareName.
        assertEquals("demo-product", text("select fname from t_lic_license where fid = 701"));
        // Total goes from 5 to 10 seats.
        assertEquals(10, count("select ftotalcount from t_lic_licensedetail where fentryid = 801"));
        // Remaining also reads 10, because the seeded assigned count is 0 and no users are
        // assigned in this test.
        assertEquals(10, count("select fremaincount from t_lic_licensedetail where fentryid = 801"));
        // The entry's app rows are replaced rather than added to: the seeded MOD_B row (602) is
        // gone and only MOD_A (601) is left, which the next line confirms.
        assertEquals(601, count("select fmoduleid from t_lic_licensegroupapps where fentryid = 801"));
        assertEquals(1, count("select count(1) from t_lic_licensegroupapps where fentryid = 801"));
        // P2's detail is joined through its header because its generated ids are not known to the
        // test.
        assertEquals(3, count("select d.ftotalcount from t_lic_license l join t_lic_licensedetail d on d.fid = l.fid"
                + " where l.fprodinstcode = 'P2' and d.fgroupid = 502"));
        assertEquals(602, count("select a.fmoduleid from t_lic_licensedetail d join t_lic_licensegroupapps a on a.fentryid = d.fentryid"
                + " where d.fgroupid = 502"));
        // The product is one whose group names the list carries.
        assertEquals("Group A (file)", text("select fname from t_lic_group where fid = 501"));

        // The same call with only P1 acts as the next full list, so anything absent from it is
        // deleted.
        apply(List.of(licence("P1", module("G_A", 10, "MOD_A"))), false);

        // P2's header, its G_B detail and its app row all go; only entry 801's single app row
        // remains.
        assertEquals(0, count("select count(1) from t_lic_license where fprodinstcode = 'P2'"));
        assertEquals(0, count("select count(1) from t_lic_licensedetail where fgroupid = 502"));
        assertEquals(1, count("select count(1) from t_lic_licensegroupapps"));
    }

    @Test
    void rejectsAnEmptyListNegativeCountsMixedMarketTypesAndTooNewVersions() throws Exception {
        sql(SEED);
        // An empty list is refused outright.
        assertThrows(KDBizException.class, () -> apply(new ArrayList<>(), false));
        // A licenseNum of -1 is refused, and the message names the group so the bad entry can be
        // found.
        KDBizException negative = assertThrows(KDBizException.class, () -> apply(List.of(licence("P1", module("G_A", -1, "MOD_A"))), false));
        assertTrue(negative.getMessage().contains("G_A"), negative.getMessage());
        // This licence is marked with marketLicType "1", so it differs in market type from the
        // default licence() output beside it.
        JSONObject oem = licence("P2", module("G_B", 1, "MOD_B"));
        oem.getJSONObject("content").put("marketLicType", "1");
        assertThrows(KDBizException.class, () -> apply(List.of(licence("P1", module("G_A", 1, "MOD_A")), oem), false));
        // An OEM licence alone does not fit this (non-OEM) environment either.
        assertThrows(KDBizException.class, () -> apply(List.of(oem), false));
        // With softwareName "other", no t_lic_isvprod row exists yet, so version 6.5 is checked
        // against the default limit.
        JSONObject tooNew = licence("P3", module("G_A", 1, "MOD_A"));
        tooNew.getJSONObject("content").put("softwareName", "other");
        tooNew.getJSONObject("content").put("productTag", "PN-05-2021-0001");
        tooNew.getJSONObject("content").put("productVersion", "6.5");
        KDBizException version = assertThrows(KDBizException.class, () -> apply(List.of(tooNew), false));
        // The refusal message quotes the offending version.
        assertTrue(version.getMessage().contains("6.5"), version.getMessage());
        // Nothing was written by the rejected lists.
        assertEquals(5, count("select ftotalcount from t_lic_licensedetail where fentryid = 801"));

        // The product's own maximum adapted version lifts the default limit of 6.0.
        sql("INSERT INTO t_lic_isvprod (fid, fprodnumber, fproducttag, fmaxadaptedver) VALUES ('PROD3', 'other', 'PN-05-2021-0001', '7.0');");
        // The very same object now passes, because the new product row matches its softwareName
        // and productTag.
        apply(List.of(tooNew), false);
        assertEquals(1, count("select count(1) from t_lic_license where fprodinstcode = 'P3'"));
    }

    @Test
    void releasesOverAssignedUnpurchasedAndPhonelessRowsAndLogsThem() throws Exception {
        sql(SEED);
        sql(USERS);
        // The log is created here, not inside apply, so that its id and detail entries can be read
        // after the call.
        LicenseSyncLog log = new LicenseSyncLog();

        // isManual is true and isTest false, so the live user assignment table is changed.
        Map<String, Object> result = apply(List.of(licence("P1", module("G_A", 2, "MOD_A"))), true, log, false);

        // The pk id is read from the log after the call; every released row is stamped with it in
        // fsynclogid.
        Long logId = log.getPkId();
        // Users 104 (blank phone) and 105 (no phone) are selected by the user.phone filter.
        for (long fid : new long[] {1004, 1005}) {
            // Each row is read as one "syncstatus/status/logid" string, so that one assertion
            // covers all three columns.
            assertEquals("3/0/" + logId, text("select fsyncstatus || '/' || fstatus || '/' || fsynclogid from t_lic_userlicensegroup where fid = ?", fid));
        }
        // Three users with phones against two seats: the newest (103) is released; G_C is not bought.
        assertEquals("3/0/" + logId, text("select fsyncstatus || '/' || fstatus || '/' || fsynclogid from t_lic_userlicensegroup where fid = 1003"));
        assertEquals("3/0/" + logId, text("select fsyncstatus || '/' || fstatus || '/' || fsynclogid from t_lic_userlicensegroup where fid = 1006"));
        // Users 101 and 102 have the two oldest assign times of the three users with phones in
        // G_A, so they keep their seats at status 1/1.
        assertEquals(2, count("select count(1) from t_lic_userlicensegroup where fsyncstatus = '1' and fstatus = '1' and fid in (1001, 1002)"));
        // The assigned count is rewritten to the number of kept rows, 2, not left at its seeded 0.
        assertEquals(2, count("select fassignedcount from t_lic_licensedetail where fentryid = 801"));

        // Only users u4 and u5 appear under releaseUserLic. The over-count release of 1003 and the
        // unbought G_C release of 1006 are not logged under that operation.
        List<String> released = log.getLogs().stream().filter(l -> "releaseUserLic".equals(l.getOperation()))
                .map(LicenseSyncDetailLog::getUser).sorted().collect(Collectors.toList());
        assertEquals(List.of("u4", "u5"), released);
        // Cutting G_A from 5 seats to 2 is logged as a reduceTotal entry naming the group.
        assertTrue(log.getLogs().stream().anyMatch(l -> "reduceTotal".equals(l.getOperation()) && l.getDescription().contains("G_A")));
        List<Object> errorIds = new ArrayList<>();
        // Each error row is read through its private "id" field. The ids come back as Long values,
        // which is why the expected list uses 1004L and 1005L.
        for (Object row : (List<?>) result.get("updateLicComErrData")) {
            errorIds.add(field(row, "id"));
        }
        assertEquals(List.of(1004L, 1005L), errorIds.stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void withTwoDataCentresTheSeatsOfABoughtGroupWithinItsCountStay() throws Exception {
        // The second centre must exist before the seeding below. otherDataCentre puts the caller's
        // own context back, so the SEED and USERS rows land in the first centre.
        otherDataCentre();
        sql(SEED);
        sql(USERS);
        // Bitmap indexes are given only to the three users with phones.
        sql("INSERT INTO t_lic_userbitmapindex (fid, fbitmapindex, fphone) VALUES (101, 1, '13800000001'), (102, 2, '13800000002'), (103, 3, '13800000003');");

        // isTest is true, so the outcome is read from the trial user table.
        apply(List.of(licence("P1", module("G_A", 10, "MOD_A"))), false, new LicenseSyncLog(), true);

        // G_A is bought for 10 seats: its users with phones keep theirs. G_C is not bought.
        assertEquals(3, count("select count(1) from t_lic_userlicgroup_trial where fgroupid = 501 and fsyncstatus = '1' and fstatus = '1'"));
        // The one G_C row is released in the trial table, as status 3/0.
        assertEquals("3/0", text("select fsyncstatus || '/' || fstatus from t_lic_userlicgroup_trial where fgroupid = 503"));
    }

    @Test
    void testModeWritesTheTrialTablesNotTheLiveOnesAndBacksThemUp() throws Exception {
        sql(SEED);
        sql(USERS);

        // G_A gets 2 seats against 3 users with phones, and a G_B licence P2 is added, all in test
        // mode.
        apply(List.of(licence("P1", module("G_A", 2, "MOD_A")), licence("P2", module("G_B", 3, "MOD_B"))), false, new LicenseSyncLog(), true);

        assertEquals(2, count("select count(1) from t_lic_license_trial"));
        // The trial copy of licence 701 carries the new total of 2; the live detail below keeps 5.
        assertEquals(2, count("select d.ftotalcount from t_lic_license_trial l join t_lic_licdetail_trial d on d.fid = l.fid where l.fid = 701"));
        assertEquals(1, count("select count(1) from t_lic_licgroupapps_trial a join t_lic_licdetail_trial d on a.fentryid = d.fentryid where d.fgroupid = 502"));
        // Four of the six trial rows are released: 1003 over the count of 2, 1004 and 1005 without
        // a phone, and 1006 in the unbought G_C.
        assertEquals(4, count("select count(1) from t_lic_userlicgroup_trial where fsyncstatus = '3'"));
        // The live tables stay as they were.
        assertEquals(1, count("select count(1) from t_lic_license"));
        assertEquals(5, count("select ftotalcount from t_lic_licensedetail where fentryid = 801"));
        // All six live assignment rows still have sync status 1.
        assertEquals(6, count("select count(1) from t_lic_userlicensegroup where fsyncstatus = '1'"));
        // A test run leaves exactly one snapshot of type '1' flagged as trial.
        assertEquals(1, count("select count(1) from T_LIC_Snapshot where fsnapshottype = '1' and fistrial = '1'"));
    }

    /**
     * Non-manual shorthand with a fresh log, for tests that read only the tables.
     */
    private static void apply(List<?> list, boolean isTest) throws Exception {
        apply(list, false, new LicenseSyncLog(), isTest);
    }

    /** Applies the list and returns the job's outcome map (only its caller reads it). */
    private static Map<String, Object> apply(List<?> list, boolean isManual, LicenseSyncLog log, boolean isTest) throws Exception {
        // The job takes the list as JSON text, so each JSONObject is turned into its string form.
        List<String> dataList = new ArrayList<>();
        for (Object data : list) {
            dataList.add(data.toString());
        }
        // A new job per call, so its result field holds only this call's outcome.
        UpdateLicGroupUser job = new UpdateLicGroupUser();
        job.updateDataInfo(dataList, isManual, log, isTest);
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) field(job, "result");
        return result;
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField searches only the target's own class, so a field declared in a
        // superclass would throw NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        // setAccessible lets the private field be read from this test class.
        field.setAccessible(true);
        return field.get(target);
    }

    /** {"content": {...}} with one group and its submodule, valid from 2024 to 2099. */
    private static JSONObject licence(String productInstanceId, JSONObject module) {
        JSONObject content = new JSONObject();
        // productInstanceID is the key the job matches against fprodinstcode, as P1 and 701 show
        // above.
        content.put("productInstanceID", productInstanceId);
        // productID is derived from the instance id, so each licence built here gets a distinct
        // one.
        content.put("productID", "PID-" + productInstanceId);
        content.put("softwareCode", "SC");
        // softwareName and productTag match the seeded t_lic_isvprod row PROD1, so the version
        // check passes unless a test overrides them.
        content.put("softwareName", "demo-product");
        content.put("productTag", "SBOM-2022-1005");
        content.put("productVersion", "7.0");
        content.put("createDate", "2024-01-01 00:00:00");
        content.put("expireDate", "2099-12-31 23:59:59");
        content.put("tenantType", "private");
        content.put("regUsers", "");
        JSONArray modules = new JSONArray();
        modules.add(module);
        // moduleDetails goes in as a JSON string inside the content object, not as a nested array.
        content.put("moduleDetails", modules.toJSONString());
        JSONObject data = new JSONObject();
        // The job's input wraps every licence field under "content", so tests edit fields through
        // getJSONObject("content").
        data.put("content", content);
        return data;
    }

    /**
     * Builds one group entry with exactly one submodule valid over the same range as licence().
     */
    private static JSONObject module(String group, int count, String subModule) {
        JSONObject sub = new JSONObject();
        sub.put("simpleCode", subModule);
        sub.put("beginDate", "2024-01-01 00:00:00");
        sub.put("endDate", "2099-12-31 23:59:59");
        JSONArray subs = new JSONArray();
        subs.add(sub);
        JSONObject module = new JSONObject();
        module.put("moduleName", group);
        // The group's display name is derived from its code: for "G_A", substring(2) is "A",
        // giving "Group A (file)", which the list-update test expects in t_lic_group.
        module.put("groupName", "Group " + group.substring(2) + " (file)");
        // count goes in unchecked, so tests can pass -1 to reach the job's own refusal.
        module.put("licenseNum", count);
        module.put("subModules", subs);
        return module;
    }
}
