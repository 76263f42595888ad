/*
 * Stand-in for the host platform's user history (stubs/: not the real host).
 */
package kd.bos.org.history;

import java.util.List;

public class UserHistoryUtils {

    /** The stand-in keeps no user history. */
    public static void saveUserHistory(List<Long> userIds) {
    }
}
