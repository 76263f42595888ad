/*
 * Stand-in for the host platform's start (stubs/: not the real host). It does the host's part and
 * no more: opens the host database, applies the module's schema when its tables are missing (in
 * each data centre of the tenant), runs seed SQL files, binds a request context and calls the
 * module's entry class named by the command.
 *
 * Usage: HostRunner [seed.sql ...] upgrade standdev | upgrade bitmap | task [prodinstCode] | webapi
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.McServerStub;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class HostRunner {

    private static final Map<String, String> ENTRIES = Map.of(
            "upgrade standdev", "kd.bos.license.service.LicLicenseStandardDevUpgradeService",
            "upgrade bitmap", "kd.bos.license.service.LicenseBitMapUpgradeService",
            "task", "kd.bos.license.task.LicenseUpdateLicAndRestoreTask",
            "webapi", "kd.bos.license.UpdateLicenseApi");

    public static void main(String[] args) throws Exception {
        List<String> seeds = new ArrayList<>();
        List<String> command = new ArrayList<>();
        for (String arg : args) {
            (arg.endsWith(".sql") ? seeds : command).add(arg);
        }
        if (command.isEmpty()) {
            System.err.println("usage: HostRunner [seed.sql ...] upgrade standdev | upgrade bitmap | task [prodinstCode] | webapi");
            System.exit(2);
        }
        HostWebApiStub.ensureConfigured();
        bindContext();
        RequestContext ctx = RequestContext.get();
        for (Account account : AccountUtils.getAllAccounts(ctx.getTenantId())) {
            RequestContext.set(inAccount(account.getAccountId()));
            applySchema();
        }
        RequestContext.set(ctx);
        for (String seed : seeds) {
            runScript(Files.readString(Paths.get(seed), StandardCharsets.UTF_8));
        }
        McServerStub.ensureConfigured();
        System.out.println(run(command));
        System.exit(0);
    }

    /** Binds the request context from the settings tenant.id, account.id and user.id. */
    public static void bindContext() {
        RequestContext.set(new RequestContext(System.getProperty("tenant.id", "tenant"),
                System.getProperty("account.id", "1001"), System.getProperty("user.id", "1001"),
                100000L, System.getProperty("host.context.path", "http://127.0.0.1/")));
    }

    /** The current request's context in another data centre (account) of the tenant. */
    public static RequestContext inAccount(String accountId) {
        RequestContext ctx = RequestContext.get();
        return new RequestContext(ctx.getTenantId(), accountId, ctx.getUserId(), ctx.getOrgId(), ctx.getClientFullContextPath());
    }

    /** Applies the module's schema.sql when its tables are missing. */
    public static void applySchema() throws IOException {
        Boolean present = DB.query(DBRoute.base,
                "select 1 from information_schema.tables where upper(table_name) = 'T_LIC_LICENSE'", rs -> rs.next());
        if (!present) {
            try (InputStream in = HostRunner.class.getResourceAsStream("/schema.sql")) {
                runScript(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    /** Runs each statement of a script; statements end with ';' at the end of a line. */
    public static void runScript(String script) {
        for (String statement : script.split(";\\s*(\\r?\\n|$)")) {
            if (!statement.replaceAll("(?m)^\\s*--.*$", "").isBlank()) {
                DB.execute(DBRoute.base, statement);
            }
        }
    }

    /** Calls the module's entry class named by the command and returns what it returns, as text. */
    public static String run(List<String> command) throws Exception {
        String name = command.get(0).equals("upgrade") ? String.join(" ", command) : command.get(0);
        String entry = ENTRIES.get(name);
        if (entry == null) {
            throw new IllegalArgumentException("unknown command: " + String.join(" ", command));
        }
        Object plugin = Class.forName(entry).getDeclaredConstructor().newInstance();
        if (plugin instanceof IUpgradeService) {
            IUpgradeService service = (IUpgradeService) plugin;
            UpgradeResult before = service.beforeExecuteSqlWithResult(null, null, null, null);
            UpgradeResult after = before.isSuccess() ? service.afterExecuteSqlWithResult(null, null, null, null) : before;
            return "before: " + before + System.lineSeparator() + "after: " + after;
        }
        if (plugin instanceof AbstractTask) {
            Map<String, Object> params = new HashMap<>();
            if (command.size() > 1) {
                params.put("prodinstCode", command.get(1));
            }
            ((AbstractTask) plugin).execute(RequestContext.get(), params);
            return "task finished";
        }
        return String.valueOf(((IBillWebApiPlugin) plugin).doCustomService(new HashMap<>()));
    }
}
