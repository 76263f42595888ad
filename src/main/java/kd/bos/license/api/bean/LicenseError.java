package kd.bos.license.api.bean;

import java.io.Serializable;

/**
 * Why a group, user or legal person was rejected in an assignment call. id, name and number may
 * be null.
 */
public class LicenseError implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum LicenseErrorType {
        GROUP, USER, LEGALPERSON
    }

    private LicenseErrorType type;
    private Long id;
    private String name;
    private String number;
    private String errorReason;

    public LicenseError(LicenseErrorType type, Long id, String name, String number, String errorReason) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.number = number;
        this.errorReason = errorReason;
    }

    public Long getId() {
        return id;
    }

    public String getErrorReason() {
        return errorReason;
    }
}
