package kd.bos.license.bean;

/**
 * Kind of licence group: REUSER is lic_group.type "1", FEATURE (feature group) is "2".
 */
public enum LicenseGroupType {
    REUSER, FEATURE
}
