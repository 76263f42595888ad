/*
 * Stand-in for the host platform's ORM load helper (stubs/: not the real host). Loads always
 * return full rows, with references as rows and entries filled, whatever fields are listed.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmEngine;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return OrmEngine.load(OrmEngine.type(entity), filters, orderBy, true).toArray(new DynamicObject[0]);
    }

    /** The matching rows by primary key (nothing is cached). */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : load(entity, fields, filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    /** The first matching row, null when none matches. */
    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = OrmEngine.load(OrmEngine.type(entity), filters, null, true);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(OrmEngine.type(entity));
    }

    /** Nothing is cached, so there is nothing to remove. */
    public static void removeCache(MainEntityType type) {
    }
}
