/*
 * Stand-in for the host platform's gray black-list entry of an app (stubs/: not the real host).
 */
package kd.bos.metadata.devportal.grayblacklist.bean;

public class GrayAppBLInfo {

    private final String appNumber;
    private final int product;

    public GrayAppBLInfo(String appNumber, int product) {
        this.appNumber = appNumber;
        this.product = product;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public int getProduct() {
        return product;
    }
}
