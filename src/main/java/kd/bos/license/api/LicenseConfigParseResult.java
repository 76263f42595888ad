package kd.bos.license.api;

import java.io.Serializable;

/**
 * Outcome of parsing a licence control file: success, or failure with the error message.
 */
public class LicenseConfigParseResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final String message;

    private LicenseConfigParseResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static LicenseConfigParseResult fail(String message) {
        return new LicenseConfigParseResult(false, message);
    }

    public static LicenseConfigParseResult success() {
        return new LicenseConfigParseResult(true, null);
    }
}
