package com.jalvetro.dexguard.runtime;

public final class DebugBlocker$OnAttackListener {
    public static int CertificateChecker;
    public static final Object checkCertificate = new Object();
    public static int About;

    // Moves up to four characters whose mask bit matches to the front; the rest fill the array from index 4 on.
    public static char[] valueOf(long mask, char[] chars, int bit) {
        int length = chars.length;
        char[] result = new char[length];
        int front = 0;
        int back = 4;
        for (int index = 0; index < chars.length; index++) {
            if (((mask >>> index) & 1) != bit || front >= 4) {
                if (back < length) {
                    result[back] = chars[index];
                    back++;
                } else {
                    result[front] = chars[index];
                    front++;
                }
            } else {
                result[front] = chars[index];
                front++;
            }
        }
        return result;
    }
}
