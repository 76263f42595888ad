/*
 * Stand-in for the host platform's shared cache option object (stubs/: not the real host).
 * The in-process cache ignores it.
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy() {
    }

    public DistributeCacheHAPolicy(boolean first, boolean second) {
    }
}
