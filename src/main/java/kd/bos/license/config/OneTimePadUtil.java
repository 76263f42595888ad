package kd.bos.license.config;

/**
 * XOR helper and the string wrappers used by LicenseConfigHelper's two uncalled helpers.
 */
public class OneTimePadUtil {

    /**
     * XOR of the data with the key, the key repeated as needed. The key must not be empty.
     */
    public static byte[] xor(byte[] data, byte[] key) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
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
