/*
 * Stand-in for the host platform's flat query helper (stubs/: not the real host). Rows hold the
 * selected paths as property names ("grayfeature.number").
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmEngine;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** The matching rows, an empty collection when none matches. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return OrmEngine.query(entity, fields, filters);
    }

    /** The first matching row, null when none matches. */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
