/*
 * Processes one two-int block through keyed rounds whose round function sums, XORs and sums four
 * S-box lookups indexed by the bytes of the key-mixed half. The reverse direction reuses the same
 * loop with the key array reversed in place and restored afterwards.
 */
package com.jalvetro.dexguard.runtime;

public final class valueOf {

    // Runs the Feistel rounds over one block; for the other direction the key array is used reversed.
    public static void CertificateChecker(int left, int right, boolean forward, int rounds, int[] keys, int[][] sBoxes, int[] output) {

        if (!forward) {
            About(keys);
        }

        for (int i = 0; i < rounds; i++) {
            int x = left ^ keys[i];
            int f = sBoxes[0][x >>> 24] + sBoxes[1][x >>> 16 & 0xFF];
            f = f ^ sBoxes[2][x >>> 8 & 0xFF];
            f = f + sBoxes[3][x & 0xFF];
            left = right ^ f;
            right = x;
        }

        // The last two keys whiten the outputs, so keys needs rounds + 2 entries; when reversed,
        // these are the original keys[1] and keys[0].
        int outLeft = left ^ keys[keys.length - 2];
        int outRight = right ^ keys[keys.length - 1];

        // Reversing again returns the caller's array to its original order; an exception inside
        // the loop would leave it reversed.
        if (!forward)
            About(keys);

        output[0] = outRight;
        output[1] = outLeft;
    }

    private static void About(int[] input) {

        for (int i = 0; i < input.length / 2; i++) {
            int tmp = input[i];
            input[i] = input[(input.length - i) - 1];
            input[(input.length - i) - 1] = tmp;
        }
    }
}
