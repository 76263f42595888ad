package kd.bos.license.pojo;

import java.util.Date;

/**
 * Backup of one app of a licence detail: app id, module number and the module's dates. Stored as
 * JSON, so every property has a getter and a setter.
 */
public class LicenseGroupAppSnapshot {
    private String bizapp;
    private String module;
    private Date moduleBeginDate;
    private Date moduleEndDate;

    public LicenseGroupAppSnapshot() {
    }

    public LicenseGroupAppSnapshot(String bizapp, String module, Date moduleBeginDate, Date moduleEndDate) {
        this.bizapp = bizapp;
        this.module = module;
        this.moduleBeginDate = moduleBeginDate;
        this.moduleEndDate = moduleEndDate;
    }

    public String getBizapp() {
        return bizapp;
    }

    public void setBizapp(String bizapp) {
        this.bizapp = bizapp;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public Date getModuleBeginDate() {
        return moduleBeginDate;
    }

    public void setModuleBeginDate(Date moduleBeginDate) {
        this.moduleBeginDate = moduleBeginDate;
    }

    public Date getModuleEndDate() {
        return moduleEndDate;
    }

    public void setModuleEndDate(Date moduleEndDate) {
        this.moduleEndDate = moduleEndDate;
    }
}
