/*
 * Stand-in for the host platform's cross-account connection helper (stubs/: not the real host).
 */
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import kd.bos.dc.api.model.Account;

public class MCDBUtil {

    /**
     * A new autocommit connection to the account's database (from getTenantDBInfo); it takes no
     * part in the caller's transaction. The caller closes it.
     */
    public static Connection getConnection(Account account, Properties props) throws SQLException {
        return DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"),
                props.getProperty("password"));
    }
}
