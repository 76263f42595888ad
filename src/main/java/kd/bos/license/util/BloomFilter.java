package kd.bos.license.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.BitSet;

/**
 * A Bloom filter over strings: a set of SIZE bits, each key sets HASHES of them. contains may
 * answer true for a key never added, never false for one that was. The string form is the
 * Base64 of the bits.
 */
public class BloomFilter {

    private static final int SIZE = 1 << 16;
    private static final int HASHES = 4;

    private final BitSet bits;

    public BloomFilter() {
        this(new BitSet(SIZE));
    }

    private BloomFilter(BitSet bits) {
        this.bits = bits;
    }

    public void add(String key) {
        for (int i = 0; i < HASHES; i++) {
            bits.set(position(key, i));
        }
    }

    public boolean contains(String key) {
        for (int i = 0; i < HASHES; i++) {
            if (!bits.get(position(key, i))) {
                return false;
            }
        }
        return true;
    }

    public String serializeToString() {
        return Base64.getEncoder().encodeToString(bits.toByteArray());
    }

    public static BloomFilter deserializeFromString(String value) {
        return new BloomFilter(BitSet.valueOf(Base64.getDecoder().decode(value)));
    }

    /**
     * The i-th bit of a key, by double hashing: h1 + i * h2 (h1 = String.hashCode, h2 = FNV-1a of
     * the UTF-8 bytes).
     */
    private static int position(String key, int i) {
        int h1 = key.hashCode();
        int h2 = 0x811c9dc5;
        for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
            h2 = (h2 ^ (b & 0xff)) * 0x01000193;
        }
        return Math.floorMod(h1 + i * h2, SIZE);
    }
}
