package kd.bos.license.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Stands for the original's hidden key lookup and the decryption of bundled control lists. This
 * build holds no such key and decodes no such resource.
 */
public class EncryptUtil {

    /**
     * Key lookup by name. No key is held in this build: always null (LicenseGrayConfigHelper reads
     * it in a static initializer, so it must not throw).
     */
    public static String getKey(String name) {
        return null;
    }

    /**
     * Decryption of a bundled control list. Not available in this build: always throws.
     */
    public static byte[] decryptString(String encry) {
        throw new UnsupportedOperationException(
                "The bundled licence control lists are not available in this build.");
    }

    /**
     * GZIP decompression of the given bytes.
     */
    public static byte[] unzipString(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }
}
