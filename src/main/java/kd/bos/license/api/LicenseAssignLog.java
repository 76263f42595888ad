package kd.bos.license.api;

import java.io.Serializable;
import java.util.Date;

/**
 * One audit row of a licence assignment or release, saved through ILicenseService.addAssignLogs.
 * licenseSource: 0 system release, 2 manual delete, 3 licence file, 4 API or sign failure.
 * opType: 0 assign, 1 release.
 */
public class LicenseAssignLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date opTime;
    private Long operatorUserId;
    /**
     * May be null when the user of a bitmap index is unknown.
     */
    private Long userId;
    private String opDescription;
    private int licenseSource;
    private int opType;
    private Long groupId;
    private boolean status;

    public LicenseAssignLog(Date opTime, Long operatorUserId, Long userId, String opDescription, int licenseSource, int opType, Long groupId, boolean status) {
        this.opTime = opTime;
        this.operatorUserId = operatorUserId;
        this.userId = userId;
        this.opDescription = opDescription;
        this.licenseSource = licenseSource;
        this.opType = opType;
        this.groupId = groupId;
        this.status = status;
    }

    public Date getOpTime() {
        return opTime;
    }

    public Long getOperatorUserId() {
        return operatorUserId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public int getLicenseSource() {
        return licenseSource;
    }

    public int getOpType() {
        return opType;
    }

    public Long getGroupId() {
        return groupId;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
