/*
 * Defines a fixed set of six digest-algorithm constants, each holding a byte value, a display name
 * and a MessageDigest algorithm name, and looks them up case-insensitively by name. The static
 * initializer first calls initConstants, then builds each constant from two strings produced by
 * decryptStringTable or decryptStringXor, which hand their result back through a one-element
 * Object array. The constructor registers every instance in a shared HashMap keyed by its
 * lowercased name, which fromString later reads. Two static ints, stateCounter and stateIndex, are
 * stepped modulo 128 by the static initializer, the accessors and fromString, and some of these
 * throw depending on whether a step lands on an odd or even number.
 */
package com.evberel.enums;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;

import com.decoder.state.TableDecoderState;
import com.decoder.state.XorDecoderState;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;

public final class DigestAlgorithms  implements Serializable {
	private static final long serialVersionUID = -8996158066170597329L;
	// state of the integrity checks spread over the members
	private static int stateCounter=1; 
/**
 * Written only as a step result taken modulo 128; toString reads it to decide whether to return
 * the name or throw.
 */
private static int stateIndex; 

	/**
	 * Filled only by the constructor, so it holds just the constants built in the static
	 * initializer; a second constant with the same lowercased name would replace the first entry.
	 */
	private static final HashMap<String, DigestAlgorithms> s_DigestAlgorithmsStringMapping = new HashMap<>();

    /**
     * The MD2 message digest
     */
    public static final DigestAlgorithms Md2;
    public static final DigestAlgorithms Md5;
    public static final DigestAlgorithms Sha1;
    public static final DigestAlgorithms Sha256;
    public static final DigestAlgorithms Sha384;
    public static final DigestAlgorithms Sha512;

    /**
     * map for digest algorithm it's string representation
     * @param value
     * @param stringRepresentation
     * @param digestAlgorithm
     */
    private DigestAlgorithms(final byte value, final String stringRepresentation, final String digestAlgorithm){
        // Lowercasing uses the display locale on API 24 (N) and up and the default locale below
        // it, the same choice fromString makes, so stored keys and later lookups are lowercased by
        // the same rules.
        Locale locale;
        @SuppressLint({"ObsoleteSdkInt", "NewApi"})
        boolean isAtLeastN = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N;
        if (isAtLeastN){
            locale = java.util.Locale.getDefault(java.util.Locale.Category.DISPLAY);
        }
        else {
            locale = java.util.Locale.getDefault();
        }
        s_DigestAlgorithmsStringMapping.put(stringRepresentation.toLowerCase(locale), this);
        _value = value;
        _stringRepresentation = stringRepresentation;
        _digestAlgorithm = digestAlgorithm;
    }
    static {
        // Must run first: the decoders read cipherTable, subtractKey, the mode flags and xorKey,
        // which have no initializers of their own and stay at their defaults (null, 0, false)
        // until this call.
        initConstants();
        // names and algorithms are decoded at runtime
        float md2Factor = TypedValue.complexToFloat(0);
        // The sign of a framework call result (1, 0 or -1) plus a constant gives the table offset;
        // each name and algorithm string below gets its offset or key the same way, from a
        // framework call combined with a constant.
        int md2NameOffset = (md2Factor > 0.0F ? 1 : md2Factor == 0.0F ? 0 : -1) + 127;
        Object[] args = new Object[1];
        decryptStringTable(null, "", null, md2NameOffset, args);
        // Each decoded string is taken back from args[0] and interned, so equal names share one
        // String instance.
        String md2Name = ((String) args[0]).intern();
        int md2AlgorithmKey = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 1879;
        args = new Object[1];
        decryptStringXor("", md2AlgorithmKey, args);
        // Byte values run from 0 for Md2 up to 5 for Sha512 in declaration order, and getValue
        // returns them unchanged.
        Md2 = new DigestAlgorithms((byte) 0, md2Name, ((String) args[0]).intern());

        int md5NameKey = 14591 - Color.green(0);
        args = new Object[1];
        decryptStringXor("", md5NameKey, args);
        String md5Name = ((String) args[0]).intern();
        int md5AlgorithmKey = 19421 - AndroidCharacter.getMirror('0');
        args = new Object[1];
        decryptStringXor("", md5AlgorithmKey, args);
        Md5 = new DigestAlgorithms((byte) 1, md5Name, ((String) args[0]).intern());

        int sha1NameOffset = Gravity.getAbsoluteGravity(0, 0) + 127;
        args = new Object[1];
        decryptStringTable(null, "", null, sha1NameOffset, args);
        String sha1Name = ((String) args[0]).intern();
        int sha1AlgorithmKey = TextUtils.getCapsMode("", 0, 0) + 6197;
        args = new Object[1];
        decryptStringXor("", sha1AlgorithmKey, args);
        Sha1 = new DigestAlgorithms((byte) 2, sha1Name, ((String) args[0]).intern());

        int sha256NameOffset = 127 - Drawable.resolveOpacity(0, 0);
        args = new Object[1];
        decryptStringTable(null, "", null, sha256NameOffset, args);
        String sha256Name = ((String) args[0]).intern();
        float sha256Factor = TypedValue.complexToFloat(0);
        int sha256AlgorithmKey = 34297 - (sha256Factor > 0.0F ? 1 : sha256Factor == 0.0F ? 0 : -1);
        args = new Object[1];
        decryptStringXor("", sha256AlgorithmKey, args);
        Sha256 = new DigestAlgorithms((byte) 3, sha256Name, ((String) args[0]).intern());

        int sha384NameOffset = 127 - TextUtils.getCapsMode("", 0, 0);
        args = new Object[1];
        decryptStringTable(null, "", null, sha384NameOffset, args);
        String sha384Name = ((String) args[0]).intern();
        int sha384AlgorithmKey = View.combineMeasuredStates(0, 0) + 20627;
        args = new Object[1];
        decryptStringXor("", sha384AlgorithmKey, args);
        Sha384 = new DigestAlgorithms((byte) 4, sha384Name, ((String) args[0]).intern());

        int sha512NameOffset = (ViewConfiguration.getTapTimeout() >> 16) + 127;
        args = new Object[1];
        decryptStringTable(null, "", null, sha512NameOffset, args);
        String sha512Name = ((String) args[0]).intern();
        int sha512AlgorithmKey = 63823 - View.MeasureSpec.getSize(0);
        args = new Object[1];
        decryptStringXor("", sha512AlgorithmKey, args);
        Sha512 = new DigestAlgorithms((byte) 5, sha512Name, ((String) args[0]).intern());

        // With stateCounter still at its initial 1, check is 24, so stateIndex becomes 24 and the
        // even result skips the throw; an odd check would abort class initialization with a
        // NullPointerException.
        int check = stateCounter + 23;
        stateIndex = check % 128;
        if (check % 2 != 0) {
            throw null;
        }
    }
	/**
	 * byte representation of this
	 */
	private final byte _value;
	
	public final byte getValue(){
		int counter = stateCounter;
		int step = counter + 19;
		stateIndex = step % 128;
		byte value = _value;
		int check = counter + 61;
		stateIndex = check % 128;
		// check is stateCounter plus 61; from the initial counter of 1 that is 62, even, so the
		// stored byte is returned by the last line.
		if (check % 2 != 0) {
			// integrity trap: fails with an ArithmeticException
			int trap = 23 / 0;
			return value;
		}
		return value;
	}
	
	 /**
	  * Keeps the name in its original case; toString returns it, while the map key is its
	  * lowercased form.
	  */
	 private final String _stringRepresentation;
	 @Override
	 public final String toString(){
		 // Returns the name only when stateIndex plus 111 is odd, that is when stateIndex is even;
		 // right after class initialization stateIndex is 24, giving 135, so the name is returned
		 // and stateCounter becomes 7. An even sum throws NullPointerException.
		 int check = stateIndex + 111;
		 stateCounter = check % 128;
		 if (check % 2 != 0) {
			 return _stringRepresentation;
		 }
		 throw null;
		}
   

	/**
	 * the underlying digest algorithm name
	 */
	private final String _digestAlgorithm;
	
	 /**
	  * A null value fails with NullPointerException at toLowerCase, and an unknown name throws
	  * IllegalArgumentException whose message is the given value.
	  */
	 public static DigestAlgorithms fromString(String value)
	 {
            Locale locale;
            @SuppressLint({"ObsoleteSdkInt", "NewApi"})
            final boolean isAtLeastN = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N;
            if (isAtLeastN){
                // On API 24 and up a step of stateCounter plus 25 is checked before any lookup;
                // from the initial counter 1 it is 26, even, so the lookup proceeds, while an odd
                // result throws NullPointerException.
                int check = stateCounter + 25;
                stateIndex = check % 128;
                if (check % 2 != 0) {
                    java.util.Locale.getDefault(java.util.Locale.Category.DISPLAY);
                    throw null;
                }
                locale = java.util.Locale.getDefault(java.util.Locale.Category.DISPLAY);
            }
            else {
                locale = java.util.Locale.getDefault();
            }
            if (!s_DigestAlgorithmsStringMapping.containsKey(value.toLowerCase(locale))){
            	throw new IllegalArgumentException((value + ""));
            }
            // After a successful containsKey both state ints are stepped again; on API 24 and up
            // the chain adds 43 and then 103, each time modulo 128.
            int step = stateIndex + 65;
            int nextState = step % 128;
            stateCounter = nextState;
            if (isAtLeastN){
                nextState += 43;
                stateIndex = nextState % 128;
                locale = java.util.Locale.getDefault(java.util.Locale.Category.DISPLAY);
                int after = stateIndex + 103;
                stateCounter = after % 128;
            }
            else {
                locale = java.util.Locale.getDefault();
            }
            // Lowercases again with the locale just read and returns the constant that containsKey
            // found.
            return s_DigestAlgorithmsStringMapping.get(value.toLowerCase(locale));
	 }
	

	/**
	 * returns a digester instance for the underlying algorithm
	 */
	public final MessageDigest getDigester() throws NoSuchAlgorithmException
	{
		int step = stateCounter + 95;
		stateIndex = step % 128;
		// getInstance gives a fresh digest object per call, so each caller gets its own instance;
		// NoSuchAlgorithmException from the platform passes on unchanged.
		MessageDigest digester = MessageDigest.getInstance(_digestAlgorithm);
		int after = stateCounter + 107;
		stateIndex = after % 128;
		return digester;
	}

/**
 * Subtracted from every looked-up table entry by decryptStringTable.
 */
private static int subtractKey;
    /**
     * Checked first in decryptStringTable: when true, the byte form of bytesCipher is decoded and
     * the other two inputs are ignored.
     */
    private static boolean useBytesMode;
    /**
     * Indexed by a source value shifted by keyOffset; an index outside it throws
     * ArrayIndexOutOfBoundsException.
     */
    private static char[] cipherTable;
    /**
     * Selects the charsCipher branch, consulted only when useBytesMode is false.
     */
    private static boolean useCharsMode;

    // contains constants to be xor'ed to the strings
    private static long xorKey;

    /**
     * Sets every decoder constant in one place, before the static initializer decodes anything.
     */
    static void initConstants() {
        useBytesMode = true;
        cipherTable = new char[]{};
        subtractKey = 270;
        useCharsMode = true;
        xorKey = 2770167383388306359L;
    }

    /**
     * Walks the chosen source backwards: output position i takes the source element at length-1-i,
     * shifts it by keyOffset (added in byte mode, subtracted in the other two), looks that up in
     * cipherTable and subtracts subtractKey, narrowing to char. A three-element source [a, b, c]
     * yields chars derived from c, b, a in that order.
     */
    private static void decryptStringTable(int[] cipher, String bytesCipher,
                                           String charsCipher, int keyOffset, Object[] argsArray) {
        char[] charsCipherChars = charsCipher != null ? charsCipher.toCharArray()
          : null;
        byte[] bytesCipherBytes;
        try {
            // A checked UnsupportedEncodingException is passed through rethrow, so this method
            // needs no throws clause.
            bytesCipherBytes = bytesCipher != null ? bytesCipher.getBytes("") : null;
        } catch (UnsupportedEncodingException ex) {
            throw rethrow(ex);
        }
        String toReturn;
        // The loop index and length live in static fields of TableDecoderState, so the lock keeps
        // concurrent decodes from overwriting each other's counters.
        synchronized (TableDecoderState.lock) {
            char[] table = cipherTable;
            int subtract = subtractKey;
            if (useBytesMode) {
                TableDecoderState.length = bytesCipherBytes.length;
                char[] chars = new char[TableDecoderState.length];
                for (TableDecoderState.index = 0; TableDecoderState.index < TableDecoderState.length; TableDecoderState.index++) {
                    // Java bytes are signed, so a byte of 0x80 or above is negative before
                    // keyOffset is added.
                    chars[TableDecoderState.index] = (char) (table[bytesCipherBytes[TableDecoderState.length - 1 - TableDecoderState.index]
                      + keyOffset] - subtract);
                }
                toReturn = new String(chars);
            } else if (useCharsMode) {
                TableDecoderState.length = charsCipherChars.length;
                char[] chars = new char[TableDecoderState.length];
                for (TableDecoderState.index = 0; TableDecoderState.index < TableDecoderState.length; TableDecoderState.index++) {
                    chars[TableDecoderState.index] = (char) (table[charsCipherChars[TableDecoderState.length - 1 - TableDecoderState.index]
                      - keyOffset] - subtract);
                }
                toReturn = new String(chars);
            } else {
                TableDecoderState.length = cipher.length;
                char[] chars = new char[TableDecoderState.length];
                for (TableDecoderState.index = 0; TableDecoderState.index < TableDecoderState.length; TableDecoderState.index++) {
                    chars[TableDecoderState.index] = (char) (table[cipher[TableDecoderState.length - 1 - TableDecoderState.index]
                      - keyOffset] - subtract);
                }
                toReturn = new String(chars);
            }
        }
        argsArray[0] = toReturn;
    }

    /**
     * Each char is XORed with xorKeyStep times its index and with xorKey, then narrowed to 16
     * bits; at index 0 the step term is 0, so only xorKey changes the first char. Overflow of key
     * times index wraps, but the cast keeps only the low 16 bits. The result goes into
     * argsArray[0].
     */
    private static void decryptStringXor(String xorStrCipher, int xorKeyStep, Object[] argsArray) {
        char[] xorStrCipherChars = xorStrCipher != null ? xorStrCipher
          .toCharArray() : null;
        String toReturn;
        // XorDecoderState holds the key and index as shared static fields, so the whole loop runs
        // under its lock.
        synchronized (XorDecoderState.lock) {
            XorDecoderState.key = xorKeyStep;
            char[] chars = new char[xorStrCipherChars.length];
            for (XorDecoderState.index = 0; XorDecoderState.index < xorStrCipherChars.length; XorDecoderState.index++) {
                chars[XorDecoderState.index] = (char) (((int) xorStrCipherChars[XorDecoderState.index])
                  ^ (XorDecoderState.key * XorDecoderState.index) ^ xorKey);
            }
            toReturn = new String(chars);
        }
        argsArray[0] = toReturn;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the original checked exception
        // is thrown as is; the RuntimeException return type lets callers write throw rethrow(ex)
        // so the branch reads as ending in a throw.
        throw (T) thrown;
    }
}
