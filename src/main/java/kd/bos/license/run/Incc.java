package kd.bos.license.run;

/**
 * Called only from UpdateLicGroupUser.checkAndRepairLicJar, a private method that nothing calls.
 */
public class Incc {

    /**
     * Does nothing: no caller in this module needs a check or repair here.
     */
    public void in() {
    }
}
