/*
 * Serves the gray licence configuration through ILicenseGrayService by passing each request
 * straight to LicenseGrayConfigHelper.
 */
package kd.bos.license.service;

import java.util.Map;

import kd.bos.license.api.ILicenseGrayService;
import kd.bos.license.config.gray.LicenseGrayConfigHelper;

public class LicenseGrayServiceImpl implements ILicenseGrayService {

    @Override
    public Map<String, String> getLicenseGrayConfig() throws Exception {
        return LicenseGrayConfigHelper.getLicenseGrayConfigImpl();
    }
}
