/*
 * Registers an attack listener and calls DebugDetector.checkCertificate, whose boolean result
 * selects between two ways of computing an int status code. On the detection path, 16
 * (DEBUGGER_CONNECTED) marks a mismatch between DebugDetector.About and the stored
 * checkCertificate value. values() later reports to the registered listener, and because both
 * methods are static synchronized they share the class lock. A private helper decodes strings pair
 * by pair through a square character table, keeping its working variables in static fields of
 * isDebuggerConnected under that class's lock object.
 */
package com.jalvetro.dexguard.runtime.detection;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewConfiguration;

import com.jalvetro.dexguard.runtime.isDebuggerConnected;

import java.lang.reflect.Method;

public class DebugBlocker extends checkCertificateInternal {
    /**
     * This constant is used to report a connected debugger.
     */
    public static final int DEBUGGER_CONNECTED = 0x10;

    /**
     * Status shared between methods: values() sets it to 1 or 0, the non-detection path stores a
     * result of 15 or more here, and the detection path compares DebugDetector.About against it.
     */
    static int checkCertificate;

    /**
     * blockDebugger, starting at 1, and valueOf are counters kept in 0..127 by % 128; their parity
     * selects branches.
     */
    private static int blockDebugger = 1;

    /**
     * Side length of the square decode table: a character c maps to row c / 5 and column c % 5, so
     * lookups reach index size * size - 1.
     */
    private static char values = 5;

    private static char[] About = {};

    private static int valueOf;

    /**
     * Set by each blockDebugger call and read by values(); null means nobody is notified.
     */
    private static DebugBlocker.OnAttackListener CertificateChecker;

    public interface OnAttackListener {
        /**
         * Gets called when the app detects an attack.
         */
        void onAttack();
    }

    // Notifies the registered listener, if any.
    static synchronized void values() {
        // The parity of blockDebugger + 81 decides whether checkCertificate becomes 1 or 0, and it
        // is written before the null check, so it changes even with no listener.
        int next = blockDebugger + 81;
        valueOf = next % 128;
        int parity = next % 2;
        if (parity != 0) {
            checkCertificate = 1;
            if (CertificateChecker == null) {
                return;
            }
        } else {
            checkCertificate = 0;
            if (CertificateChecker == null) {
                return;
            }
        }
        CertificateChecker.onAttack();
        int after = blockDebugger + 87;
        valueOf = after % 128;
        int afterParity = after % 2;
    }

    /**
     * Registers the given listener and checks for a debugger.
     *
     * @return {@link #DEBUGGER_CONNECTED} if a debugger is detected, otherwise a status code.
     */
    public static synchronized int blockDebugger(final OnAttackListener listener) {
        // Replaces any earlier listener, even with null, before the check runs.
        CertificateChecker = listener;
        boolean detected = DebugDetector.checkCertificate(new values.CertificateChecker());

        if (!detected) {
            DebugBlocker.checkCertificate = 0;
            // The low 32 bits of the current time, XORed with a constant, give a seed that differs
            // between calls.
            int seed = (int) System.currentTimeMillis() ^ 0x1476e95c;
            byte key = (byte) (75 - View.resolveSize(0, 0));
            // PointF.length(0, 0) is 0, so the third argument below is 20 - 0 = 20.
            float length = PointF.length(0.0F, 0.0F);
            About("", key, 20 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1));
            try {
                // Any exception from here on, such as NoSuchMethodException from this lookup,
                // makes the method return 10.
                Method declaredMethod = DebugBlocker.class.getDeclaredMethod("", null);
                declaredMethod.setAccessible(true);
                // The seed is XORed with the value the HookDetector functions derive from a(seed,
                // declaredMethod); a result below 15 is returned as the status, otherwise it is
                // kept in checkCertificate.
                int result = seed ^ HookDetector.values(HookDetector.valueOf(a(seed, declaredMethod)));
                byte nextKey = (byte) ((ViewConfiguration.getMinimumFlingVelocity() >> 16) + 35);
                long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                // The sign of the elapsed CPU time (-1, 0 or 1) plus 15 gives a length of 14, 15
                // or 16.
                About("", nextKey, (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 15);
                if (result < 15) {
                    return result;
                }
                DebugBlocker.checkCertificate = result;
            } catch (Exception e) {
                return 10;
            }
            // For a stored result, the status returned is 0 or 1 by counter parity.
            int next = blockDebugger + 81;
            valueOf = next % 128;
            return next % 2 == 0 ? 0 : 1;
        }

        int next = valueOf + 29;
        blockDebugger = next % 128;
        if (next % 2 == 0) {
            int flag = DebugDetector.About;
            int expected = DebugBlocker.checkCertificate;
            boolean same;
            try {
                int zero = 12 / 0;
                same = flag == expected;
            } catch (Throwable e) {
                throw e;
            }
            if (!same) {
                return 16;
            }
        } else if (DebugDetector.About != DebugBlocker.checkCertificate) {
            return 16;
        }
        // Flags matched: returns 0 when valueOf + 35 is odd.
        int last = valueOf + 35;
        blockDebugger = last % 128;
        if (last % 2 != 0) {
            return 0;
        }
        try {
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    private static native long a(int seed, Method method);

    // Decodes a string by substituting character pairs through the lookup table.
    private static String About(String s, byte key, int length) {
        // Pairs are read by index, so s must hold at least length characters.
        char[] chars = s != null ? s.toCharArray() : null;

        // Position and pair values live in static fields of isDebuggerConnected, so the whole
        // decode holds its lock object; a concurrent decode would otherwise overwrite them
        // mid-pair.
        synchronized (isDebuggerConnected.DebugBlocker) {
            char[] table = About;
            char size = values;
            char[] decoded = new char[length];
            // An odd length decodes its last character alone by subtracting key and leaves an even
            // count for pairs; e.g. length 7 handles index 6 here and pairs 0-1, 2-3, 4-5 below.
            // key is a signed byte, so a negative key adds.
            if (length % 2 != 0) {
                length--;
                decoded[length] = (char) (chars[length] - key);
            }
            if (length > 1) {
                isDebuggerConnected.checkCertificate = 0;
                while (true) {
                    int position = isDebuggerConnected.checkCertificate;
                    if (position >= length) {
                        break;
                    }
                    isDebuggerConnected.About = chars[position];
                    isDebuggerConnected.values = chars[isDebuggerConnected.checkCertificate + 1];
                    // A doubled character is not looked up; both copies just have key subtracted.
                    if (isDebuggerConnected.About == isDebuggerConnected.values) {
                        decoded[isDebuggerConnected.checkCertificate] = (char) (isDebuggerConnected.About - key);
                        decoded[isDebuggerConnected.checkCertificate + 1] = (char) (isDebuggerConnected.values - key);
                    } else {
                        // Otherwise each character becomes a row (c / size) and a column (c %
                        // size) in the table.
                        isDebuggerConnected.CertificateChecker = isDebuggerConnected.About / size;
                        isDebuggerConnected.blockDebugger = isDebuggerConnected.About % size;
                        isDebuggerConnected.valueOf = isDebuggerConnected.values / size;
                        isDebuggerConnected.DebugBlocker$OnAttackListener = isDebuggerConnected.values % size;
                        // Same column: both rows step back one, wrapping from 0 to size - 1; with
                        // size 5, 7 and 12 (rows 1 and 2, column 2) become table[2] and table[7].
                        if (isDebuggerConnected.blockDebugger == isDebuggerConnected.DebugBlocker$OnAttackListener) {
                            isDebuggerConnected.CertificateChecker = (isDebuggerConnected.CertificateChecker + size
                                    - 1) % size;
                            isDebuggerConnected.valueOf = (isDebuggerConnected.valueOf + size - 1) % size;
                            int first = isDebuggerConnected.CertificateChecker * size
                                    + isDebuggerConnected.blockDebugger;
                            int second = isDebuggerConnected.valueOf * size
                                    + isDebuggerConnected.DebugBlocker$OnAttackListener;
                            int index = isDebuggerConnected.checkCertificate;
                            decoded[index] = table[first];
                            decoded[index + 1] = table[second];
                        } else if (isDebuggerConnected.CertificateChecker == isDebuggerConnected.valueOf) {
                            isDebuggerConnected.blockDebugger = (isDebuggerConnected.blockDebugger + size - 1)
                                    % size;
                            isDebuggerConnected.DebugBlocker$OnAttackListener = (isDebuggerConnected.DebugBlocker$OnAttackListener
                                    + size - 1) % size;
                            int first = isDebuggerConnected.CertificateChecker * size
                                    + isDebuggerConnected.blockDebugger;
                            int second = isDebuggerConnected.valueOf * size
                                    + isDebuggerConnected.DebugBlocker$OnAttackListener;
                            int index = isDebuggerConnected.checkCertificate;
                            decoded[index] = table[first];
                            decoded[index + 1] = table[second];
                        } else {
                            int first = isDebuggerConnected.CertificateChecker * size
                                    + isDebuggerConnected.DebugBlocker$OnAttackListener;
                            int second = isDebuggerConnected.valueOf * size + isDebuggerConnected.blockDebugger;
                            int index = isDebuggerConnected.checkCertificate;
                            decoded[index] = table[first];
                            decoded[index + 1] = table[second];
                        }
                    }
                    // Advances by one pair; the loop ends once the position reaches the even
                    // length.
                    isDebuggerConnected.checkCertificate += 2;
                }
            }
            return new String(decoded);
        }
    }
}
