/*
 * Runtime record of one group, kept in the group-id map of LicGroupRuntimeLocalCache. It can be
 * built empty and filled through its setters, or filled at once through the six-argument
 * constructor.
 */
package kd.bos.license.bean;

import java.util.Date;
import java.util.List;

/**
 * Runtime info of one licence group: bought count, the group's date ranges and the dates of its
 * licence. Stored as JSON in the shared cache, so every property has a getter and a setter.
 */
public class LicGroupRuntime {
    /**
     * A primitive long, so a group built empty reads 0 here rather than null.
     */
    private long groupId;
    private String groupNumber;
    /**
     * Bought seat count; a primitive int that is 0 until it is set.
     */
    private int totalNumber;
    /**
     * The list is held by reference, not copied, so a change to the list returned by the getter
     * also changes this record.
     */
    private List<RangeDate> rangeDateList;
    /**
     * Both licence dates are mutable Date references and may be null; changing a returned Date
     * changes this record too.
     */
    private Date licBeginDate;
    private Date licEndDate;

    public LicGroupRuntime() {
    }

    public LicGroupRuntime(long groupId, String groupNumber, int totalNumber, List<RangeDate> rangeDateList, Date licBeginDate, Date licEndDate) {
        this.groupId = groupId;
        this.groupNumber = groupNumber;
        this.totalNumber = totalNumber;
        this.rangeDateList = rangeDateList;
        this.licBeginDate = licBeginDate;
        this.licEndDate = licEndDate;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public int getTotalNumber() {
        return totalNumber;
    }

    public void setTotalNumber(int totalNumber) {
        this.totalNumber = totalNumber;
    }

    public List<RangeDate> getRangeDateList() {
        return rangeDateList;
    }

    public void setRangeDateList(List<RangeDate> rangeDateList) {
        this.rangeDateList = rangeDateList;
    }

    public Date getLicBeginDate() {
        return licBeginDate;
    }

    public void setLicBeginDate(Date licBeginDate) {
        this.licBeginDate = licBeginDate;
    }

    public Date getLicEndDate() {
        return licEndDate;
    }

    public void setLicEndDate(Date licEndDate) {
        this.licEndDate = licEndDate;
    }
}
