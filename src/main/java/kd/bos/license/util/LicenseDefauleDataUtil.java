package kd.bos.license.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fixed data of the licence module: bundled control-list resource names and old product versions.
 * The control-list files themselves are not part of this build.
 */
public class LicenseDefauleDataUtil {

    /**
     * Product version to bundled control-list resource names (read with
     * LicenseConfig.class.getResourceAsStream). "7.0" is the fallback for unknown versions.
     */
    public static final Map<String, List<String>> LICENSE_CONFIGFILE_PATH_MAP;

    /**
     * Product versions 2.0 to 4.0, which fall back to the latest control list.
     */
    public static final Set<String> OLD_LIC_VERSION_SET;

    /**
     * Gray control files read for every mode type except 2 and 4.
     */
    public static final List<String> cosmicConstellationGrayControlFileList =
            Collections.singletonList("/licenseGrayControl.config");

    static {
        Map<String, List<String>> paths = new HashMap<>(4);
        paths.put("7.0", Collections.singletonList("/licenseControl_7.0.config"));
        LICENSE_CONFIGFILE_PATH_MAP = Collections.unmodifiableMap(paths);

        Set<String> versions = new HashSet<>(4);
        versions.add("2.0");
        versions.add("3.0");
        versions.add("4.0");
        OLD_LIC_VERSION_SET = Collections.unmodifiableSet(versions);
    }
}
