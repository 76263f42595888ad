/*
 * Stand-in for the host platform's entry collection (stubs/: not the real host).
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;

    /** An empty collection of rows of this type. */
    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    /** The row type, known even when the collection is empty. */
    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
