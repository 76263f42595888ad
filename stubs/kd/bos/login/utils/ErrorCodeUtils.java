/*
 * Stand-in for the host platform's error message fragments (stubs/: not the real host).
 */
package kd.bos.login.utils;

public class ErrorCodeUtils {

    public static String getDBIntralError() {
        return "Internal database error. ";
    }

    public static String getSlipSignerror() {
        return "Data signature check failed: ";
    }
}
