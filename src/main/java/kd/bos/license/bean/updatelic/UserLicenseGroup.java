package kd.bos.license.bean.updatelic;

/**
 * One rejected user-group assignment: the assignment row, its user, group and org, and why it
 * was rejected.
 */
public class UserLicenseGroup {
    private Long id;
    private Long userId;
    private Long groupId;
    private Long orgId;
    private String reason;

    public UserLicenseGroup(Long id, Long userId, Long groupId, Long orgId, String reason) {
        this.id = id;
        this.userId = userId;
        this.groupId = groupId;
        this.orgId = orgId;
        this.reason = reason;
    }
}
