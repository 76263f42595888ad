/*
 * Stand-in for the host platform's string helpers (stubs/: not the real host). All null-safe.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    /** True when null, empty or only whitespace. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * True when null, an empty Map (a cache type with nothing stored, LicenseCache.isUpdateLicByBitMap),
     * or its toString() is blank.
     */
    public static boolean isBlank(Object o) {
        if (o instanceof java.util.Map) {
            return ((java.util.Map<?, ?>) o).isEmpty();
        }
        return o == null || isBlank(o.toString());
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    /** Also takes a String or a StringBuilder. */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Two nulls are equal. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean contains(String s, String search) {
        return s != null && search != null && s.contains(search);
    }

    /** 0 for null. */
    public static int length(String s) {
        return s == null ? 0 : s.length();
    }

    /** A simple shape check: something@something.something, without spaces. */
    public static boolean isEmail(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }
}
