/*
 * Stand-in for the host platform's ORM save helper (stubs/: not the real host). A row is
 * inserted when it has no id (it gets a new one) or its id is not stored yet, otherwise updated;
 * its entries are saved with it.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmEngine;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SaveServiceHelper {

    public static void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            OrmEngine.save(row, null);
        }
    }

    /** Saves the rows (DynamicObjects); each row's own type is used. */
    public static void save(DynamicObjectType type, Object[] rows) {
        for (Object row : rows) {
            OrmEngine.save((DynamicObject) row, null);
        }
    }

    public static void update(DynamicObject[] rows) {
        save(rows);
    }
}
