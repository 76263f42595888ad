package kd.bos.license.bean;

import java.util.Date;

/**
 * A begin and end date. Stored as JSON inside the runtime infos, so it keeps a no-arg
 * constructor and setters.
 */
public class RangeDate {
    private Date beginDate;
    private Date endDate;

    public RangeDate() {
    }

    public RangeDate(Date beginDate, Date endDate) {
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
