/*
 * Cuts text into features and hashes each with MD5, keeping its first 8 bytes as a 64-bit value.
 * Each bit of that value adds +1 or -1 to that bit's tally. Bits with a positive total are set, so
 * texts sharing most features end up few bits apart under hammingDistance.
 */
package org.jeecg.modules.lehuo.files.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.springframework.stereotype.Component;

/**
 * 64-bit SimHash of a text (features: words of letters/digits and overlapping pairs of CJK
 * characters), and the Hamming distance of two hashes.
 */
@Component
public class SimHashUtil {

    public long computeSimHash(String text) {
        // Null or blank text gives 0 without hashing anything.
        if (text == null || text.trim().isEmpty()) {
            return 0L;
        }
        int[] weights = new int[64];
        StringBuilder word = new StringBuilder();
        char prevCjk = 0;
        // The appended space flushes a word that runs to the end of the text.
        for (char c : (text.toLowerCase() + " ").toCharArray()) {
            // Letters and digits below 0x2E80 build words. Letters at or above it are added alone
            // and paired with the one before. For example, "ab 中文" yields "ab", "中" and "中文".
            if (Character.isLetterOrDigit(c) && c < 0x2E80) {
                word.append(c);
                prevCjk = 0;
                continue;
            }
            if (word.length() > 0) {
                add(weights, word.toString());
                word.setLength(0);
            }
            if (Character.isLetter(c)) {
                add(weights, prevCjk != 0 ? "" + prevCjk + c : String.valueOf(c));
                prevCjk = c;
            } else {
                prevCjk = 0;
            }
        }
        long hash = 0;
        for (int i = 0; i < 64; i++) {
            // A tally of exactly zero, an even split, leaves the bit clear.
            if (weights[i] > 0) {
                hash |= 1L << i;
            }
        }
        return hash;
    }

    /** Number of differing bits; a missing hash counts as all 64 bits differing. */
    public static int hammingDistance(Long a, Long b) {
        if (a == null || b == null) {
            return 64;
        }
        return Long.bitCount(a ^ b);
    }

    private static void add(int[] weights, String feature) {
        long h = hash64(feature);
        for (int i = 0; i < 64; i++) {
            weights[i] += ((h >>> i) & 1) == 1 ? 1 : -1;
        }
    }

    private static long hash64(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            long h = 0;
            // The first 8 digest bytes are packed big-endian into the long.
            for (int i = 0; i < 8; i++) {
                h = (h << 8) | (d[i] & 0xff);
            }
            return h;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
