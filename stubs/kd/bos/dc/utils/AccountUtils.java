/*
 * Stand-in for the host platform's account helper (stubs/: not the real host). The tenant's
 * accounts come from System property tenant.accounts (comma list), default the current account;
 * an account's database is db.url.<accountId>, default db.url.
 */
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.db.DB;

public class AccountUtils {

    /** Every account of the tenant, including the current one. */
    public static List<Account> getAllAccounts(String tenantId) {
        List<Account> accounts = new ArrayList<>();
        String ids = System.getProperty("tenant.accounts", "");
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                accounts.add(new Account(id.trim()));
            }
        }
        if (accounts.isEmpty()) {
            accounts.add(new Account(RequestContext.get().getAccountId()));
        }
        return accounts;
    }

    /** The account's connection settings: url, user and password. */
    public static Properties getTenantDBInfo(Account account) {
        Properties props = new Properties();
        props.setProperty("url", DB.url(account.getAccountId()));
        props.setProperty("user", System.getProperty("db.user", "sa"));
        props.setProperty("password", System.getProperty("db.password", ""));
        return props;
    }
}
