/*
 * Stand-in for the host platform's database route (stubs/: not the real host). Every route
 * reaches the same database.
 */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute();
    public static final DBRoute basedata = new DBRoute();
    public static final DBRoute meta = new DBRoute();

    private DBRoute() {
    }
}
