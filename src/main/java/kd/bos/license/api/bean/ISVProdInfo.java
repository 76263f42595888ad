/*
 * Serializable holder for one ISV product. It is built with the implicit no-argument constructor
 * and filled through one setter per field.
 */
package kd.bos.license.api.bean;

import java.io.Serializable;

/**
 * One ISV product row of lic_isvprod.
 */
public class ISVProdInfo implements Serializable {

    /**
     * The fixed serial version keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Product number; it is the only field this class also returns through a getter.
     */
    private String prodNumber;
    private String prodName;
    private String isvNumber;
    private String isvName;
    private String version;

    public String getProdNumber() {
        return prodNumber;
    }

    public void setProdNumber(String prodNumber) {
        this.prodNumber = prodNumber;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public void setIsvNumber(String isvNumber) {
        this.isvNumber = isvNumber;
    }

    public void setIsvName(String isvName) {
        this.isvName = isvName;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
