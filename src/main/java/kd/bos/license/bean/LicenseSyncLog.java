package kd.bos.license.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A licence sync run and its step logs. The pkId is also written into the synced assignment rows.
 */
public class LicenseSyncLog {
    private Long pkId;
    private String operation;
    private String description;
    private boolean success;
    /**
     * -10000L is the system.
     */
    private Long operator;
    private final List<LicenseSyncDetailLog> logs = new ArrayList<>();

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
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

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Long getOperator() {
        return operator;
    }

    public void setOperator(Long operator) {
        this.operator = operator;
    }

    /**
     * Never null; callers add to it.
     */
    public List<LicenseSyncDetailLog> getLogs() {
        return logs;
    }
}
