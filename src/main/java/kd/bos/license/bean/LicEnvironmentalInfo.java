/*
 * Mutable holder of the account's licence environment. LicEnvironLocalCache stores and returns it
 * whole under one key per account.
 */
package kd.bos.license.bean;

/**
 * Licence environment of the account: temporary licence, watermark, scene, mode type and
 * deployment status.
 */
public class LicEnvironmentalInfo {
    /**
     * True when the account runs on a temporary licence; false by default.
     */
    private boolean temLic;
    private boolean showWaterMark;
    private String sceneType;
    private String modeType;
    /**
     * Free text copied as given; nothing here checks its value.
     */
    private String deploymentStatus;

    /**
     * Leaves both flags false and the three strings null until the setters run.
     */
    public LicEnvironmentalInfo() {
    }

    /**
     * Fills all five fields at once, in the order they are declared.
     */
    public LicEnvironmentalInfo(boolean temLic, boolean showWaterMark, String sceneType, String modeType, String deploymentStatus) {
        this.temLic = temLic;
        this.showWaterMark = showWaterMark;
        this.sceneType = sceneType;
        this.modeType = modeType;
        this.deploymentStatus = deploymentStatus;
    }

    public boolean isTemLic() {
        return temLic;
    }

    public void setTemLic(boolean temLic) {
        this.temLic = temLic;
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

    public String getModeType() {
        return modeType;
    }

    public void setModeType(String modeType) {
        this.modeType = modeType;
    }

    public String getDeploymentStatus() {
        return deploymentStatus;
    }

    public void setDeploymentStatus(String deploymentStatus) {
        this.deploymentStatus = deploymentStatus;
    }
}
