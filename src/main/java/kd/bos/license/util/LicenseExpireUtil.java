package kd.bos.license.util;

import kd.bos.license.service.cache.LicenseCacheMrg;

/**
 * Licence expiry notices.
 */
public class LicenseExpireUtil {

    /**
     * Resets the expiry-notice state after a new licence was applied: the cached licence and
     * group expiry dates, which expiry notices are worked out from, are dropped, so the next
     * check reads the dates of the new licence from the database.
     */
    public static void updateExpireNoticeStatus() {
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4LicenseExpireDate());
    }
}
