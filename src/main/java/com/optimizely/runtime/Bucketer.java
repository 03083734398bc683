package com.optimizely.runtime;

class Bucketer {

    /**
     * Hashes the whole key with the given salt.
     */
    private static int hash(String key, int salt) {
        return Hasher.hash(key, 0, key.length(), salt);
    }

    /**
     * Hash both the key and the given salt, and derive an integer in the range [0, max - 1]
     * @param key key to hash
     * @param max number of buckets
     * @return bucket in the range [0, max - 1]
     */
    private static int bucketIndex(String key, int salt, int max) {
        // The mask reads the hash as unsigned, so ratio is in [0, 1). A hash of -1 gives
        // 0xFFFFFFFF, a ratio just under 1, and bucket 9999 when max is 10000.
        double ratio = (hash(key, salt) & 0xFFFFFFFFL) * 1.0 / 0x100000000L;
        return (int) (Math.floor(ratio * max));
    }

    /**
     * Returns the bucket for the given seed and key pair
     * @param seed seed appended to the key before hashing
     * @param key user ID or some other key
     * @return a bucket in the range [0, 9999] (10000 buckets)
     */
    public static int bucket(String seed, int salt, String key) {
        // The key comes first: key "u1" with seed "42" hashes "u142".
        return bucketIndex(String.format("%1$s%2$s", key, seed), salt, 10000);
    }
}
