package kd.bos.license.pojo.gray;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One app entry of a gray feature scheme: the scheme number, the app, its black flag and whether
 * one of the scheme's objects of this app is on sale.
 */
public class GrayFeatScheApp {
    private String graySchemeNumber;
    private String appId;
    private String appNum;
    private Boolean black = Boolean.FALSE;
    private Boolean onSale = Boolean.FALSE;

    public GrayFeatScheApp() {
    }

    /**
     * The scheme gives the number and the app entry the app and flag. onSale starts false and is
     * set by the caller from the object entries. The feature row is part of the signature shared
     * with GrayFeatScheObj.build; no date of it is kept here.
     */
    public static GrayFeatScheApp build(DynamicObject grayFeatureSchemeDyn, DynamicObject appEntryDyn, DynamicObject grayFeatureDyn) {
        GrayFeatScheApp grayFeatScheApp = new GrayFeatScheApp();
        grayFeatScheApp.setGraySchemeNumber(grayFeatureSchemeDyn.getString("number"));
        grayFeatScheApp.setAppId(appEntryDyn.getString("app_name.id"));
        grayFeatScheApp.setAppNum(appEntryDyn.getString("app_name.number"));
        grayFeatScheApp.setBlack(appEntryDyn.getBoolean("isblack_app"));
        return grayFeatScheApp;
    }

    /**
     * True when the argument is this app's id or number.
     */
    public boolean equalApp(String appIdOrNumber) {
        return appIdOrNumber != null && (appIdOrNumber.equals(appId) || appIdOrNumber.equals(appNum));
    }

    public String getGraySchemeNumber() {
        return graySchemeNumber;
    }

    public void setGraySchemeNumber(String graySchemeNumber) {
        this.graySchemeNumber = graySchemeNumber;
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

    /**
     * Never null; callers unbox it.
     */
    public Boolean getBlack() {
        return black;
    }

    public void setBlack(boolean black) {
        this.black = black;
    }

    /**
     * Never null; callers unbox it.
     */
    public Boolean getOnSale() {
        return onSale;
    }

    public void setOnSale(boolean onSale) {
        this.onSale = onSale;
    }
}
