import java.util.List;
import java.util.Set;

import kd.bos.host.HostRunner;
import kd.bos.host.HostWebApiStub;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.UserLicGroupUtil;

/**
 * The module's public calls as the host's other modules make them, on the runner's database after
 * `examples/bitmap.sql upgrade bitmap`: assign and release seats, then look the licence up.
 */
public class PublicCalls {

    public static void main(String[] args) {
        HostWebApiStub.ensureConfigured();
        HostRunner.bindContext();
        for (LicenseError error : UserLicGroupUtil.addUserGroupsById(Set.of(103L, 104L), Set.of(501L, 502L), null)) {
            System.out.println("refused " + error.getId() + ": " + error.getErrorReason());
        }
        System.out.println("groups of user 103: " + LicenseCache.getUserLicenseGroups(103L, List.of(501L, 502L)));
        UserLicGroupUtil.deleteUserGroupByGroupId(Set.of(103L), Set.of(502L), null);
        System.out.println("seats left: " + UserLicGroupUtil.getGroupReCount(Set.of(501L, 502L), null));
        System.out.println("group 502 ends: " + LicenseCache.getExpireDateByGroup(502L));
        System.out.println("modules: " + LicenseCache.getLicenseModules());
        System.exit(0);
    }
}
