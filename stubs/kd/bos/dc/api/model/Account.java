/*
 * Stand-in for the host platform's account (data center) model (stubs/: not the real host).
 */
package kd.bos.dc.api.model;

public class Account {

    private final String accountId;

    public Account(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
