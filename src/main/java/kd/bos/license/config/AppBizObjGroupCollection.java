/*
 * A serializable, ordered list of control-list entries; LicenseConfig.createByString appends each
 * parsed entry to it.
 */
package kd.bos.license.config;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * List of control-list entries.
 */
public class AppBizObjGroupCollection extends ArrayList<AppBizObjGroupInfo> implements Serializable {

    private static final long serialVersionUID = 1L;
}
