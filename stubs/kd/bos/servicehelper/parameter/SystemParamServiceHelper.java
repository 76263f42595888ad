/*
 * Stand-in for the host platform's system parameter service (stubs/: not the real host).
 */
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {

    /** The public parameter from the setting host.param.&lt;key&gt;, null when unset. */
    public static Object loadPublicParameterFromCache(String key) {
        return System.getProperty("host.param." + key);
    }
}
