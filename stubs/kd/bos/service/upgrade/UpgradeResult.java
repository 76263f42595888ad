/*
 * Stand-in for the host platform's upgrade hook result (stubs/: not the real host).
 */
package kd.bos.service.upgrade;

/** Outcome of an upgrade hook: successful unless set otherwise; log lines accumulate. */
public class UpgradeResult {

    private boolean success = true;
    private final StringBuilder log = new StringBuilder();
    private String errorInfo;

    /** Appends a line to the log. */
    public void setLog(String line) {
        if (log.length() > 0) {
            log.append(System.lineSeparator());
        }
        log.append(line);
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "UpgradeResult{success=" + success + ", log=" + log + ", errorInfo=" + errorInfo + "}";
    }
}
