/*
 * Stand-in for the host platform's id service (stubs/: not the real host). It uses the same
 * generator as DB.genLongIds.
 */
package kd.bos.id;

import kd.bos.db.DB;

public class ID {

    /** n unique ids. */
    public static long[] genLongIds(int n) {
        return DB.genLongIds("", n);
    }
}
