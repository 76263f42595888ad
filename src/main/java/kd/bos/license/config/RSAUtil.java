package kd.bos.license.config;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Signature check of control files: SHA256withRSA over the UTF-8 bytes of a digest text.
 */
public class RSAUtil {

    /**
     * @param digest    signed text (a hex checksum)
     * @param publicKey X.509 public key, Base64
     * @param signature signature, Base64
     * @return true only when a key and a signature are given and the signature verifies
     * @throws Exception on a malformed key or Base64 text
     */
    public static boolean verify(String digest, String publicKey, String signature) throws Exception {
        if (publicKey == null || publicKey.trim().isEmpty() || signature == null || signature.trim().isEmpty()
                || digest == null) {
            return false;
        }
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey.trim())));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(digest.getBytes(StandardCharsets.UTF_8));
        try {
            return verifier.verify(Base64.getDecoder().decode(signature.trim()));
        } catch (SignatureException e) {
            return false;
        }
    }

    /**
     * Lowercase hex of the SHA-256 of the UTF-8 bytes of the text.
     */
    public static String getSHA256Checksum(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
