/*
 * Stand-in for the host platform's node instance information (stubs/: not the real host).
 */
package kd.bos.instance;

public class Instance {

    /** The cluster name, from the setting `host.cluster.name` (default "cluster"). */
    public static String getClusterName() {
        return System.getProperty("host.cluster.name", "cluster");
    }
}
