package kd.bos.license.config;

/**
 * Byte-level encryption used by LicenseConfigHelper's string helpers.
 */
public interface CryptoAlgorithm {

    byte[] encrypt(byte[] bytes);

    byte[] decrypt(byte[] bytes);
}
