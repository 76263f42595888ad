/*
 * Stand-in for the host platform's transaction API (stubs/: not the real host). Transactions are
 * bound to the current thread; the DB stand-in keeps their connections.
 */
package kd.bos.db.tx;

import kd.bos.db.DB;

public class TX {

    /** Starts a new, independent transaction; the current one is suspended until it is closed. */
    public static TXHandle requiresNew() {
        return DB.beginTransaction(false);
    }

    /** Starts a new, independent transaction; the name is only a label. */
    public static TXHandle requiresNew(String name) {
        return DB.beginTransaction(false);
    }

    /** Joins the current transaction, or starts one when none is open; the name is only a label. */
    public static TXHandle required(String name) {
        return DB.beginTransaction(true);
    }
}
