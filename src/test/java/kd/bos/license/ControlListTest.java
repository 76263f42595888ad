/*
 * Drives LicenseConfigHelper against ISV product rows and checks several results: the config it
 * builds, the "isvCtrl" entry in the licence circuit-breaker cache, rows in t_log_operation and
 * cached look-ups. In the cases shown, a product from another ISV sets the breaker and writes one
 * lic_license operation-log row. Products with only the vendor's own ISV number clear the breaker
 * and write no log. A separate case checks the MD5 checksum helper against a digest computed in
 * the test.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.license.config.LicenseConfig;
import kd.bos.license.config.LicenseConfigHelper;
import kd.bos.license.service.cache.LicenseCacheMrg;

/**
 * The licence control list: the bundled lists stay refused (no key decodes them), and an ISV
 * product's list is refused unless its signature verifies, which opens the "isvCtrl" breaker.
 */
class ControlListTest extends LicenseTestBase {

    /**
     * Column list for t_lic_isvprod inserts; each test appends its own VALUES tuples.
     */
    private static final String ISV_PROD = "INSERT INTO t_lic_isvprod (fid, fprodnumber, fprodname, fisvnumber, fisvname, fversion,"
            + " fproducttag, fmaxadaptedver) VALUES ";

    private static String isvBreaker() {
        // null means the breaker is not set; "DATA_LOADED" means it is.
        return LicenseCacheMrg.getCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), "isvCtrl");
    }

    @Test
    void configThroughTheServiceHasNoRefusedListsAndOpensTheIsvBreaker() {
        // Group 101 and two products, one under the vendor's own ISV number and one under another
        // ISV number.
        sql("INSERT INTO t_lic_group (fid, fnumber, fname, ftype) VALUES (101, 'G_A', 'Group A', '1');\n"
                + ISV_PROD + "('P1', 'own_prod', 'Own', 'kingdee', 'Vendor', '1.0', 'T1', '7.0'),"
                + " ('P2', 'isv_nofile', 'Other', 'other_isv', 'Other ISV', '1.0', 'T2', '7.0');");

        LicenseConfig config = LicenseConfigHelper.getLicenseConfig();

        assertNotNull(config);
        assertTrue(config.getAppBizObjGroupCol().isEmpty());
        assertTrue(config.getLastestAppBizObjGroupCol().isEmpty());
        assertEquals("DATA_LOADED", isvBreaker());
        assertEquals(1, count("select count(1) from t_log_operation where fbizobjid = 'lic_license'"));
    }

    @Test
    void onlyTheVendorsOwnProductsClearTheIsvBreaker() {
        sql(ISV_PROD + "('P1', 'own_prod', 'Own', 'kingdee', 'Vendor', '1.0', 'T1', '7.0');");
        // The breaker is set beforehand so the test shows that building the config clears it, not
        // merely that the config never sets it.
        LicenseCacheMrg.putCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), "isvCtrl", "DATA_LOADED");

        LicenseConfig config = LicenseConfigHelper.getLicenseConfigImpl();

        assertTrue(config.getAppBizObjGroupCol().isEmpty());
        assertNull(isvBreaker());
        assertEquals(0, count("select count(1) from t_log_operation"));
    }

    @Test
    void isvListWithoutAValidSignatureIsRefused() throws Exception {
        sql(ISV_PROD + "('P3', 'isv_demo', 'Demo', 'demo', 'Demo ISV', '1.0', 'T3', '7.0');");

        LicenseConfig config = LicenseConfigHelper.getLicenseConfig();

        assertTrue(config.getAppBizObjGroupCol().isEmpty());
        assertEquals("DATA_LOADED", isvBreaker());
        // A refused list caches neither the object-to-product entry nor the module control
        // version.
        assertNull(LicenseCacheMrg.getCache(LicenseCacheMrg.getType4IsvBizObjProd(), "demo_bill"));
        assertNull(LicenseCacheMrg.getCache(LicenseCacheMrg.getType4ModuleCtrlVersion(), "demo-isv_demo"));
        // The signed digest is the MD5 hex of the model file as bundled; a missing file gives "".
        byte[] model;
        try (InputStream in = LicenseConfig.class.getResourceAsStream("/licenseModel_isv_demo.config")) {
            model = in.readAllBytes();
        }
        // The "%032x" format pads the digest to 32 hex digits so leading zero bytes are kept; for
        // example, a digest beginning 0x0a gives "0a…", not "a…".
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(model)));
        assertEquals(md5, LicenseConfigHelper.getMD5Checksum("licenseModel_isv_demo.config"));
        assertEquals("", LicenseConfigHelper.getMD5Checksum("licenseModel_missing.config"));
    }

    @Test
    void modeFourFailsHardWhenItsControlListCannotBeRead() {
        // The mode is put straight into the cache, so the helper reads mode 4 from there.
        LicenseCacheMrg.putCache(LicenseCacheMrg.getType4ModeType(), "ModeType", "4");
        sql(ISV_PROD + "('2D3=SA5XL/93', 'galaxy', 'Galaxy', 'kingdee', 'Vendor', '1.0', 'PN-05-2023-0310', '8.0');");

        // Unlike the cases above, where a refused list leaves an empty config, this mode throws.
        KDException e = assertThrows(KDException.class, LicenseConfigHelper::getLicenseConfig);

        assertTrue(e.getMessage().contains("Can't parse license configfile"), e.getMessage());
    }
}
