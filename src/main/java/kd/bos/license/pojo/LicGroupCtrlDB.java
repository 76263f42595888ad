/*
 * Holds one licence-group control row whose four values are fixed by the constructor and only read
 * back through getters.
 */
package kd.bos.license.pojo;

/**
 * One row of t_lic_licensegroupctrl: app, business object, licence group and module.
 */
public class LicGroupCtrlDB {
    private String appId;
    private String objId;
    /**
     * Group and module are numeric ids, while the app and the object stay strings.
     */
    private Long groupId;
    private Long moduleId;

    public LicGroupCtrlDB(String appId, String objId, Long groupId, Long moduleId) {
        this.appId = appId;
        this.objId = objId;
        this.groupId = groupId;
        this.moduleId = moduleId;
    }

    public String getAppId() {
        return appId;
    }

    public String getObjId() {
        return objId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public Long getModuleId() {
        return moduleId;
    }
}
