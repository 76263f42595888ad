/*
 * Drives LicenseCache's write and read locks and inspects the reader list, which is the "read"
 * field of LicenseCacheMrg's licence-update cache. With license.ha.mode set, the write lock is
 * exclusive and blocks readers. A reader blocks the writer only while SessionManager still has its
 * page open. Without the property every request is granted and nothing is stored. resetSettings
 * clears the property and closes both pages so that lock state does not carry into the next test.
 */
package kd.bos.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.mvc.SessionManager;

/**
 * The trial-result locks: a page that views the trial results holds off a licence update while the
 * host keeps that page open.
 */
class TrialLockTest extends LicenseTestBase {

    @AfterEach
    void resetSettings() {
        System.clearProperty("license.ha.mode");
        SessionManager.getCurrent().closeView("p1");
        SessionManager.getCurrent().closeView("p2");
    }

    /**
     * The ids of the pages that hold a read lock, as one string: "p2" for one reader, "" for none.
     */
    private static String readers() {
        return LicenseCacheMrg.getCache(LicenseCacheMrg.getTypeLicUpdate(), "read");
    }

    @Test
    void inHaModeAnOpenReaderPageHoldsOffTheWriter() {
        System.setProperty("license.ha.mode", "true");

        assertTrue(LicenseCache.requireWriteLock());
        assertFalse(LicenseCache.requireWriteLock());
        // A reader is refused while the write lock is held.
        assertFalse(LicenseCache.requireReadLock("p1"));
        LicenseCache.releaseWriteLock();

        SessionManager.getCurrent().openView("p1");
        SessionManager.getCurrent().openView("p2");
        assertTrue(LicenseCache.requireReadLock("p1"));
        assertTrue(LicenseCache.requireReadLock("p2"));
        LicenseCache.releaseReadLock("p1");
        // Releasing one reader removes only its own id from the stored list.
        assertEquals("p2", readers(), "releasing p1 keeps p2 while its page is open");

        assertFalse(LicenseCache.requireWriteLock(), "p2's page is open");
        assertEquals("p2", readers());
        SessionManager.getCurrent().closeView("p2");
        // Once p2's page has closed the writer gets the lock, and the stale reader entry is
        // dropped, so the list reads "".
        assertTrue(LicenseCache.requireWriteLock(), "p2's page is closed");
        assertEquals("", readers());
    }

    @Test
    void outsideHaModeEveryLockIsGrantedAndNothingIsKept() {
        assertTrue(LicenseCache.requireWriteLock());
        assertTrue(LicenseCache.requireWriteLock());
        assertTrue(LicenseCache.requireReadLock("p1"));

        // The whole licence-update cache is empty, so no lock, granted or not, left an entry.
        assertTrue(LicenseCacheMrg.getCache(LicenseCacheMrg.getTypeLicUpdate()).isEmpty());
    }
}
