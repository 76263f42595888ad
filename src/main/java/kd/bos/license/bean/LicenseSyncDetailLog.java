/*
 * Mutable record of one step of a licence sync, created empty and filled through setters.
 * UpdateLicCom builds one for each released row of a feature group, or for each released row in
 * test mode, and appends it to the sync log's list.
 */
package kd.bos.license.bean;

/**
 * One step of a licence sync log. logType "2" is the download step, "3" the update step.
 */
public class LicenseSyncDetailLog {
    /**
     * UpdateLicCom writes "3" here, the update step.
     */
    private String logType;
    private String operation;
    /**
     * UpdateLicCom puts the same release reason text into both description and reason.
     */
    private String description;
    private String reason;
    /**
     * A new instance starts false, and UpdateLicCom keeps it false for released rows.
     */
    private boolean success;
    /**
     * User name, phone and email come from left joins on the user tables, so each may be null when
     * no row matches.
     */
    private String user;
    private String phone;
    private String email;

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
