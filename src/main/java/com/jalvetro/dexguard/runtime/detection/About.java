/*
 * Computes 64-bit shift-and-XOR hashes of strings and byte streams and looks them up in a
 * caller-supplied table of hashes. Each step shifts the running hash and mixes in the next
 * character. The lookup methods return the 1-based table slot of the first entry equal to the hash
 * of any prefix, or 0. Two static counters, each kept in 0..127 by % 128, advance on every call,
 * and their parity picks between alternative branches; their arithmetic is written as bitwise
 * identities, e.g. (a ^ b) + ((a & b) << 1) equals a + b.
 */
package com.jalvetro.dexguard.runtime.detection;

import java.io.BufferedInputStream;
import java.io.IOException;

final class About {
    /**
     * Starts at 1; with checkCertificate, which starts at 0, it forms the counter pair that every
     * method here reads and advances.
     */
    private static int CertificateChecker = 1;
    private static int checkCertificate;

    public static long checkCertificate(String s) {
        int state = About.checkCertificate;
        // Equals state + 31, so a state of 0 gives 31, which is odd and takes the hashing branch.
        int step = (state ^ 0x1f) + ((state & 0x1f) << 1);
        CertificateChecker = step % 128;
        if (step % 2 != 0) {
            long hash = 0L;
            // A null string hashes to 0 after the counter is advanced.
            if (s == null) {
                state += 54;
                int next = state - 1;
                CertificateChecker = next % 128;
                int nextParity = next % 2;
                return 0L;
            }
            int index = 0;
            // Each pass hashes the character at index and then advances index by an amount chosen
            // from the parity of checkCertificate + 79.
            while (index < s.length()) {
                int next = About.checkCertificate + 79;
                CertificateChecker = next % 128;
                char c;
                int xorPart;
                int carryPart;
                if (next % 2 != 0) {
                    c = s.charAt(index);
                    // (index ^ 1) + ((index & 1) << 1) equals index + 1, so with an odd counter
                    // the next character follows directly.
                    xorPart = index ^ 1;
                    carryPart = (index & 1) << 1;
                } else {
                    c = s.charAt(index);
                    // (index & 0x3f) + (index | 0x3f) equals index + 63, so with an even counter
                    // the next character read is 63 places on.
                    xorPart = index & 0x3f;
                    carryPart = index | 0x3f;
                }
                index = xorPart + carryPart;
                // Starting from 0, if both characters of "AB" are read, 'A' gives 65 and then 'B'
                // gives (65 << 5) ^ 66 = 2146.
                hash = checkCertificate(hash, c);
                int after = CertificateChecker + 107;
                About.checkCertificate = after % 128;
                int afterParity = after % 2;
            }
            int last = CertificateChecker;
            int end = (last & 5) + (last | 5);
            About.checkCertificate = end % 128;
            int endParity = end % 2;
            return hash;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Shifts the hash left 5 bits, XORs in its bits from 27 upward and XORs in c; the mask clears
     * only low bits that the shift by 27 drops anyway, and bits pushed past 63 are lost.
     */
    private static long checkCertificate(long hash, char c) {
        int before = CertificateChecker;
        int step = (before & 0x4f) + (before | 0x4f);
        int state = checkCertificate = step % 128;
        int stepParity = step % 2;
        int next = state + 81;
        CertificateChecker = next % 128;
        int nextParity = next % 2;
        return hash << 5 ^ (~0x7ffffffL & hash) >> 27 ^ c;
    }

    /**
     * Steps the counter by 31 and picks by parity: odd gives (hash >>> shift) % c, which throws
     * ArithmeticException for a zero char, and even gives (hash << shift) ^ c; either result is
     * then ANDed with mask.
     */
    private static long valueOf(long hash, int shift, long mask, char c) {
        int before = CertificateChecker;
        int step = (before ^ 0x1f) + ((before & 0x1f) << 1);
        checkCertificate = step % 128;
        return (step % 2 != 0 ? (hash >>> shift) % c : hash << shift ^ c) & mask;
    }

    // Hashes the string prefix by prefix; returns the position after the first matching hash, or 0.
    public static int CertificateChecker(String s, int shift, long mask, long[] hashes) {
        // A null string returns 1 or 0 depending on the parity of the counter plus 0x37 (55).
        if (s == null) {
            int before = CertificateChecker;
            int step = ((before | 0x37) << 1) - (before ^ 0x37);
            About.checkCertificate = step % 128;
            return step % 2 != 0 ? 1 : 0;
        }
        long hash = 0L;
        int position = 0;
        // Hashes one more character per pass and checks that prefix's hash against every table
        // entry, so a match can be found before the string ends.
        while (true) {
            // Whole string hashed without a match; 0 means not found.
            if (position >= s.length()) {
                int state = About.checkCertificate;
                int step = ((state | 0x27) << 1) - (state ^ 0x27);
                CertificateChecker = step % 128;
                if (step % 2 != 0) {
                    return 0;
                }
                try {
                    int zero = 89 / 0;
                    return 0;
                } catch (Throwable e) {
                    throw e;
                }
            }
            int step = About.checkCertificate + 80 - 1;
            CertificateChecker = step % 128;
            int stepParity = step % 2;
            char c = s.charAt(position);
            // position - 7, then + 8 on the next line: together they advance position by exactly
            // one.
            int lowered = ((position | 0xfffffff9) << 1) - (position ^ 0xfffffff9);
            position = (lowered ^ 8) + ((lowered & 8) << 1);
            hash = valueOf(hash, shift, mask, c);
            int next = About.checkCertificate + 36 - 1;
            CertificateChecker = next % 128;
            int nextParity = next % 2;
            int index = 0;
            while (index < hashes.length) {
                int state = About.checkCertificate;
                int probe = (state & 0x65) + (state | 0x65);
                int probeState = probe % 128;
                CertificateChecker = probeState;
                int probeParity = probe % 2;
                if (hash == hashes[index]) {
                    int found = (probeState & 0x2f) + (probeState | 0x2f);
                    About.checkCertificate = found % 128;
                    int foundParity = found % 2;
                    // Equals index + 1, so a match in slot 0 returns 1 and 0 stays free to mean no
                    // match.
                    return (index & 1) + (index | 1);
                }
                // 0xffffff85 is ~0x7a (-123), so reduced is index - 123, and adding 0x7c (124)
                // moves index on by one.
                int reduced = (index & ~0x7a) + (index | 0xffffff85);
                index = (reduced & 0x7c) + (reduced | 0x7c);
                state += 49;
                CertificateChecker = state % 128;
                int stateParity = state % 2;
            }
            int last = CertificateChecker;
            int end = ((last | 0x47) << 1) - (last ^ 0x47);
            About.checkCertificate = end % 128;
            int endParity = end % 2;
        }
    }

    // Hashes the stream byte by byte; returns the index after the first matching hash, or 0.
    public static int CertificateChecker(BufferedInputStream stream, long[] hashes) {
        int state = About.checkCertificate;
        int start = ((state | 0x69) << 1) - (state ^ 0x69);
        CertificateChecker = start % 128;
        int startParity = start % 2;
        long hash = 0L;
        while (true) {
            int read;
            try {
                // A read error is treated like end of stream, so the method returns 0 instead of
                // throwing.
                read = stream.read();
            } catch (IOException e) {
                break;
            }
            if (read == -1) {
                break;
            }
            int before = CertificateChecker;
            int next = (before & 0x6f) + (before | 0x6f);
            About.checkCertificate = next % 128;
            int nextParity = next % 2;
            // Here read is in 0..255, since -1 has already ended the loop.
            char c = (char) read;
            // The fixed mask 1073741823 is 2^30 - 1, which keeps the hash in its low 30 bits.
            hash = valueOf(hash, 5, 1073741823L, c);
            int index = 0;
            while (index < hashes.length) {
                int current = About.checkCertificate;
                int probe = (current ^ 9) + ((current & 9) << 1);
                CertificateChecker = probe % 128;
                int probeParity = probe % 2;
                if (hash == hashes[index]) {
                    // index + 2, then - 1, gives the 1-based slot, e.g. a match in slot 3 returns
                    // 4.
                    index += 2;
                    int result = index - 1;
                    current += 79;
                    CertificateChecker = current % 128;
                    if (current % 2 != 0) {
                        return result;
                    }
                    try {
                        int zero = 68 / 0;
                        return result;
                    } catch (Throwable e) {
                        throw e;
                    }
                }
                // index - 103 (adding ~0x66), then + 104 (0x68): the loop moves to the next slot.
                int lowered = (index & ~0x66) + (index | 0xffffff99);
                index = (lowered ^ 0x68) + ((lowered & 0x68) << 1);
                int after = (current ^ 0x75) + ((current & 0x75) << 1);
                CertificateChecker = after % 128;
                int afterParity = after % 2;
            }
        }
        int current = About.checkCertificate;
        int end = ((current | 0x35) << 1) - (current ^ 0x35);
        CertificateChecker = end % 128;
        int endParity = end % 2;
        // End of stream or a read error with no prefix matched returns 0.
        return 0;
    }
}
