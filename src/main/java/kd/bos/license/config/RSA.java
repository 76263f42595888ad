package kd.bos.license.config;

/**
 * Stands for the original's hidden key material. This build holds no such key: pkey() returns null.
 */
public class RSA {

    public static String pkey() {
        return null;
    }
}
