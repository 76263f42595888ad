package kd.bos.license;

import kd.bos.context.RequestContext;
import kd.bos.license.service.cache.LicenseCacheMrg;

public class SynUserToCloudUtils {

    /**
     * Shared-cache type of the cached "user sync to cloud" result, per account like the types of
     * LicenseCacheMrg.
     */
    private static final String SYNC_RESULT = "LICENSE_SYNC_USER_TO_CLOUD_RESULT_";

    /**
     * Drops the cached result of the last user sync after a licence update, so that it is not
     * reported against the new licence. Nothing in this module writes the entry; removing a
     * missing type does nothing.
     */
    public static void clearSyncResultCacheKey() {
        LicenseCacheMrg.clearCache(SYNC_RESULT + RequestContext.get().getAccountId());
    }
}
