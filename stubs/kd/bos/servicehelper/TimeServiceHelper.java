/*
 * Stand-in for the host platform's time service (stubs/: not the real host).
 */
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    /** The current time of this process. */
    public static Date now() {
        return new Date();
    }
}
