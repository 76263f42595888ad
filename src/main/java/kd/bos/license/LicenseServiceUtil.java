package kd.bos.license;

import kd.bos.license.service.cache.LicenseCacheMrg;

/**
 * Licence switches read from system properties, and the messages of the upload progress.
 */
public class LicenseServiceUtil {

    /**
     * True when every assignment needs a legal-person (org) assignment row.
     */
    public static boolean isEnableLegalPersonAssign() {
        return Boolean.parseBoolean(System.getProperty("license.legalperson.assign", "false"));
    }

    /**
     * True when the licences of disabled users are deleted instead of kept with sync status '4'.
     */
    public static boolean isEnableDeleteDisenableUserLic() {
        return Boolean.parseBoolean(System.getProperty("license.delete.disabled.userlic", "false"));
    }

    /**
     * Keeps the messages of the download step and of the update step with the upload progress
     * (fields "downloadStepMsg" and "updateStepMsg"). A null message leaves its field unchanged.
     */
    public static void setUploadRegUserMsg(String downloadStepMsg, String updateStepMsg) {
        String type = LicenseCacheMrg.getType4UploadRegUserProgress();
        if (downloadStepMsg != null) {
            LicenseCacheMrg.putCache(type, "downloadStepMsg", downloadStepMsg);
        }
        if (updateStepMsg != null) {
            LicenseCacheMrg.putCache(type, "updateStepMsg", updateStepMsg);
        }
    }
}
