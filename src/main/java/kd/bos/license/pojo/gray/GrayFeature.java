package kd.bos.license.pojo.gray;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An approved or suspended gray feature: its dates and whether any object of its scheme is on
 * sale. Stored as JSON in the shared cache, so it keeps a no-arg constructor and setters.
 */
public class GrayFeature {
    private Date beginDate;
    private Date endDate;
    private Boolean onsale = Boolean.FALSE;

    public GrayFeature() {
    }

    /**
     * The feature row gives the dates and the caller the on-sale flag. The scheme is part of the
     * signature; nothing of it is kept here.
     */
    public static GrayFeature build(DynamicObject grayFeatureDyn, DynamicObject grayFeatureSchemeDyn, Boolean onsale) {
        GrayFeature grayFeature = new GrayFeature();
        grayFeature.setBeginDate(grayFeatureDyn.getDate("begindate"));
        grayFeature.setEndDate(grayFeatureDyn.getDate("enddate"));
        grayFeature.setOnsale(onsale);
        return grayFeature;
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

    public Boolean getOnsale() {
        return onsale;
    }

    public void setOnsale(Boolean onsale) {
        this.onsale = onsale;
    }
}
