package kd.bos.license.api;

import java.util.List;

import kd.bos.license.config.LicenseConfig;

/**
 * Licence service of the module, registered in META-INF/bos-services.properties.
 */
public interface ILicenseService {

    /**
     * Saves the assignment audit rows.
     */
    void addAssignLogs(List<LicenseAssignLog> logs);

    /**
     * Called by name through DispatchServiceHelper (LicenseConfigHelper.getLicenseConfig).
     */
    LicenseConfig getLicenseConfig();
}
