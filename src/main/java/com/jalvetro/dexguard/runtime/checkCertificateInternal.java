/*
 * Supplies two static helpers: an in-place array reversal and a mixing function that splits an int
 * into four bytes and combines four table lookups.
 */
package com.jalvetro.dexguard.runtime;

public final class checkCertificateInternal {

    public static int checkCertificate_2;
    public static int CertificateChecker;
    public static int valueOf;
    public static final Object values = new Object();

    // Reverses the array in place.
    public static void values(int[] input) {
        int i = 0;

        while (true) {
            // Stops at the middle, so the centre of an odd-length array stays put and empty or
            // one-element arrays are unchanged.
            if (i >= input.length / 2) {
                break;
            }

            int tmp = input[i];
            input[i] = input[input.length - i - 1];
            input[input.length - i - 1] = tmp;
            ++i;
        }
    }

    // Round function over the four lookup tables.
    public static int valueOf(int input) {
        int[][] tables = checkCertificate.valueOf_2.CertificateChecker;
        int high = input >>> 24 & 0xFF;
        int upper = input >>> 16 & 0xFF;
        int sum = tables[0][high] + tables[1][upper];
        int lower = input >>> 8 & 0xFF;
        int low = input & 0xFF;
        // Bytes index tables 0 to 3 from most to least significant: (t0[b3] + t1[b2]) ^ t2[b1],
        // then + t3[b0], all with int wraparound.
        return (sum ^ tables[2][lower]) + tables[3][low];
    }
}
