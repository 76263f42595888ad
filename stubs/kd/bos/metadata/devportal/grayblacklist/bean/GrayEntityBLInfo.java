/*
 * Stand-in for the host platform's gray black-list entry of an entity (stubs/: not the real host).
 */
package kd.bos.metadata.devportal.grayblacklist.bean;

public class GrayEntityBLInfo {

    private final String entityNumber;
    private final int product;
    private final String appNumber;

    public GrayEntityBLInfo(String entityNumber, int product, String appNumber) {
        this.entityNumber = entityNumber;
        this.product = product;
        this.appNumber = appNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public int getProduct() {
        return product;
    }

    public String getAppNumber() {
        return appNumber;
    }
}
