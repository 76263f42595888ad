package kd.bos.license.bean;

import java.util.List;

/**
 * Runtime info of one module, keyed by module number or app id, with its date ranges. Stored as
 * JSON in the shared cache, so every property has a getter and a setter.
 */
public class LicModuleRuntime {
    private String moduleNumber;
    private List<RangeDate> rangeDates;

    public LicModuleRuntime() {
    }

    public LicModuleRuntime(String moduleNumber, List<RangeDate> rangeDates) {
        this.moduleNumber = moduleNumber;
        this.rangeDates = rangeDates;
    }

    public String getModuleNumber() {
        return moduleNumber;
    }

    public void setModuleNumber(String moduleNumber) {
        this.moduleNumber = moduleNumber;
    }

    public List<RangeDate> getRangeDates() {
        return rangeDates;
    }

    public void setRangeDates(List<RangeDate> rangeDates) {
        this.rangeDates = rangeDates;
    }
}
