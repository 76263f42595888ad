/*
 * Stand-in for the host platform's resource manager (stubs/: not the real host). There are no
 * translations: the given text is returned.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    /** The text, formatted with String.format only when arguments are given. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
