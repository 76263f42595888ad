package kd.bos.license.config;

/**
 * The one-time pad (refused in this build) and the string wrappers used by LicenseConfigHelper's
 * two uncalled helpers.
 */
public class OneTimePadUtil {

    /**
     * The one-time pad over the module's hidden key. Not available in this build: it decodes
     * nothing and always throws.
     */
    public static byte[] xor(byte[] data, byte[] key) {
        throw new UnsupportedOperationException("The one-time pad over the hidden key is not available in this build: it decodes nothing.");
    }

    /**
     * Returns the text unchanged; this build reads no wrapped form.
     */
    public static Object processXml2Object(String xml) {
        return xml;
    }

    /**
     * Returns the text unchanged; this build writes no wrapped form.
     */
    public static String processObject2Xml(String text) {
        return text;
    }
}
