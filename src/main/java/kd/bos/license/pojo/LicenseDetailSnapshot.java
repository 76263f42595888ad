/*
 * JSON-mapped backup of one licence detail: counts and dates sit in fields, and the detail's apps
 * hang off it as a list of LicenseGroupAppSnapshot. The six-argument constructor fills every field
 * except the app list, which starts as an empty ArrayList.
 */
package kd.bos.license.pojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Backup of one licence detail (group, counts, dates) with its apps. Stored as JSON, so every
 * property has a getter and a setter. groupId 0 means no group.
 */
public class LicenseDetailSnapshot {
    /**
     * This is a primitive long, so an unset group reads as 0 rather than null, which matches the
     * rule that 0 means no group.
     */
    private long groupId;
    /**
     * The three counts are independent ints; nothing here derives one from another, so whoever
     * fills them keeps them consistent.
     */
    private int totalcount;
    private int assignedcount;
    private int remaincount;
    private Date begindate;
    private Date enddate;
    /**
     * setAppSnapshotList replaces this list with the caller's own object, so passing null there
     * makes getAppSnapshotList return null.
     */
    private List<LicenseGroupAppSnapshot> appSnapshotList = new ArrayList<>();

    public LicenseDetailSnapshot() {
    }

    public LicenseDetailSnapshot(long groupId, int totalcount, int assignedcount, int remaincount, Date begindate, Date enddate) {
        this.groupId = groupId;
        this.totalcount = totalcount;
        this.assignedcount = assignedcount;
        this.remaincount = remaincount;
        this.begindate = begindate;
        this.enddate = enddate;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getTotalcount() {
        return totalcount;
    }

    public void setTotalcount(int totalcount) {
        this.totalcount = totalcount;
    }

    public int getAssignedcount() {
        return assignedcount;
    }

    public void setAssignedcount(int assignedcount) {
        this.assignedcount = assignedcount;
    }

    public int getRemaincount() {
        return remaincount;
    }

    public void setRemaincount(int remaincount) {
        this.remaincount = remaincount;
    }

    public Date getBegindate() {
        return begindate;
    }

    public void setBegindate(Date begindate) {
        this.begindate = begindate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public List<LicenseGroupAppSnapshot> getAppSnapshotList() {
        return appSnapshotList;
    }

    public void setAppSnapshotList(List<LicenseGroupAppSnapshot> appSnapshotList) {
        this.appSnapshotList = appSnapshotList;
    }
}
