package kd.bos.license.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Backup of all licences of the account with the temporary-licence, watermark and scene flags.
 * Stored as JSON, so every property has a getter and a setter.
 */
public class LicenseGeneralSnapshot {
    private List<LicenseSnapshot> licenseSnapshots = new ArrayList<>();
    private boolean tempLic;
    private boolean showWaterMark;
    private String sceneType;

    public LicenseGeneralSnapshot() {
    }

    public List<LicenseSnapshot> getLicenseSnapshots() {
        return licenseSnapshots;
    }

    public void setLicenseSnapshots(List<LicenseSnapshot> licenseSnapshots) {
        this.licenseSnapshots = licenseSnapshots;
    }

    public boolean isTempLic() {
        return tempLic;
    }

    public void setTempLic(boolean tempLic) {
        this.tempLic = tempLic;
    }

    public boolean isShowWaterMark() {
        return showWaterMark;
    }

    public void setShowWaterMark(boolean showWaterMark) {
        this.showWaterMark = showWaterMark;
    }

    public String getSceneType() {
        return sceneType;
    }

    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }
}
