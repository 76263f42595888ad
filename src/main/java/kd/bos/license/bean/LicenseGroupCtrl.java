package kd.bos.license.bean;

import java.util.HashSet;
import java.util.Set;

/**
 * Licence groups and modules that control one business object. The sets are created empty and
 * filled by the caller.
 */
public class LicenseGroupCtrl {
    private final Set<Long> curVersionGroups = new HashSet<>();
    private final Set<Long> latestVersionGroups = new HashSet<>();
    private final Set<String> modules = new HashSet<>();

    public Set<Long> getCurVersionGroups() {
        return curVersionGroups;
    }

    public Set<Long> getLatestVersionGroups() {
        return latestVersionGroups;
    }

    public Set<String> getModules() {
        return modules;
    }
}
