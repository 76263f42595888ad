/*
 * Stand-in for the host platform's generic text encoding (stubs/: not the real host). It is a
 * marked, reversible encoding with no key: a prefix marker followed by Base64 of the UTF-8 text.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {

    private static final String MARK = "ENC:";

    /** True when the text carries the marker of encode. */
    public static boolean isEncrypted(String text) {
        return text != null && text.startsWith(MARK);
    }

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return MARK + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Reverses encode; text without the marker comes back unchanged. */
    public static String decode(String text) {
        if (!isEncrypted(text)) {
            return text;
        }
        return new String(Base64.getDecoder().decode(text.substring(MARK.length())), StandardCharsets.UTF_8);
    }
}
