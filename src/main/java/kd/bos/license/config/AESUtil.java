package kd.bos.license.config;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes the module's own snapshot text (T_LIC_Snapshot.FDATA and the copy pushed to other data
 * centres): AES/GCM with a random 12-byte IV prepended, as Base64 text. The key is this module's
 * own fixed key; it is not a licence key.
 */
public class AESUtil {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final byte[] KEY = {(byte) 0x3d, (byte) 0xe8, (byte) 0x75, (byte) 0x82, (byte) 0x15, (byte) 0x01,
            (byte) 0xf0, (byte) 0xea, (byte) 0xe7, (byte) 0x99, (byte) 0xfc, (byte) 0x36, (byte) 0x92, (byte) 0xf6,
            (byte) 0x5b, (byte) 0x17};
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Encrypts UTF-8 text. Failures are thrown as IllegalStateException.
     */
    public static String encrypt(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            ByteBuffer buffer = ByteBuffer.allocate(iv.length + encrypted.length);
            buffer.put(iv).put(encrypted);
            return Base64.getEncoder().encodeToString(buffer.array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encrypt failed", e);
        }
    }

    /**
     * Decrypts text made by {@link #encrypt(String)}. Text that is not such a cipher text (bad
     * Base64, too short, wrong tag) throws IllegalArgumentException or IllegalStateException.
     */
    public static String decrypt(String data) {
        byte[] bytes = Base64.getDecoder().decode(data);
        if (bytes.length <= IV_LENGTH) {
            throw new IllegalArgumentException("AES decrypt failed: data too short");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                    new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES decrypt failed", e);
        }
    }
}
