/*
 * Holds one gray-release feature scheme entry as a flat value object. It carries the scheme
 * number, the target entity and app ids and numbers, the product, the blacklist and on-sale flags,
 * and the feature's begin and end dates. Instances come from the constructors or from build, which
 * gathers the values from three separate DynamicObject records.
 */
package kd.bos.license.pojo.gray;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class GrayFeatScheObj {
    private String graySchemeNumber;
    private String entityId;
    private String entityNum;
    private String appId;
    private String appNum;
    private String product;
    /**
     * Boxed flags stay null unless set by the nine-argument constructor, build or a setter, so
     * callers that unbox them must handle null.
     */
    private Boolean black;
    private Boolean onSale;
    /**
     * Neither constructor sets the date range; only build or the setters fill it.
     */
    private Date endDate;
    private Date beginDate;


    public GrayFeatScheObj() {
    }

    public GrayFeatScheObj(String graySchemeNumber, String entityId, String entityNum, String appId, String appNum, String product) {
        this.graySchemeNumber = graySchemeNumber;
        this.entityId = entityId;
        this.entityNum = entityNum;
        this.appId = appId;
        this.appNum = appNum;
        this.product = product;
    }

    /**
     * Sets the same six strings as the six-argument constructor plus the two flags, and leaves
     * both dates null.
     */
    public GrayFeatScheObj(String graySchemeNumber, String entityId, String entityNum, String appId, String appNum, String product, String valid, Boolean black, Boolean onSale) {
        this.graySchemeNumber = graySchemeNumber;
        this.entityId = entityId;
        this.entityNum = entityNum;
        this.appId = appId;
        this.appNum = appNum;
        this.product = product;
        this.black = black;
        this.onSale = onSale;
    }

    /**
     * Combines three records. The scheme supplies only its number. The form entry row supplies the
     * entity, app, product and both flags. The gray feature supplies the date range. Entity and
     * app values are read through dotted property paths on the entry row, one for the id and one
     * for the number of the same reference.
     */
    public static GrayFeatScheObj build(DynamicObject grayFeatureSchemeDyn, DynamicObject formEntryDyn, DynamicObject grayFeatureDyn) {
        GrayFeatScheObj grayFeatScheObj = new GrayFeatScheObj();
        grayFeatScheObj.setGraySchemeNumber(grayFeatureSchemeDyn.getString("number"));
        grayFeatScheObj.setEntityId(formEntryDyn.getString("object_name.id"));
        grayFeatScheObj.setEntityNum(formEntryDyn.getString("object_name.number"));
        grayFeatScheObj.setAppId(formEntryDyn.getString("app.id"));
        grayFeatScheObj.setAppNum(formEntryDyn.getString("app.number"));
        grayFeatScheObj.setProduct(formEntryDyn.getString("product_entity"));
        grayFeatScheObj.setBlack(formEntryDyn.getBoolean("isblack_obj"));
        grayFeatScheObj.setOnSale(formEntryDyn.getBoolean("onsale"));
        grayFeatScheObj.setBeginDate(grayFeatureDyn.getDate("begindate"));
        grayFeatScheObj.setEndDate(grayFeatureDyn.getDate("enddate"));
        return grayFeatScheObj;
    }


    public String getGraySchemeNumber() {
        return graySchemeNumber;
    }

    public void setGraySchemeNumber(String graySchemeNumber) {
        this.graySchemeNumber = graySchemeNumber;
    }


    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }


    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }


    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }


    public void setBlack(Boolean black) {
        this.black = black;
    }

    public void setOnSale(Boolean onSale) {
        this.onSale = onSale;
    }

    public Boolean getBlack() {
        return black;
    }

    public Boolean getOnSale() {
        return onSale;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }
}
