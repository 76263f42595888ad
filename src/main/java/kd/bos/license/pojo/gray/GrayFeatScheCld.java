package kd.bos.license.pojo.gray;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One cloud entry of a gray feature scheme: the scheme number, the cloud and its black flag.
 */
public class GrayFeatScheCld {
    private String graySchemeNumber;
    private String cloudId;
    private String cloudNum;
    private Boolean black = Boolean.FALSE;

    public GrayFeatScheCld() {
    }

    /**
     * The scheme gives the number and the cloud entry the cloud and flag. The feature row is
     * part of the signature shared with GrayFeatScheObj.build; no date of it is kept here.
     */
    public static GrayFeatScheCld build(DynamicObject grayFeatureSchemeDyn, DynamicObject cloudEntryDyn, DynamicObject grayFeatureDyn) {
        GrayFeatScheCld grayFeatScheCld = new GrayFeatScheCld();
        grayFeatScheCld.setGraySchemeNumber(grayFeatureSchemeDyn.getString("number"));
        grayFeatScheCld.setCloudId(cloudEntryDyn.getString("cloud_name.id"));
        grayFeatScheCld.setCloudNum(cloudEntryDyn.getString("cloud_name.number"));
        grayFeatScheCld.setBlack(cloudEntryDyn.getBoolean("isblack_cloud"));
        return grayFeatScheCld;
    }

    /**
     * True when the argument is this cloud's id or number.
     */
    public boolean equalCloud(String cloudIdOrNumber) {
        return cloudIdOrNumber != null && (cloudIdOrNumber.equals(cloudId) || cloudIdOrNumber.equals(cloudNum));
    }

    public String getGraySchemeNumber() {
        return graySchemeNumber;
    }

    public void setGraySchemeNumber(String graySchemeNumber) {
        this.graySchemeNumber = graySchemeNumber;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public void setCloudNum(String cloudNum) {
        this.cloudNum = cloudNum;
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
}
