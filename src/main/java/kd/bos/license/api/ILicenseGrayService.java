package kd.bos.license.api;

import java.util.Map;

/**
 * Gray licence service of the module, registered in META-INF/bos-services.properties.
 */
public interface ILicenseGrayService {

    /**
     * Called by name through DispatchServiceHelper (LicenseGrayConfigHelper.getLicenseGrayConfig).
     */
    Map<String, String> getLicenseGrayConfig() throws Exception;
}
