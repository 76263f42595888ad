/*
 * Loads examples/standdev.sql, runs the host's "upgrade standdev" command and checks the outcome
 * in two steps. The first run must turn three config rows into enabled rows with both timestamps
 * and no biz app id, and must leave three rows in the backup table. A second run, after the backup
 * has been altered, must change nothing.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class StandardDevUpgradeTest extends LicenseTestBase {

    @Test
    void rebuildsRowsWithoutCreateTimeFromTheBackupOnce() throws Exception {
        sql(Files.readString(Paths.get("examples/standdev.sql")));

        String out = HostRunner.run(List.of("upgrade", "standdev"));

        assertTrue(out.contains("UPDATE SUCCESS"), out);
        assertEquals(3, count("select count(1) from T_LIC_STANDDEVCONFIG where fstatus = 'true'"
                + " and fcreatetime is not null and fmodifytime is not null and fbizappid is null"));
        assertEquals(3, count("select count(1) from T_LIC_STANDDEVCONFIG_BACK"));
        // Keep the latest modify time so the rerun can be shown to have rewritten no row.
        String modified = text("select max(fmodifytime) from T_LIC_STANDDEVCONFIG");
        // Altering the backup makes any second rebuild visible: rebuilt rows would carry
        // 'changed'.
        sql("UPDATE T_LIC_STANDDEVCONFIG_BACK SET FENTITYTYPEID = 'changed';");

        HostRunner.run(List.of("upgrade", "standdev"));

        assertEquals(modified, text("select max(fmodifytime) from T_LIC_STANDDEVCONFIG"));
        assertEquals(0, count("select count(1) from T_LIC_STANDDEVCONFIG where FENTITYTYPEID = 'changed'"));
    }
}
