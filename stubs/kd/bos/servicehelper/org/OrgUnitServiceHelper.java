/*
 * Stand-in for the host platform's organization service (stubs/: not the real host).
 */
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    /** The root organization of the host. */
    public static long getRootOrgId() {
        return 100000L;
    }
}
