/*
 * Stand-in for the host platform's product settings service (stubs/: not the real host).
 */
package kd.bos.servicehelper.productsetting;

public class ProductSettingServiceHelper {

    /** The stand-in caches no product settings, so there is nothing to clear. */
    public static void clearAllCache() {
    }
}
