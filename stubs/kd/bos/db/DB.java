/*
 * Stand-in for the host platform's database access (stubs/: not the real host). Every route works
 * on the H2 database of the current request's account, System property db.url.<account>, default
 * db.url (user db.user, password db.password). A call
 * joins the current thread's transaction when one is open; otherwise it runs in autocommit mode on
 * a connection taken from a small pool of idle connections and given back afterwards.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.tx.TXHandle;

public class DB {

    /** One process-wide id generator, seeded from the clock so ids stay unique across runs. */
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000L);

    /** Idle autocommit connections by database URL. */
    private static final Map<String, Deque<Connection>> IDLE = new ConcurrentHashMap<>();

    /** The thread's open transaction handles, innermost first. */
    private static final ThreadLocal<Deque<Handle>> TX_STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    /** Runs the query and returns what the handler returns; the handler may run more DB calls. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    /** Runs one statement (DDL or DML); true when it ran. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(translate(sql))) {
                bind(ps, params);
                ps.execute();
                return true;
            }
        });
    }

    /**
     * The host's SQL resolves a name in GROUP BY / HAVING to the table's column, H2 to a select
     * alias of the same name. An aggregate aliased with the name of a grouped column ("MIN(fid) AS
     * fid ... GROUP BY fentitytypeid,fid") is renamed, so the column is meant, as the host means it.
     */
    private static String translate(String sql) {
        return Pattern.compile("(?i)\\b(MIN|MAX)\\((\\w+)\\)\\s+AS\\s+(\\2)\\b(?=.*GROUP BY.*\\b\\2\\b)").matcher(sql).replaceAll("$1($2) AS $2_agg");
    }

    /** Runs the statement once per parameter array; returns the update counts. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Object[] row : params) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /**
     * Opens a cursor over the query's rows. Outside a transaction the data set keeps its own
     * connection until it is closed or read to its end; inside one it uses the transaction's
     * connection.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Handle tx = TX_STACK.get().peek();
        String url = url();
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = tx != null ? tx.frame.conn : take(url);
            ps = conn.prepareStatement(sql);
            bind(ps, params);
            return new CursorDataSet(ps.executeQuery(), ps, tx != null ? null : url, tx != null ? null : conn);
        } catch (SQLException e) {
            closeQuietly(ps);
            if (tx == null && conn != null) {
                give(url, conn);
            }
            throw new RuntimeException(e);
        }
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static long genLongId(String table) {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String table, int n) {
        long[] ids = new long[n];
        for (int i = 0; i < n; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    /** A unique id as text. */
    public static String genStringId(String table) {
        return Long.toString(IDS.incrementAndGet());
    }

    /**
     * Stand-in internal, called by kd.bos.db.tx.TX: joins the thread's open transaction when
     * joinCurrent is set and one is open, otherwise starts a new one on its own connection.
     */
    public static TXHandle beginTransaction(boolean joinCurrent) {
        Deque<Handle> stack = TX_STACK.get();
        Handle current = stack.peek();
        Handle handle;
        if (joinCurrent && current != null) {
            handle = new Handle(current.frame, false);
        } else {
            String url = url();
            try {
                Connection conn = take(url);
                conn.setAutoCommit(false);
                handle = new Handle(new Frame(url, conn), true);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        stack.push(handle);
        return handle;
    }

    private interface Work<T> {
        T run(Connection conn) throws Exception;
    }

    /** Runs the work on the transaction's connection, or on a pooled autocommit one. */
    private static <T> T run(Work<T> work) {
        Handle tx = TX_STACK.get().peek();
        if (tx != null) {
            return call(work, tx.frame.conn);
        }
        String url = url();
        Connection conn;
        try {
            conn = take(url);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        try {
            return call(work, conn);
        } finally {
            give(url, conn);
        }
    }

    private static <T> T call(Work<T> work, Connection conn) {
        try {
            return work.run(conn);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Binds the parameters; a java.util.Date is passed as a Timestamp. */
    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
                value = new Timestamp(((java.util.Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    /** Stand-in internal: the database of the account, db.url.<account>, default db.url (null: db.url). */
    public static String url(String accountId) {
        String url = System.getProperty("db.url", "jdbc:h2:./license-db");
        return accountId == null ? url : System.getProperty("db.url." + accountId, url);
    }

    /** The database of the current request's account. */
    private static String url() {
        RequestContext ctx = RequestContext.get();
        return url(ctx == null ? null : ctx.getAccountId());
    }

    /** An idle autocommit connection to the URL, or a new one. */
    private static Connection take(String url) throws SQLException {
        Deque<Connection> idle = IDLE.computeIfAbsent(url, k -> new ConcurrentLinkedDeque<>());
        Connection conn;
        while ((conn = idle.poll()) != null) {
            if (!conn.isClosed()) {
                return conn;
            }
        }
        return DriverManager.getConnection(url, System.getProperty("db.user", "sa"),
                System.getProperty("db.password", ""));
    }

    /** Returns an autocommit connection to the idle pool. */
    private static void give(String url, Connection conn) {
        IDLE.computeIfAbsent(url, k -> new ConcurrentLinkedDeque<>()).push(conn);
    }

    private static void closeQuietly(AutoCloseable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    /** One open transaction: its connection and whether it must roll back. */
    private static class Frame {
        final String url;
        final Connection conn;
        boolean rollback;

        Frame(String url, Connection conn) {
            this.url = url;
            this.conn = conn;
        }
    }

    /** A handle on a transaction; the owner started it and ends it. */
    private static class Handle implements TXHandle {
        final Frame frame;
        final boolean owner;
        boolean closed;

        Handle(Frame frame, boolean owner) {
            this.frame = frame;
            this.owner = owner;
        }

        @Override
        public void markRollback() {
            frame.rollback = true;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            TX_STACK.get().remove(this);
            if (!owner) {
                return;
            }
            try {
                if (frame.rollback) {
                    frame.conn.rollback();
                } else {
                    frame.conn.commit();
                }
            } catch (SQLException e) {
                closeQuietly(frame.conn);
                throw new RuntimeException(e);
            }
            try {
                frame.conn.setAutoCommit(true);
                give(frame.url, frame.conn);
            } catch (SQLException e) {
                closeQuietly(frame.conn);
            }
        }
    }

    /**
     * A forward cursor over a result set; it reads one row ahead so hasNext and isEmpty do not
     * consume a row.
     */
    private static class CursorDataSet implements DataSet {
        private final ResultSet rs;
        private final PreparedStatement ps;
        private final String url;
        private final Connection ownConn;
        private Row ahead;
        private boolean done;
        private boolean closed;

        CursorDataSet(ResultSet rs, PreparedStatement ps, String url, Connection ownConn) {
            this.rs = rs;
            this.ps = ps;
            this.url = url;
            this.ownConn = ownConn;
        }

        @Override
        public boolean hasNext() {
            if (ahead == null && !done) {
                try {
                    if (rs.next()) {
                        ahead = readRow(rs);
                    } else {
                        // Released at the end, so a data set read to its end and never closed
                        // does not keep its connection.
                        done = true;
                        close();
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
            return ahead != null;
        }

        @Override
        public Row next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Row row = ahead;
            ahead = null;
            return row;
        }

        @Override
        public boolean isEmpty() {
            return !hasNext();
        }

        @Override
        public Iterator<Row> iterator() {
            return new Iterator<Row>() {
                @Override
                public boolean hasNext() {
                    return CursorDataSet.this.hasNext();
                }

                @Override
                public Row next() {
                    return CursorDataSet.this.next();
                }
            };
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            closeQuietly(rs);
            closeQuietly(ps);
            if (ownConn != null) {
                give(url, ownConn);
            }
        }

        private static Row readRow(ResultSet rs) throws SQLException {
            ResultSetMetaData md = rs.getMetaData();
            Map<String, Object> values = new HashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                int type = md.getColumnType(i);
                Object value = type == Types.CLOB || type == Types.NCLOB ? rs.getString(i) : rs.getObject(i);
                values.put(md.getColumnLabel(i).toLowerCase(Locale.ENGLISH), value);
            }
            return new MapRow(values);
        }
    }

    /** A row read into a map keyed by lower-case column label. */
    private static class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Long getLong(String field) {
            Object value = values.get(field.toLowerCase(Locale.ENGLISH));
            if (value == null) {
                return null;
            }
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }

        @Override
        public String getString(String field) {
            Object value = values.get(field.toLowerCase(Locale.ENGLISH));
            return value == null ? null : value.toString();
        }
    }
}
