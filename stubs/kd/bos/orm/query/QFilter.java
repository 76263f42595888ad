/*
 * Stand-in for the host platform's query filter (stubs/: not the real host). A condition on an
 * entity property or dotted path ("user.phone"), with "=", "in", "not in", "is null" or another
 * SQL comparison, combined left to right with and/or.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** Combined filters, each {" AND " or " OR ", QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {" AND ", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {" OR ", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * The SQL condition; column maps a property path to its SQL column, and the values are added
     * to params.
     */
    public String toSql(Function<String, String> column, List<Object> params) {
        String sql = condition(column.apply(property), params);
        for (Object[] nest : nests) {
            sql = "(" + sql + nest[0] + ((QFilter) nest[1]).toSql(column, params) + ")";
        }
        return sql;
    }

    private String condition(String column, List<Object> params) {
        String op = cp.trim().toLowerCase();
        if ("is null".equals(op) || (value == null && "=".equals(op))) {
            return column + " IS NULL";
        }
        if ("in".equals(op) || "not in".equals(op)) {
            Collection<?> list = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            if (list.isEmpty()) {
                return "in".equals(op) ? "1 = 0" : "1 = 1";
            }
            params.addAll(list);
            return column + " " + op.toUpperCase() + " (" + String.join(",", Collections.nCopies(list.size(), "?")) + ")";
        }
        params.add(value);
        return column + " " + cp.trim() + " ?";
    }
}
