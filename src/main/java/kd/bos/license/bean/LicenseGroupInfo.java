/*
 * Read-only description of one licence group: the constructor sets all four values and only
 * getters expose them.
 */
package kd.bos.license.bean;

/**
 * Id, number, name and type of one licence group.
 */
public class LicenseGroupInfo {
    private Long id;
    private String number;
    private String name;
    /**
     * FEATURE stands for lic_group.type "2", the group type whose user rows UpdateLicCom releases.
     */
    private LicenseGroupType type;

    public LicenseGroupInfo(Long id, String number, String name, LicenseGroupType type) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public LicenseGroupType getType() {
        return type;
    }
}
