package kd.bos.license.constant;

/**
 * Status of a gray feature application; toString gives the code stored in lic_grayfeature.status.
 */
public enum GrayLicApplyStatusEnum {
    /**
     * Approved, the feature is in effect ("10", also used in SQL).
     */
    Success("10"),
    /**
     * Suspended ("20").
     */
    Suspend("20");

    private final String code;

    GrayLicApplyStatusEnum(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
