/*
 * Stand-in for the host platform's gray black-list entry of a cloud (stubs/: not the real host).
 */
package kd.bos.metadata.devportal.grayblacklist.bean;

public class GrayCloudBLInfo {

    private final String cloudNumber;
    private final int product;

    public GrayCloudBLInfo(String cloudNumber, int product) {
        this.cloudNumber = cloudNumber;
        this.product = product;
    }

    public String getCloudNumber() {
        return cloudNumber;
    }

    public int getProduct() {
        return product;
    }
}
