/*
 * Builds the public string constants once, in the static initializer. initTables fills the lookup
 * tables and flags first, because both decoders read them. Each constant then comes from
 * decodeArray or decodeTable, which write their output into a one-element Object array that the
 * initializer casts and interns. decodeArray transforms a slice of charTable described by four
 * ints, while decodeTable maps input codes through substitutionTable using a per-call offset and
 * the shared charOffset. Each decoder holds its own state class's lock while it uses that class's
 * static index fields.
 */
package com.evberel.pdf;

import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.decoder.state.ArrayDecoderState;
import com.decoder.state.TableDecoderState;

public class PdfConstants {
    /**
     * Lookup table for decodeTable: each input code, adjusted by the per-call offset, selects an
     * entry here before charOffset is subtracted.
     */
    private static char[] substitutionTable;
    /**
     * Selects the char path in decodeTable, but only while useByteInput is false, since the byte
     * path is tested first.
     */
    private static boolean useCharInput;
    /**
     * Source characters for decodeArray, which copies a slice of indices[1] chars starting at
     * indices[0].
     */
    private static char[] charTable;
    /**
     * Read once at the end of the static initializer to compute stateIndex; it starts at 1.
     */
    private static int sequenceCounter = 1;
    private static boolean useByteInput;
    /**
     * Subtracted from every entry that decodeTable reads from substitutionTable.
     */
    private static int charOffset;
    public static final String PdfNameSubtype;
    public static final String PdfNameP;
    public static final String PdfNameF;
    public static final String PdfNameRect;
    public static final String PdfNameT;
    public static final String AcroForm;
    public static final String EmbeddedFiles;
    public static final String EncSigOld;
    public static final String EncSigName;
    public static final String EncCertName;
    public static final String CustomFieldsName;
    public static final String EncContainerName;
    public static final String EvberelSignature;
    public static final String Version;
    public static final String PdfNameByteRange;
    public static final String PdfNameContents;
    public static final String PdfNameTime;
    public static final String PdfNameContactInfo;
    public static final String PdfNameLocation;
    public static final String PdfNameReason;
    public static final String PdfNameFilterSha1;
    public static final String PdfNameFilterDetached;
    public static final String PdfNameSubFilter;
    public static final String PdfNameAdobePpkLite;
    public static final String PdfNameFilter;
    public static final String PdfNameSig;
    public static final String PdfNameFt;
    public static final String PdfNameType;
    public static final String PdfNameAnnot;
    public static final String PdfNameV;
    public static String pdfnet;
    /**
     * These are assigned in the static initializer rather than at declaration, and because they
     * are not final, any code can reassign them.
     */
    public static int CertifyLevelNotCertified;
    public static int CertifyLevelNoChangesAllowed;
    public static int CertifyLevelFormFilling;
    public static int CertifyLevelFormFillingAndAnnotations;
    private static int stateIndex;

    static {
        // Must run before any decode call, because both decoders read the tables and flags it
        // sets.
        initTables();

        int[] subtypeIndices = {};
        Object[] subtypeResult = new Object[1];
        // The decoder writes its string into subtypeResult[0] instead of returning it; false skips
        // the reversal step.
        decodeArray(subtypeIndices, "", false, subtypeResult);
        // Interning yields the canonical String instance, so identity comparison with other
        // interned equal strings holds.
        PdfNameSubtype = ((String) subtypeResult[0]).intern();

        long elapsedRealtime = SystemClock.elapsedRealtime();
        // The offset is 128 minus the sign of elapsedRealtime, which the nested ternary turns into
        // -1, 0 or 1, so a positive uptime gives 127.
        int pOffset = 128 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1);
        Object[] pResult = new Object[1];
        decodeTable("", null, null, pOffset, pResult);
        PdfNameP = ((String) pResult[0]).intern();

        // resolveOpacity returns its first argument when both arguments are equal, so this gives 0
        // and an offset of 127.
        int fOffset = 127 - Drawable.resolveOpacity(0, 0);
        Object[] fResult = new Object[1];
        decodeTable("", null, null, fOffset, fResult);
        PdfNameF = ((String) fResult[0]).intern();

        int[] rectIndices = {};
        Object[] rectResult = new Object[1];
        decodeArray(rectIndices, "", false, rectResult);
        PdfNameRect = ((String) rectResult[0]).intern();

        int[] tIndices = {};
        Object[] tResult = new Object[1];
        decodeArray(tIndices, "", false, tResult);
        PdfNameT = ((String) tResult[0]).intern();

        float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
        // Adds the sign of the fraction to 127; a zero result leaves the offset at 127.
        int acroFormOffset = (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1) + 127;
        Object[] acroFormResult = new Object[1];
        decodeTable("", null, null, acroFormOffset, acroFormResult);
        AcroForm = ((String) acroFormResult[0]).intern();

        int[] embeddedFilesIndices = {};
        Object[] embeddedFilesResult = new Object[1];
        decodeArray(embeddedFilesIndices, "", false, embeddedFilesResult);
        EmbeddedFiles = ((String) embeddedFilesResult[0]).intern();

        int[] encSigOldIndices = {};
        Object[] encSigOldResult = new Object[1];
        decodeArray(encSigOldIndices, "", false, encSigOldResult);
        EncSigOld = ((String) encSigOldResult[0]).intern();

        // Shifting right by 24 keeps only the top byte, so any cache size under 2^24 contributes 0
        // and the offset stays 127.
        int encSigNameOffset = 127 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24);
        Object[] encSigNameResult = new Object[1];
        decodeTable("", null, null, encSigNameOffset, encSigNameResult);
        EncSigName = ((String) encSigNameResult[0]).intern();

        int[] encCertNameIndices = {};
        Object[] encCertNameResult = new Object[1];
        decodeArray(encCertNameIndices, "", false, encCertNameResult);
        EncCertName = ((String) encCertNameResult[0]).intern();

        long elapsedCpuTime = Process.getElapsedCpuTime();
        // The offset is 126 plus the sign of the process CPU time, so a positive value gives 127
        // and zero gives 126.
        int customFieldsOffset = (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 126;
        Object[] customFieldsResult = new Object[1];
        decodeTable("", null, null, customFieldsOffset, customFieldsResult);
        CustomFieldsName = ((String) customFieldsResult[0]).intern();

        // combineMeasuredStates ORs its arguments, so two zeros give 0 and an offset of 127.
        int encContainerOffset = 127 - View.combineMeasuredStates(0, 0);
        Object[] encContainerResult = new Object[1];
        decodeTable("", null, null, encContainerOffset, encContainerResult);
        EncContainerName = ((String) encContainerResult[0]).intern();

        // The shift drops the low 16 bits, so a key repeat delay below 65536 leaves the offset at
        // 127.
        int evberelSignatureOffset = 127 - (ViewConfiguration.getKeyRepeatDelay() >> 16);
        Object[] evberelSignatureResult = new Object[1];
        decodeTable("", null, null, evberelSignatureOffset, evberelSignatureResult);
        EvberelSignature = ((String) evberelSignatureResult[0]).intern();

        double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
        // Converting 0 gives 0.0, so the sign term is 0 and the offset is 127.
        int versionOffset = 127 - (convertQuartSecToDecDegrees > 0.0 ? 1 : convertQuartSecToDecDegrees == 0.0 ? 0 : -1);
        Object[] versionResult = new Object[1];
        decodeTable("", null, null, versionOffset, versionResult);
        Version = ((String) versionResult[0]).intern();

        int[] byteRangeIndices = {};
        Object[] byteRangeResult = new Object[1];
        // true makes decodeArray reverse the characters after rotating and before subtracting the
        // shift.
        decodeArray(byteRangeIndices, "", true, byteRangeResult);
        PdfNameByteRange = ((String) byteRangeResult[0]).intern();

        int[] contentsIndices = {};
        Object[] contentsResult = new Object[1];
        decodeArray(contentsIndices, "", true, contentsResult);
        PdfNameContents = ((String) contentsResult[0]).intern();

        int[] timeIndices = {};
        Object[] timeResult = new Object[1];
        decodeArray(timeIndices, "", true, timeResult);
        PdfNameTime = ((String) timeResult[0]).intern();

        int[] contactInfoIndices = {};
        Object[] contactInfoResult = new Object[1];
        decodeArray(contactInfoIndices, "", true, contactInfoResult);
        PdfNameContactInfo = ((String) contactInfoResult[0]).intern();

        float length = PointF.length(0.0F, 0.0F);
        // The length of a zero vector is 0, so the sign term is 0 and the offset is 127.
        int locationOffset = (length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 127;
        Object[] locationResult = new Object[1];
        decodeTable("", null, null, locationOffset, locationResult);
        PdfNameLocation = ((String) locationResult[0]).intern();

        int[] reasonIndices = {};
        Object[] reasonResult = new Object[1];
        decodeArray(reasonIndices, "", true, reasonResult);
        PdfNameReason = ((String) reasonResult[0]).intern();

        int[] filterSha1Indices = {};
        Object[] filterSha1Result = new Object[1];
        decodeArray(filterSha1Indices, "", true, filterSha1Result);
        PdfNameFilterSha1 = ((String) filterSha1Result[0]).intern();

        long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
        // The sign of the packed position, -1, 0 or 1, is subtracted from 127.
        int filterDetachedOffset = 127 - (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1);
        Object[] filterDetachedResult = new Object[1];
        decodeTable("", null, null, filterDetachedOffset, filterDetachedResult);
        PdfNameFilterDetached = ((String) filterDetachedResult[0]).intern();

        int[] subFilterIndices = {};
        Object[] subFilterResult = new Object[1];
        decodeArray(subFilterIndices, "", false, subFilterResult);
        PdfNameSubFilter = ((String) subFilterResult[0]).intern();

        // The fling velocity shifted right by 16 is 0 for any value below 65536, which gives 127.
        int adobePpkLiteOffset = 127 - (ViewConfiguration.getMinimumFlingVelocity() >> 16);
        Object[] adobePpkLiteResult = new Object[1];
        decodeTable("", null, null, adobePpkLiteOffset, adobePpkLiteResult);
        PdfNameAdobePpkLite = ((String) adobePpkLiteResult[0]).intern();

        // Adds the fade duration's bits above bit 16 to 127.
        int filterOffset = (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 127;
        Object[] filterResult = new Object[1];
        decodeTable("", null, null, filterOffset, filterResult);
        PdfNameFilter = ((String) filterResult[0]).intern();

        int sigOffset = KeyEvent.keyCodeFromString("") + 127;
        Object[] sigResult = new Object[1];
        decodeTable("", null, null, sigOffset, sigResult);
        PdfNameSig = ((String) sigResult[0]).intern();

        int[] ftIndices = {};
        Object[] ftResult = new Object[1];
        decodeArray(ftIndices, "", true, ftResult);
        PdfNameFt = ((String) ftResult[0]).intern();

        int[] typeIndices = {};
        Object[] typeResult = new Object[1];
        // A null mask leaves maskBytes null, so the chained unmask step is skipped for this
        // constant.
        decodeArray(typeIndices, null, true, typeResult);
        PdfNameType = ((String) typeResult[0]).intern();

        // Addition binds tighter than the shift. Thread priorities run from -20 to 19, so adding
        // 20 gives 0 to 39 and shifting by 6 gives 0, making the offset 127.
        int annotOffset = 127 - (Process.getThreadPriority(0) + 20 >> 6);
        Object[] annotResult = new Object[1];
        decodeTable("", null, null, annotOffset, annotResult);
        PdfNameAnnot = ((String) annotResult[0]).intern();

        int[] vIndices = {};
        Object[] vResult = new Object[1];
        decodeArray(vIndices, "", false, vResult);
        PdfNameV = ((String) vResult[0]).intern();

        int[] pdfnetIndices = {};
        Object[] pdfnetResult = new Object[1];
        decodeArray(pdfnetIndices, "", false, pdfnetResult);
        pdfnet = ((String) pdfnetResult[0]).intern();

        CertifyLevelNotCertified = 0;
        CertifyLevelNoChangesAllowed = 1;
        CertifyLevelFormFilling = 2;
        CertifyLevelFormFillingAndAnnotations = 3;
        // With sequenceCounter at its initial 1 the sum is 48, so stateIndex becomes 48, and
        // because the sum is even the ternary yields 77 and the throw is skipped.
        int sequenceValue = sequenceCounter + 47;
        PdfConstants.stateIndex = sequenceValue % 128;
        if ((sequenceValue % 2 != 0 ? 29 : 77) == 29) {
            throw null;
        }
    }

    /*
     * Decodes an obfuscated string from a slice of the character table
     * (offset, length, shift, rotation) and stores it in result[0].
     */
    private static void decodeArray(int[] indices, String mask, boolean reverse, Object[] result) {
        // Any failure inside, including a checked exception, goes to sneakyThrow, so the method
        // needs no throws clause.
        try {
            byte[] maskBytes = null;
            if (mask != null) {
                maskBytes = mask.getBytes("");
            }
            String decoded;
            synchronized (ArrayDecoderState.LOCK) {
                // The four ints are read in this fixed order, so every indices array needs at
                // least four elements.
                int offset = indices[0];
                int length = indices[1];
                int shift = indices[2];
                int rotation = indices[3];
                char[] table = PdfConstants.charTable;
                char[] chars = new char[length];
                // Copying the slice first keeps charTable untouched by the in-place steps below.
                System.arraycopy(table, offset, chars, 0, length);
                if (maskBytes != null) {
                    char[] unmasked = new char[length];
                    ArrayDecoderState.index = 0;
                    char previous = 0;
                    // Each output char is twice the input char, plus one where the mask byte is 1,
                    // minus the previous output. For example, inputs 5 and 7 with mask bytes 1 and
                    // 0 give 11, then 14 - 11 = 3, so each char depends on all the chars before
                    // it.
                    while (ArrayDecoderState.index < length) {
                        int i = ArrayDecoderState.index;
                        if (maskBytes[i] == 1) {
                            unmasked[i] = (char) ((chars[i] << 1) + 1 - previous);
                        } else {
                            unmasked[i] = (char) ((chars[i] << 1) - previous);
                        }
                        previous = unmasked[i];
                        ArrayDecoderState.index = i + 1;
                    }

                    chars = unmasked;
                }

                // Rotates left by rotation places through a scratch copy: with length 5 and
                // rotation 2, abcde becomes cdeab because the first two chars move to the end.
                if (rotation > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(chars, 0, copy, 0, length);
                    System.arraycopy(copy, 0, chars, length - rotation, rotation);
                    System.arraycopy(copy, rotation, chars, 0, length - rotation);
                }

                // Reversal writes into a separate array so that no unread char is overwritten.
                if (reverse) {
                    char[] reversed = new char[length];
                    ArrayDecoderState.index = 0;
                    while (ArrayDecoderState.index < length) {
                        int i = ArrayDecoderState.index;
                        reversed[i] = chars[length - i - 1];
                        ArrayDecoderState.index = i + 1;
                    }

                    chars = reversed;
                }

                // Runs last, after unmasking, rotation and reversal, and subtracts indices[2] from
                // every char.
                if (shift > 0) {
                    for (ArrayDecoderState.index = 0; ArrayDecoderState.index < length; ++ArrayDecoderState.index) {
                        chars[ArrayDecoderState.index] -= indices[2];
                    }
                }

                decoded = new String(chars);
            }
            result[0] = decoded;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /*
     * Decodes an obfuscated string by looking up each input code (bytes, chars
     * or ints, read back to front) in the substitution table.
     */
    private static void decodeTable(String byteSource, String charSource, int[] codes, int offset, Object[] result) {
        try {
            char[] sourceChars = null;
            if (charSource != null) {
                sourceChars = charSource.toCharArray();
            }
            byte[] sourceBytes = null;
            if (byteSource != null) {
                sourceBytes = byteSource.getBytes("");
            }
            String decoded;
            // All three paths read the source back to front, so output position i comes from input
            // position length - 1 - i. The paths differ in input type and in whether the offset is
            // added or subtracted.
            synchronized (TableDecoderState.LOCK) {
                char[] table = PdfConstants.substitutionTable;
                int base = PdfConstants.charOffset;
                // useByteInput is tested first, so while it is true the char and int paths are
                // never taken, whatever useCharInput holds.
                if (PdfConstants.useByteInput) {
                    // The array size expression also stores the length in
                    // TableDecoderState.length, which the loop bound then reads.
                    char[] chars = new char[TableDecoderState.length = sourceBytes.length];
                    TableDecoderState.index = 0;
                    while (TableDecoderState.index < TableDecoderState.length) {
                        int i = TableDecoderState.index;
                        // Java bytes are signed, so the offset is added to a value from -128 to
                        // 127 before indexing. For example, bytes {3, 4} with offset 1 give
                        // table[5] - base, then table[4] - base.
                        chars[i] = (char) (table[sourceBytes[TableDecoderState.length - 1 - i] + offset] - base);
                        TableDecoderState.index = i + 1;
                    }

                    decoded = new String(chars);
                } else if (PdfConstants.useCharInput) {
                    char[] chars = new char[TableDecoderState.length = sourceChars.length];
                    TableDecoderState.index = 0;
                    while (TableDecoderState.index < TableDecoderState.length) {
                        int i = TableDecoderState.index;
                        // Here the offset is subtracted from the char code before the lookup, the
                        // opposite of the byte path.
                        chars[i] = (char) (table[sourceChars[TableDecoderState.length - 1 - i] - offset] - base);
                        TableDecoderState.index = i + 1;
                    }

                    decoded = new String(chars);
                } else {
                    char[] chars = new char[TableDecoderState.length = codes.length];
                    TableDecoderState.index = 0;
                    while (TableDecoderState.index < TableDecoderState.length) {
                        int i = TableDecoderState.index;
                        chars[i] = (char) (table[codes[TableDecoderState.length - 1 - i] - offset] - base);
                        TableDecoderState.index = i + 1;
                    }

                    decoded = new String(chars);
                }
            }
            result[0] = decoded;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sets both input flags to true, so decodeTable's byte path takes precedence; charOffset
     * becomes the base subtracted from every substitution entry.
     */
    static void initTables() {
        PdfConstants.charTable = new char[]{};
        PdfConstants.useByteInput = true;
        PdfConstants.substitutionTable = new char[]{};
        PdfConstants.charOffset = 288;
        PdfConstants.useCharInput = true;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
