package kd.bos.license;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostRunner;
import kd.bos.host.HostWebApiStub;
import kd.bos.mc.McServerStub;

/**
 * Joins the module to the host as the runner does, for each test: a fresh in-memory database with
 * the module's schema, a request context of its own tenant and account (so that no cache entry of
 * another test is seen), the host's web API and the refusing management-center stand-in.
 */
public abstract class LicenseTestBase {

    private static final AtomicInteger RUNS = new AtomicInteger();

    protected String accountId;

    @BeforeEach
    void joinHost() throws Exception {
        int n = RUNS.incrementAndGet();
        accountId = String.valueOf(2000 + n);
        System.setProperty("db.url", "jdbc:h2:mem:license" + n + ";DB_CLOSE_DELAY=-1");
        System.setProperty("tenant.id", "tenant" + n);
        System.setProperty("account.id", accountId);
        HostWebApiStub.ensureConfigured();
        HostRunner.bindContext();
        HostRunner.applySchema();
        McServerStub.ensureConfigured();
    }

    /** Makes a second data centre of the tenant, with the module's schema; returns its request context. */
    protected RequestContext otherDataCentre() throws Exception {
        String other = accountId + "0";
        System.setProperty("tenant.accounts", accountId + "," + other);
        System.setProperty("db.url." + other, "jdbc:h2:mem:license" + other + ";DB_CLOSE_DELAY=-1");
        RequestContext own = RequestContext.get();
        RequestContext centre = HostRunner.inAccount(other);
        RequestContext.set(centre);
        HostRunner.applySchema();
        RequestContext.set(own);
        return centre;
    }

    @AfterEach
    void leaveOtherDataCentre() {
        System.clearProperty("tenant.accounts");
        System.clearProperty("db.url." + accountId + "0");
    }

    /** Runs SQL statements, each ending with ';' at a line end. */
    protected static void sql(String script) {
        HostRunner.runScript(script);
    }

    /** The first column of the first row as a long, 0 when there is none. */
    protected static long count(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /** The first column of the first row as text, null when there is none. */
    protected static String text(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }
}
