/*
 * Stand-in for the host platform's app metadata (stubs/: not the real host).
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** An app of the host: its id and name. */
public class AppInfo {

    private final String id;
    private final LocaleString name;

    public AppInfo(String id, LocaleString name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }
}
