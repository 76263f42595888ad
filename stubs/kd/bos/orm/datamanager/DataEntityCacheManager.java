/*
 * Stand-in for the host platform's entity cache manager (stubs/: not the real host). The ORM
 * stand-in caches nothing, so there is nothing to drop.
 */
package kd.bos.orm.datamanager;

import kd.bos.entity.MainEntityType;

public class DataEntityCacheManager {

    public DataEntityCacheManager(MainEntityType type) {
    }

    public void removeByDt() {
    }
}
