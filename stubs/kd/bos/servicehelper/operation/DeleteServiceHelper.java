/*
 * Stand-in for the host platform's ORM delete helper (stubs/: not the real host).
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.OrmEngine;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the matching rows with their entry rows. */
    public static void delete(String entity, QFilter[] filters) {
        OrmEngine.delete(entity, filters);
    }
}
