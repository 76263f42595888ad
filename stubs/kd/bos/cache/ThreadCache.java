/*
 * Stand-in for the host platform's per-request cache (stubs/: not the real host). Values live as
 * long as the request context bound to the thread, until removed: binding another context starts
 * an empty cache.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;

public class ThreadCache {

    private static final ThreadLocal<Object[]> VALUES = new ThreadLocal<>();

    /** The value of the key in this request, computed by the supplier the first time only. */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier) {
        Map<String, Object> values = values();
        if (!values.containsKey(key)) {
            values.put(key, supplier.get());
        }
        return (T) values.get(key);
    }

    public static void put(String key, Object value) {
        values().put(key, value);
    }

    public static void remove(String key) {
        values().remove(key);
    }

    /** The values of the context bound to this thread now. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> values() {
        Object[] held = VALUES.get();
        if (held == null || held[0] != RequestContext.get()) {
            held = new Object[] {RequestContext.get(), new HashMap<String, Object>()};
            VALUES.set(held);
        }
        return (Map<String, Object>) held[1];
    }
}
