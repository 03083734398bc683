/*
 * Hashes length UTF-16 units of key, starting at offset, under a seed. Pairs of units are mixed
 * into the state, an odd last unit is mixed alone, and the state is then finalized with the byte
 * count.
 */
package com.optimizely.runtime;

/**
 * Seeded 32-bit MurmurHash3 (x86, 32-bit variant) of the UTF-16 code units of a string, two
 * units to a block.
 */
class Hasher {

    private static final int C1 = 0xcc9e2d51;
    private static final int C2 = 0x1b873593;

    static int hash(String key, int offset, int length, int seed) {
        int h = seed;
        // end stops after the last full pair. For length 5, units 0 to 3 are mixed as two blocks
        // and unit 4 is left for the tail.
        int end = offset + (length & ~1);
        for (int i = offset; i < end; i += 2) {
            int k = (key.charAt(i) & 0xffff) | (key.charAt(i + 1) << 16);
            h ^= mix(k);
            h = Integer.rotateLeft(h, 13);
            h = h * 5 + 0xe6546b64;
        }
        if ((length & 1) == 1) {
            h ^= mix(key.charAt(end) & 0xffff);
        }
        // The length is folded in as bytes, two per unit, so 5 units add 10.
        h ^= length * 2;
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        return h;
    }

    private static int mix(int k) {
        k *= C1;
        k = Integer.rotateLeft(k, 15);
        return k * C2;
    }
}
