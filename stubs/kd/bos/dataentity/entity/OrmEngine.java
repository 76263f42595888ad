/*
 * Stand-in for the host platform's ORM engine (stubs/: not the real host). It maps the entities of
 * metadata/entities.json onto their tables and runs all SQL through kd.bos.db.DB, so that it joins
 * the thread's transaction. Used by the service helpers.
 */
package kd.bos.dataentity.entity;

import java.sql.Clob;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class OrmEngine {

    public static MainEntityType type(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null) {
            throw new IllegalArgumentException("Unknown entity " + entity);
        }
        return type;
    }

    /**
     * Full rows matching all filters (null elements skipped), ordered by orderBy ("prop [desc]",
     * comma-separated) or the id. With deep, references are loaded as rows and entries are filled.
     */
    public static List<DynamicObject> load(DynamicObjectType type, QFilter[] filters, String orderBy, boolean deep) {
        List<String> paths = new ArrayList<>(type.columns.keySet());
        for (String ref : type.numbers.keySet()) {
            paths.add(ref + ".number");
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object[] row : select(type, paths, filters, orderBy)) {
            DynamicObject obj = new DynamicObject(type);
            int i = 0;
            for (String prop : type.columns.keySet()) {
                boolean ref = type.refs.containsKey(prop) || type.numbers.containsKey(prop);
                obj.values.put(ref ? prop + "_id" : prop, row[i++]);
                if (ref) {
                    obj.values.put(prop, null);
                }
            }
            for (String prop : type.numbers.keySet()) {
                DynamicObject ref = new DynamicObject(null);
                ref.values.put("id", obj.values.get(prop + "_id"));
                ref.values.put("number", row[i++]);
                obj.values.put(prop, ref);
            }
            result.add(obj);
        }
        if (deep && !result.isEmpty()) {
            for (Map.Entry<String, String> ref : type.refs.entrySet()) {
                Map<String, DynamicObject> targets = byId(load(type(ref.getValue()),
                        new QFilter("id", "in", column(result, ref.getKey() + "_id")).toArray(), null, false));
                for (DynamicObject obj : result) {
                    obj.values.put(ref.getKey(), targets.get(String.valueOf(obj.values.get(ref.getKey() + "_id"))));
                }
            }
            Map<String, DynamicObject> parents = byId(result);
            for (Map.Entry<String, DynamicObjectType> entry : type.entries.entrySet()) {
                for (DynamicObject parent : result) {
                    parent.getDynamicObjectCollection(entry.getKey());
                }
                for (DynamicObject row : load(entry.getValue(),
                        new QFilter("_parent", "in", column(result, "id")).toArray(), null, true)) {
                    parents.get(String.valueOf(row.values.get("_parent"))).getDynamicObjectCollection(entry.getKey()).add(row);
                }
            }
        }
        return result;
    }

    /** The row of the entity with this id (no entries, references as ids), null when missing. */
    static DynamicObject loadReference(String entity, Object id) {
        List<DynamicObject> rows = load(type(entity), new QFilter("id", "=", id).toArray(), null, false);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Flat rows whose property names are the selected paths. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        MainEntityType type = type(entity);
        List<String> paths = new ArrayList<>();
        for (String field : fields.split(",")) {
            if (!field.trim().isEmpty()) {
                paths.add(field.trim());
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Object[] row : select(type, paths, filters, null)) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                obj.values.put(paths.get(i), row[i]);
            }
            result.add(obj);
        }
        return result;
    }

    /**
     * Inserts the row when its id is unset (a new id) or not in the table yet, updates it
     * otherwise; only the properties the row holds are written. Entry rows are saved the same way,
     * and stored entry rows missing from a collection the row holds are deleted.
     */
    public static void save(DynamicObject obj, Object parentId) {
        DynamicObjectType type = obj.getDataEntityType();
        if (parentId != null) {
            obj.values.put("_parent", parentId);
        }
        Object id = obj.getPkValue();
        if (isEmptyId(id)) {
            id = DB.genLongId(type.table);
            obj.values.put("id", id);
        }
        Map<String, Map<String, Object>> tables = new LinkedHashMap<>();
        tables.put(type.table, new LinkedHashMap<>());
        for (Map.Entry<String, String> prop : type.columns.entrySet()) {
            String name = prop.getKey();
            String ref = name + "_id";
            if (!obj.values.containsKey(name) && !obj.values.containsKey(ref)) {
                continue;
            }
            String[] column = split(type, prop.getValue());
            tables.computeIfAbsent(column[0], k -> new LinkedHashMap<>())
                    .put(column[1], obj.values.containsKey(ref) ? obj.values.get(ref) : obj.values.get(name));
        }
        for (Map.Entry<String, Map<String, Object>> table : tables.entrySet()) {
            write(type, table.getKey(), table.getValue(), id);
        }
        for (Map.Entry<String, DynamicObjectType> entry : type.entries.entrySet()) {
            DynamicObjectCollection rows = (DynamicObjectCollection) obj.values.get(entry.getKey());
            if (rows == null) {
                continue;
            }
            DynamicObjectType entryType = entry.getValue();
            List<Object> params = new ArrayList<>();
            params.add(id);
            StringBuilder where = new StringBuilder(entryType.parentColumn).append(" = ?");
            for (DynamicObject row : rows) {
                if (!isEmptyId(row.getPkValue())) {
                    params.add(row.getPkValue());
                }
            }
            if (params.size() > 1) {
                where.append(" AND ").append(entryType.pkColumn).append(" NOT IN (").append(marks(params.size() - 1)).append(')');
            }
            delete(entryType, where.toString(), params);
            for (DynamicObject row : rows) {
                save(row, id);
            }
        }
    }

    /** Deletes the rows matching the filters, with their entry rows. */
    public static void delete(String entity, QFilter[] filters) {
        MainEntityType type = type(entity);
        List<Object> ids = new ArrayList<>();
        for (Object[] row : select(type, Collections.singletonList("id"), filters, null)) {
            ids.add(row[0]);
        }
        if (!ids.isEmpty()) {
            delete(type, type.pkColumn + " IN (" + marks(ids.size()) + ")", ids);
        }
    }

    /** Deletes the rows of the type's table matching where, their joined rows and entry rows. */
    private static void delete(DynamicObjectType type, String where, List<Object> params) {
        String ids = "SELECT " + type.pkColumn + " FROM " + type.table + " WHERE " + where;
        for (DynamicObjectType entryType : type.entries.values()) {
            delete(entryType, entryType.parentColumn + " IN (" + ids + ")", params);
        }
        Set<String> joined = new LinkedHashSet<>();
        for (String column : type.columns.values()) {
            joined.add(split(type, column)[0]);
        }
        joined.remove(type.table);
        for (String table : joined) {
            DB.execute(DBRoute.base, "DELETE FROM " + table + " WHERE fid IN (" + ids + ")", toDb(params));
        }
        DB.execute(DBRoute.base, "DELETE FROM " + type.table + " WHERE " + where, toDb(params));
    }

    /** Updates or inserts the row with this id in one table of the type (the main or a joined one). */
    private static void write(DynamicObjectType type, String table, Map<String, Object> values, Object id) {
        String key = (table.equals(type.table) ? type.pkColumn : "fid") + " = ?"
                + (isLocaleTable(table) ? " AND flocaleid = 'zh_CN'" : "");
        if (DB.query(DBRoute.base, "SELECT 1 FROM " + table + " WHERE " + key, new Object[] {id}, ResultSet::next)) {
            values.remove(type.pkColumn);
            if (!values.isEmpty()) {
                List<Object> params = new ArrayList<>(values.values());
                params.add(id);
                DB.execute(DBRoute.base, "UPDATE " + table + " SET " + String.join(" = ?, ", values.keySet()) + " = ? WHERE " + key,
                        toDb(params));
            }
            return;
        }
        if (!table.equals(type.table)) {
            values.put("fid", id);
            if (isLocaleTable(table)) {
                values.put("fpkid", DB.genStringId(table));
                values.put("flocaleid", "zh_CN");
            }
        }
        DB.execute(DBRoute.base, "INSERT INTO " + table + " (" + String.join(", ", values.keySet()) + ") VALUES ("
                + marks(values.size()) + ")", toDb(new ArrayList<>(values.values())));
    }

    /** Runs a SELECT of the paths over the type, with the joins the paths and filters need. */
    private static List<Object[]> select(DynamicObjectType type, List<String> paths, QFilter[] filters, String orderBy) {
        Joins joins = new Joins();
        List<String> columns = new ArrayList<>();
        for (String path : paths) {
            columns.add(joins.column(type, "a", path));
        }
        List<Object> params = new ArrayList<>();
        List<String> where = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                where.add(filter.toSql(path -> joins.column(type, "a", path), params));
            }
        }
        List<String> order = new ArrayList<>();
        for (String part : (orderBy == null || orderBy.trim().isEmpty() ? "id" : orderBy).split(",")) {
            String[] words = part.trim().split("\\s+", 2);
            order.add(joins.column(type, "a", words[0]) + (words.length > 1 ? " " + words[1] : ""));
        }
        String sql = "SELECT " + String.join(", ", columns) + " FROM " + type.table + " a" + joins.sql
                + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where)) + " ORDER BY " + String.join(", ", order);
        return DB.query(DBRoute.base, sql, toDb(params), rs -> {
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                    if (row[i] instanceof Clob) {
                        row[i] = rs.getString(i + 1);
                    }
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** LEFT JOINs added while property paths are turned into columns, one per path prefix. */
    private static final class Joins {
        private final Map<String, String> aliases = new HashMap<>();
        private String sql = "";

        String column(DynamicObjectType type, String alias, String path) {
            int dot = path.indexOf('.');
            String prop = dot < 0 ? path : path.substring(0, dot);
            if (!type.columns.containsKey(prop)) {
                throw new IllegalArgumentException(type.name + " has no property " + prop);
            }
            String[] column = split(type, type.columns.get(prop));
            String col = column[0].equals(type.table) ? alias + "." + column[1]
                    : join(alias + "#" + column[0], column[0], "fid", alias + "." + type.pkColumn) + "." + column[1];
            if (dot < 0) {
                return col;
            }
            String rest = path.substring(dot + 1);
            if (type.numbers.containsKey(prop)) {
                return "id".equals(rest) ? col : alias + "." + type.numbers.get(prop);
            }
            DynamicObjectType target = type(type.refs.get(prop));
            return column(target, join(alias + "." + prop, target.table, target.pkColumn, col), rest);
        }

        private String join(String key, String table, String keyColumn, String on) {
            String alias = aliases.get(key);
            if (alias == null) {
                alias = "j" + aliases.size();
                aliases.put(key, alias);
                sql += " LEFT JOIN " + table + " " + alias + " ON " + alias + "." + keyColumn + " = " + on
                        + (isLocaleTable(table) ? " AND " + alias + ".flocaleid = 'zh_CN'" : "");
            }
            return alias;
        }
    }

    /** {table, column} of a mapped column, "table.column" or a column of the type's table. */
    private static String[] split(DynamicObjectType type, String column) {
        int dot = column.indexOf('.');
        return dot < 0 ? new String[] {type.table, column} : new String[] {column.substring(0, dot), column.substring(dot + 1)};
    }

    private static boolean isLocaleTable(String table) {
        return table.toLowerCase().endsWith("_l");
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "0".equals(id.toString()) || id.toString().trim().isEmpty();
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    /** The distinct non-null values of one property of the rows. */
    private static Set<Object> column(List<DynamicObject> rows, String name) {
        Set<Object> values = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            if (row.values.get(name) != null) {
                values.add(row.values.get(name));
            }
        }
        return values;
    }

    /** Rows by their id as text, so that Long and Integer ids match. */
    private static Map<String, DynamicObject> byId(List<DynamicObject> rows) {
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject row : rows) {
            map.put(String.valueOf(row.values.get("id")), row);
        }
        return map;
    }

    /** JDBC values: booleans as '1'/'0', rows as their id, characters and LocaleStrings as text. */
    private static Object[] toDb(List<Object> values) {
        Object[] params = new Object[values.size()];
        for (int i = 0; i < params.length; i++) {
            Object value = values.get(i);
            if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Character || value instanceof LocaleString) {
                value = value.toString();
            }
            params[i] = value;
        }
        return params;
    }
}
