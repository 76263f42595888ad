package kd.bos.license.api.bean;

import java.io.Serializable;

/**
 * Progress of the licence download and update, one field per argument of
 * LicenseServiceHelper.updateUploadRegUserProgress, in the same order.
 */
public class SyncLicenseProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean uploading;
    private int hasSyncNum;
    private int syncTotal;
    private boolean updateSuccess;
    private boolean downloadSuccess;
    /**
     * Set while the notify and download steps run; cleared when they fail or the run ends.
     */
    private boolean downloading;
    private boolean updating;

    public SyncLicenseProgressInfo() {
    }

    public SyncLicenseProgressInfo(boolean uploading, int hasSyncNum, int syncTotal, boolean updateSuccess, boolean downloadSuccess, boolean downloading, boolean updating) {
        this.uploading = uploading;
        this.hasSyncNum = hasSyncNum;
        this.syncTotal = syncTotal;
        this.updateSuccess = updateSuccess;
        this.downloadSuccess = downloadSuccess;
        this.downloading = downloading;
        this.updating = updating;
    }

    public int getHasSyncNum() {
        return hasSyncNum;
    }

    public int getSyncTotal() {
        return syncTotal;
    }

    public boolean isUpdateSuccess() {
        return updateSuccess;
    }

    public boolean isDownloadSuccess() {
        return downloadSuccess;
    }
}
