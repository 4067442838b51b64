/*
 * Renders a byte array as text, decoding runs of bytes that form valid UTF-8 characters and
 * writing every other byte through formatByte. partiallyConvertToUtf8 walks the input with a
 * cursor, uses isMultiByteStart and sequenceLength (built on bitAt) to size each candidate
 * sequence, and falls back byte by byte when the decoder rejects it. Every method reads and
 * rewrites the shared static counters branchCounter and branchState, so the order of calls across
 * the class decides which parity-dependent branch each method takes. The charset name and format
 * strings come from decodeString, which works under FeistelCipher.lock because it drives
 * FeistelCipher's static fields.
 */
package com.jalvetro.dexguard.runtime.detection;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewConfiguration;

import com.jalvetro.dexguard.runtime.FeistelCipher;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

public class Utf8EncodingUtils {

    // Counters that drive the control flow checks.
    private static int branchCounter;

    /**
     * Starts at 1 and is rewritten modulo 128 by nearly every method, so it always stays within
     * 0..127.
     */
    private static int branchState = 1;

    /**
     * Cloned on every decodeString call, so the key rounds applied to the copy never change this
     * array.
     */
    private static int[] key = {};

    /**
     * Converts the given bytes to a string, decoding the valid UTF-8 sequences and formatting
     * the remaining bytes one by one.
     */
    public static String partiallyConvertToUtf8(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();

        int cursor = 0;
        while (cursor < bytes.length) {
            byte currentByte = bytes[cursor];

            // Bytes for which isMultiByteStart is false are emitted one at a time through
            // formatByte and never reach the decoder.
            if (!isMultiByteStart(currentByte)) {
                // Not the start of a character.
                stringBuilder.append(formatByte(currentByte));
                cursor++;
                branchState = (branchCounter + 83) % 128;
            } else {
                branchState = (branchCounter + 59) % 128;
                // The first byte of a UTF-8 character.
                // Try to decode the character.
                int numBytes = Math.min(sequenceLength(currentByte) + 1, bytes.length - cursor);
                // The length is capped at the bytes left after the cursor, so arraycopy stays in
                // bounds near the end of the input. Example: lead byte 0xC3 (bits 11000011) makes
                // sequenceLength return 1 on either parity branch, giving two bytes, or one if
                // 0xC3 is the last byte.
                byte[] potentiallyMultiByteChar = new byte[numBytes];
                System.arraycopy(bytes, cursor, potentiallyMultiByteChar, 0, numBytes);
                try {
                    long threadTime = SystemClock.currentThreadTimeMillis();
                    // A decoder from newDecoder reports malformed input instead of replacing it,
                    // so an invalid sequence throws CharacterCodingException and reaches the
                    // fallback below.
                    stringBuilder.append(
                            Charset.forName(decodeString(new int[]{}, 6 - (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1))).newDecoder().decode(ByteBuffer.wrap(potentiallyMultiByteChar))
                    );
                    cursor += numBytes;
                } catch (CharacterCodingException e) {
                    // We did not encounter a valid multi-byte character.
                    stringBuilder.append(formatByte(potentiallyMultiByteChar[0]));
                    int consumedBytes = 1;
                    // Try with all following bytes.
                    int i = 1;
                    // Continuation bytes after a rejected lead byte are formatted one by one; the
                    // loop stops early at the next lead byte so that the outer loop retries it as
                    // a fresh sequence.
                    while (i < numBytes) {
                        byte nextByte = potentiallyMultiByteChar[i];
                        if (isMultiByteStart(nextByte))
                            break;

                        int step = branchCounter + 121;
                        branchState = step % 128;
                        if (step % 2 != 0) {
                            stringBuilder.append(formatByte(nextByte));
                            consumedBytes++;
                            i++;
                            continue;
                        }
                        stringBuilder.append(formatByte(nextByte));
                        consumedBytes += 10;
                        i += 47;
                    }
                    // Only the bytes actually formatted are skipped, so a lead byte that ended the
                    // inner loop is read again by the outer loop.
                    cursor += consumedBytes;
                }
            }
        }

        String result = stringBuilder.toString();
        int step = branchState + 121;
        branchCounter = step % 128;
        if (step % 2 == 0) {
            return result;
        }
        throw null;
    }

    /**
     * Reads the leading bits of a UTF-8 byte and returns how many bytes follow it, or -1 when no
     * pattern matches; which bit each check tests depends on the parity of the counter step.
     */
    private static int sequenceLength(byte b) {
        if (bitAt(b, 7) == 0) {
            int step = branchCounter + 101;
            branchState = step % 128;
            return step % 2 == 0 ? 1 : 0;
        }
        if (bitAt(b, 7) == 1
                && bitAt(b, 6) == 1) {
            int step = branchCounter + 109;
            branchState = step % 128;
            if (step % 2 == 0
                    ? bitAt(b, 3) == 0
                    : bitAt(b, 5) == 0) {
                return 1;
            }
        }
        if (bitAt(b, 7) == 1
                && bitAt(b, 6) == 1) {
            int step = branchCounter + 119;
            branchState = step % 128;
            if ((step % 2 == 0
                    ? bitAt(b, 2) == 1
                    : bitAt(b, 5) == 1)
                    && bitAt(b, 4) == 0) {
                return 2;
            }
        }
        if (bitAt(b, 7) == 1
                && bitAt(b, 6) == 1
                && bitAt(b, 5) == 1) {
            int step = branchCounter + 123;
            branchState = step % 128;
            if (bitAt(b, 4) == 1
                    && bitAt(b, 3) == 0) {
                return 3;
            }
        }
        // Reached by bytes that start with 10 (continuation bytes) and by any lead byte that fails
        // every check on the current branch.
        return -1;
    }

    /**
     * Returns false when sequenceLength yields -1; otherwise the result comes from the parity of
     * the counter step.
     */
    private static boolean isMultiByteStart(byte b) {
        if (sequenceLength(b) != -1) {
            int step = branchCounter + 83;
            branchState = step % 128;
            return step % 2 != 0;
        }
        int step = branchCounter + 35;
        branchState = step % 128;
        if (step % 2 != 0) {
            return false;
        }
        throw null;
    }

    /**
     * Shifting the sign-extended byte right by an index from 0 to 7 and masking with 1 yields that
     * bit of the original byte.
     */
    private static int bitAt(byte b, int index) {
        int counter = branchCounter;
        branchState = (counter + 71) % 128;
        branchState = (counter + 5) % 128;
        return (b >> index) & 1;
    }

    /**
     * Returns a textual representation of the given byte value.
     */
    private static String formatByte(byte value) {
        // Builds the text for one byte from a decoded prefix followed by the byte formatted with a
        // decoded format pattern.
        String formatted = decodeString(new int[]{-1269062455, -225493436}, 2 - View.getDefaultSize(0, 0))
                + String.format(decodeString(new int[]{-693943112, -1488308501}, (ViewConfiguration.getScrollDefaultDelay() >> 16) + 4), Byte.valueOf(value));
        int step = branchState + 121;
        branchCounter = step % 128;
        if (step % 2 == 0) {
            return formatted;
        }
        throw null;
    }

    /**
     * Decodes the given array into a string and returns its first size characters.
     *
     * @param array the array of integers
     * @param size  the size of the decoded string
     * @return the first size characters of the decoded string
     */
    private static String decodeString(int[] array, int size) {
        // The lock guards FeistelCipher.index, left and right, which every call resets and
        // rewrites, so two threads decoding at once would corrupt each other's output.
        synchronized (FeistelCipher.lock) {
            char[] cache = new char[4];
            // Each pair of input ints becomes four chars, so the buffer holds two chars per int.
            char[] target = new char[array.length * 2];
            int[] local = key.clone();
            FeistelCipher.index = 0;

            while (true) {
                int i = FeistelCipher.index;
                if (i >= array.length) {
                    return new String(target, 0, size);
                }
                // Each int is split into its high and low 16 bits, which are then packed back into
                // the 32-bit left and right halves.
                cache[0] = (char) (array[i] >> 16);
                cache[1] = (char) array[i];
                cache[2] = (char) (array[i + 1] >> 16);
                cache[3] = (char) array[i + 1];

                FeistelCipher.left = (cache[0] << 16) + cache[1];
                FeistelCipher.right = (cache[2] << 16) + cache[3];
                FeistelCipher.transformKey(local);

                // Start decoding
                for (int j = 0; j < 16; j++) {
                    // Sixteen rounds, each XORing the left half with the next key word, mixing it
                    // into the right half through round and then swapping the halves.
                    FeistelCipher.left ^= local[j];
                    FeistelCipher.right = FeistelCipher.round(FeistelCipher.left) ^ FeistelCipher.right;
                    int temp = FeistelCipher.left;
                    FeistelCipher.left = FeistelCipher.right;
                    FeistelCipher.right = temp;
                }

                // The last swap is undone and key words 16 and 17 are XORed in, so the local copy
                // must hold at least 18 entries.
                int temp2 = FeistelCipher.left;
                FeistelCipher.left = FeistelCipher.right;
                FeistelCipher.right = temp2;
                FeistelCipher.right ^= local[16];
                FeistelCipher.left ^= local[17];

                // Decoding is complete. Now copy the computed halves into the character array.
                cache[0] = (char) (FeistelCipher.left >>> 16);
                cache[1] = (char) FeistelCipher.left;
                cache[2] = (char) (FeistelCipher.right >>> 16);
                cache[3] = (char) FeistelCipher.right;
                FeistelCipher.transformKey(local);
                int position = FeistelCipher.index;
                target[position * 2] = cache[0];
                target[position * 2 + 1] = cache[1];
                target[position * 2 + 2] = cache[2];
                target[position * 2 + 3] = cache[3];
                // The index moves by two, one pair of ints, and the loop ends when it reaches
                // array.length, so the array length must be even.
                FeistelCipher.index = position + 2;
            }
        }
    }
}
