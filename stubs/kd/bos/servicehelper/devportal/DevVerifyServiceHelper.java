/*
 * Stand-in for the host platform's environment check (stubs/: not the real host).
 */
package kd.bos.servicehelper.devportal;

public class DevVerifyServiceHelper {

    /** Whether this is an OEM environment: setting host.oem, default false. */
    public static boolean isOEMEnv() {
        return Boolean.parseBoolean(System.getProperty("host.oem", "false"));
    }
}
