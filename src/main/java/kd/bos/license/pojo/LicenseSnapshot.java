/*
 * JSON-mapped backup of one licence row: fifteen scalar properties describe the product, the
 * licence and its dates, and detailSnapshotList holds the LicenseDetailSnapshot children, each
 * with its own app list. A LicenseGeneralSnapshot therefore holds a tree running from licence to
 * detail to app. The fourteen-argument constructor sets every scalar except sceneType, which only
 * setSceneType writes, and the detail list starts empty.
 */
package kd.bos.license.pojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Backup of one lic_license row with its details. Stored as JSON, so every property has a getter
 * and a setter; the property names are those of the getters.
 */
public class LicenseSnapshot {
    /**
     * This is a primitive long, so an unset id reads as 0, not null.
     */
    private long id;
    private String type;
    private String prodinstcode;
    /**
     * productid, productno and prodid are separate strings; nothing here links them, so each one
     * must be set on its own.
     */
    private String productid;
    private String productno;
    private String softwarecode;
    private String industry;
    private String productversion;
    /**
     * activedate and expdate are java.util.Date objects held by reference: the getters and setters
     * pass the stored instance in and out, so changing a returned Date changes this snapshot.
     */
    private Date activedate;
    private Date expdate;
    private String softwarename;
    private String prodid;
    private String name;
    private String tid;
    private String sceneType;
    private List<LicenseDetailSnapshot> detailSnapshotList = new ArrayList<>();

    public LicenseSnapshot() {
    }

    /**
     * The argument order follows the field declarations from id to tid; many adjacent parameters
     * are Strings, so a swapped pair still compiles.
     */
    public LicenseSnapshot(long id, String type, String prodinstcode, String productid, String productno, String softwarecode, String industry, String productversion, Date activedate, Date expdate, String softwarename, String prodid, String name, String tid) {
        this.id = id;
        this.type = type;
        this.prodinstcode = prodinstcode;
        this.productid = productid;
        this.productno = productno;
        this.softwarecode = softwarecode;
        this.industry = industry;
        this.productversion = productversion;
        this.activedate = activedate;
        this.expdate = expdate;
        this.softwarename = softwarename;
        this.prodid = prodid;
        this.name = name;
        this.tid = tid;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProdinstcode() {
        return prodinstcode;
    }

    public void setProdinstcode(String prodinstcode) {
        this.prodinstcode = prodinstcode;
    }

    public String getProductid() {
        return productid;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public String getProductno() {
        return productno;
    }

    public void setProductno(String productno) {
        this.productno = productno;
    }

    public String getSoftwarecode() {
        return softwarecode;
    }

    public void setSoftwarecode(String softwarecode) {
        this.softwarecode = softwarecode;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getProductversion() {
        return productversion;
    }

    public void setProductversion(String productversion) {
        this.productversion = productversion;
    }

    public Date getActivedate() {
        return activedate;
    }

    public void setActivedate(Date activedate) {
        this.activedate = activedate;
    }

    public Date getExpdate() {
        return expdate;
    }

    public void setExpdate(Date expdate) {
        this.expdate = expdate;
    }

    public String getSoftwarename() {
        return softwarename;
    }

    public void setSoftwarename(String softwarename) {
        this.softwarename = softwarename;
    }

    public String getProdid() {
        return prodid;
    }

    public void setProdid(String prodid) {
        this.prodid = prodid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getSceneType() {
        return sceneType;
    }

    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }

    /**
     * Returns the live list, so items added to the returned list become part of this snapshot.
     */
    public List<LicenseDetailSnapshot> getDetailSnapshotList() {
        return detailSnapshotList;
    }

    /**
     * Replaces the list object itself instead of copying its items; passing null makes
     * getDetailSnapshotList return null.
     */
    public void setDetailSnapshotList(List<LicenseDetailSnapshot> detailSnapshotList) {
        this.detailSnapshotList = detailSnapshotList;
    }
}
