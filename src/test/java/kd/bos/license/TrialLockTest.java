package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;

/**
 * The trial-result locks. The host stand-in has no open pages, so a reader's page always counts as
 * closed: a reader never holds off a writer here.
 */
class TrialLockTest extends LicenseTestBase {

    @AfterEach
    void resetSettings() {
        System.clearProperty("license.ha.mode");
    }

    private static String readers() {
        return LicenseCacheMrg.getCache(LicenseCacheMrg.getTypeLicUpdate(), "read");
    }

    @Test
    void inHaModeOneWriterAtATimeAndNoReaderWhileItWrites() {
        System.setProperty("license.ha.mode", "true");

        assertTrue(LicenseCache.requireWriteLock());
        assertFalse(LicenseCache.requireWriteLock());
        assertFalse(LicenseCache.requireReadLock("p1"));
        LicenseCache.releaseWriteLock();

        assertTrue(LicenseCache.requireReadLock("p1"));
        assertTrue(LicenseCache.requireReadLock("p2"));
        assertEquals("p1separatorp2", readers());
        LicenseCache.releaseReadLock("p1");
        assertEquals("", readers(), "pages no longer open are dropped with the released one");

        assertTrue(LicenseCache.requireReadLock("p3"));
        assertTrue(LicenseCache.requireWriteLock(), "the reader's page is closed");
        assertEquals("", readers());
    }

    @Test
    void outsideHaModeEveryLockIsGrantedAndNothingIsKept() {
        assertTrue(LicenseCache.requireWriteLock());
        assertTrue(LicenseCache.requireWriteLock());
        assertTrue(LicenseCache.requireReadLock("p1"));

        assertTrue(LicenseCacheMrg.getCache(LicenseCacheMrg.getTypeLicUpdate()).isEmpty());
    }
}
