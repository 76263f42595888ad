/*
 * Stand-in for the host platform's result set callback (stubs/: not the real host).
 */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    /** Reads the open result set; what it returns is what DB.query returns. */
    T handle(ResultSet rs) throws Exception;
}
