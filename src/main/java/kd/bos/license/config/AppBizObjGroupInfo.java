/*
 * Holds one parsed control-list entry as four strings set through setters;
 * LicenseConfig.createByString sets all four and stores an empty string when SubModule is absent.
 */
package kd.bos.license.config;

import java.io.Serializable;

/**
 * One control-list entry: application, business object, licence group and optional sub-module.
 */
public class AppBizObjGroupInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * In createByString these four come from the attributes BizModule, ObjectId,
     * ApplicationGroupId and SubModule, in that order.
     */
    private String appID;
    private String bizObjID;
    private String groupID;
    private String moduleID;

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    /**
     * The sub-module number set by {@link #setModuleID(String)}.
     */
    public String getModule() {
        // Under JavaBeans naming, getModule and setModuleID describe two different properties:
        // module, which is read-only, and moduleID, which is write-only.
        return moduleID;
    }

    public void setModuleID(String moduleID) {
        this.moduleID = moduleID;
    }
}
