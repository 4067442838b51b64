/*
 * Encrypts Serializable objects onto an object stream and reads them back from a file. Decryption
 * uses the key from Helper.getSecretKey() and an initialization vector built from chosen bytes of
 * the password. writeObject serializes the object into memory and pushes the whole byte array
 * through a CipherOutputStream wrapped around the caller's ObjectOutputStream. The public
 * readObject first tries that stream format, then falls back to a file holding one SealedObject;
 * it reports failures through the log and returns null, unless told to rethrow an
 * OutOfMemoryError. Each cipher setup gets its algorithm name and transformation at run time from
 * decodeString, whose shared static state is guarded by DecoderState.lock.
 */
package com.evberel.crypto;

import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.strings.decoding.DecoderState;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Provides reading and writing of object to file encrypted
 */
public class EncryptedSerialization {

    /**
     * Encrypts the Object and writes it to the given output stream;
     * the password yields the initialization vector
     *
     * @param obj : the object, which should be stored
     * @param oos : the object output stream we write to
     * @param password : the password the initialization vector is derived from
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws InvalidParameterSpecException
     * @throws InvalidAlgorithmParameterException
     */
    static public void writeObject(Serializable obj, ObjectOutputStream oos, String password)
            throws IOException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, InvalidParameterSpecException,
            InvalidAlgorithmParameterException {

        // The read paths call the same Helper.getSecretKey(), so data written here decrypts only
        // if that call returns an equal key there.
        SecretKey key1 = Helper.getSecretKey();

        // getIv indexes straight into the password bytes, so the password first goes through
        // check4MinimumLength with 16; every read path repeats this step so that writer and reader
        // build the IV from the same input.
        password = CheckString.check4MinimumLength(password, 16);
        byte[] iv = getIv(password);
        // set initialization vector as algorithm parameter for the cipher engine
        Object[] algorithmName = new Object[1];
        // decodeString stores its text in algorithmName[0]; its shift and length arguments are
        // computed from platform calls, and the resulting name selects the parameter type that
        // carries the IV.
        decodeString((byte) (1 - Long.signum(ExpandableListView.getPackedPositionForGroup(0))), "",
                Long.signum(ExpandableListView.getPackedPositionForGroup(0)) + 3, algorithmName);
        // The decoded name must be one an installed provider knows, otherwise getInstance throws
        // NoSuchAlgorithmException out of this method.
        AlgorithmParameters ap = AlgorithmParameters.getInstance(((String) algorithmName[0]).intern());
        // Changing any password byte that getIv reads changes the IV, so data written with one
        // password cannot be read back with another.
        ap.init(new IvParameterSpec(iv));

        Object[] transformation = new Object[1];
        // The read side decodes its transformation from its own arguments, and it must arrive at
        // the same transformation for the data to decrypt.
        decodeString((byte) (2 - Gravity.getAbsoluteGravity(0, 0)), "",
                20 - TextUtils.getCapsMode("", 0, 0), transformation);
        Cipher c = Cipher.getInstance(((String) transformation[0]).intern());
        c.init(Cipher.ENCRYPT_MODE, key1, ap);
        // Ciphertext goes into oos through its plain write methods, so it lands there as block
        // data; readObjectNew expects exactly this by reading the file through an
        // ObjectInputStream. The caller's oos should therefore be the file's own
        // ObjectOutputStream, with its header.
        CipherOutputStream cipherOutputStream = new CipherOutputStream(oos, c);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = null;
        try {
            // The object is serialized fully in memory before encryption, so its bytes are held
            // twice, in the stream buffer and in the toByteArray copy. An OutOfMemoryError in this
            // block is turned into an IOException.
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(obj);
            objectOutputStream.flush();
            // reset clears the stream's table of objects already written; bytes already flushed
            // into byteArrayOutputStream stay as they are.
            objectOutputStream.reset();
            cipherOutputStream.write(byteArrayOutputStream.toByteArray());
        }
        catch(OutOfMemoryError error)
        {
            // The error is logged before being wrapped, so the trace is recorded even if the
            // caller ignores the IOException.
            SIGNificantLog.w("EncryptedSerialization - writeObject; OutOfMemoryError", error);
            throw new IOException("EncryptedSerialization - writeObject; OutOfMemoryError", error);
        }
        finally
        {
            // cipherOutputStream is closed last: its close emits the cipher's final output and
            // then closes oos, so the written data is incomplete until this runs.
            GeneralUtils.closeQuietly(byteArrayOutputStream);
            GeneralUtils.closeQuietly(objectOutputStream);
            GeneralUtils.closeQuietly(cipherOutputStream);
        }
    }

    /**
     * Reads the Object from file and decrypts it; the password yields the initialization vector
     *
     * @param objectFile : The file containing the encrypted Object data
     * @param password : the password the initialization vector is derived from
     * @return Serializable obtained from file
     */
    static public Serializable readObject(File objectFile, String password)
    {
        // Defaults: read errors are logged as warnings and an OutOfMemoryError is swallowed,
        // leaving a null result.
        return readObject(objectFile, password, false, false);
    }

    /**
     * Reads the Object from file and decrypts it; the password yields the initialization vector
     *
     * @param objectFile : The file containing the encrypted Object data
     * @param password : the password the initialization vector is derived from
     * @param logReadObjectErrorsAsError : flag to log read errors as errors instead of warnings
     * @param rethrowOutOfMemoryError : flag to rethrow an OutOfMemoryError
     * @return Serializable obtained from file
     */
    static public Serializable readObject(File objectFile, String password, boolean logReadObjectErrorsAsError, boolean rethrowOutOfMemoryError)
    {
        // after a call of this function checking that the result != null should suffice
        // to see that this function had successfully deserialized the object
        Serializable storeObject = null;
        // The new-format exception is held back and logged only if the fallback also yields
        // nothing, so reading an old-format file leaves no misleading entry in the log.
        Exception lastException = null;
        try
        {
            storeObject = readObjectNew(objectFile, password);
        }
        catch(OutOfMemoryError error)
        {
            // With rethrowOutOfMemoryError set, the error propagates and the fallback is skipped;
            // otherwise storeObject stays null and the old format is tried.
            LogReadObjectError("EncryptedSerialization - readObjectNew failed; OutOfMemoryError: ", error, logReadObjectErrorsAsError, rethrowOutOfMemoryError);
        }
        catch(Exception e)
        {
            lastException = e;
        }
        // fall back to the old sealed object format
        if(storeObject == null)
        {
            // old stuff
            FileInputStream fileInputStream = null;
            ObjectInputStream objectInputStream = null;
            Serializable storeObjectOld = null;
            try
            {
                // The file is opened again from the start because readObjectNew closed its own
                // streams. The fallback also runs when readObjectNew returns null without an
                // exception.
                fileInputStream = new FileInputStream(objectFile);
                objectInputStream = new ObjectInputStream(fileInputStream);
                storeObjectOld = readObjectOld(objectInputStream, password);
                storeObject = storeObjectOld;
            }
            catch(OutOfMemoryError error)
            {
                LogReadObjectError("EncryptedSerialization - readObjectOld failed; OutOfMemoryError: ", error, logReadObjectErrorsAsError, rethrowOutOfMemoryError);
            }
            catch(Exception e)
            {
                // Old-format failures, such as a ClassCastException when the first object is not a
                // SealedObject, are logged here right away.
                LogReadObjectError("EncryptedSerialization - readObjectOld failed; Exception: ", e, logReadObjectErrorsAsError);
            }
            finally
            {
                GeneralUtils.closeQuietly(fileInputStream);
                GeneralUtils.closeQuietly(objectInputStream);
            }
        }
        // Reached only when both formats failed. A missing file is an example: readObjectNew
        // throws FileNotFoundException after setting up its cipher, the old path fails the same
        // way and is logged first, and then the held-back exception is logged here.
        if(storeObject == null && lastException != null)
        {
            LogReadObjectError("EncryptedSerialization - readObjectNew failed; Exception: ", lastException, logReadObjectErrorsAsError);
        }
        // Callers test for null to detect failure, as the comment at the top of this method says.
        return storeObject;
    }

    /**
     * Chooses error or warning level only; the exception is never rethrown.
     */
    private static void LogReadObjectError(String szLogMessagePrefix, Exception e, boolean bLogAsError)
    {
        if(bLogAsError)
        {
            SIGNificantLog.e(szLogMessagePrefix + e.getMessage(), e);
        }
        else
        {
            SIGNificantLog.w(szLogMessagePrefix + e.getMessage(), e);
        }
    }

    /**
     * Overload for OutOfMemoryError: it logs first, then, if asked, rethrows the same error object
     * so the caller sees the original stack trace.
     */
    private static void LogReadObjectError(String szLogMessagePrefix, OutOfMemoryError e, boolean bLogAsError, boolean rethrowOutOfMemoryError) {
        if(bLogAsError)
        {
            SIGNificantLog.e(szLogMessagePrefix + e.getMessage(), e);
        }
        else
        {
            SIGNificantLog.w(szLogMessagePrefix + e.getMessage(), e);
        }
        if(rethrowOutOfMemoryError)
        {
            throw e;
        }
    }

    /**
     * Mirrors writeObject: it builds a decrypting cipher from the password IV and the Helper key,
     * reads all decrypted bytes of the file into memory and deserializes them.
     */
    static private Serializable readObjectNew(File objectFile, String password)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidParameterSpecException,
            InvalidAlgorithmParameterException, ClassNotFoundException {

        Serializable result = null;

        // Same password step as writeObject, so both sides derive an identical IV.
        password = CheckString.check4MinimumLength(password, 16);
        byte[] iv = getIv(password);
        // set initialization vector as algorithm parameter for the cipher engine
        Object[] algorithmName = new Object[1];
        // These arguments come from other platform calls than writeObject's, but the decoded names
        // must match the writer's for a round trip to work.
        decodeString((byte) (1 - TextUtils.getTrimmedLength("")), "",
                3 - TextUtils.indexOf("", "", 0), algorithmName);
        AlgorithmParameters ap = AlgorithmParameters.getInstance(((String) algorithmName[0]).intern());
        ap.init(new IvParameterSpec(iv));

        Object[] transformation = new Object[1];
        decodeString((byte) (Long.signum(ExpandableListView.getPackedPositionForChild(0, 0)) + 3), "",
                TextUtils.indexOf("", "", 0) + 20, transformation);
        Cipher c = Cipher.getInstance(((String) transformation[0]).intern());
        SecretKey key = Helper.getSecretKey();
        c.init(Cipher.DECRYPT_MODE, key, ap);

        InputStream fileInputStream = null;
        InputStream cipherInputStream = null;
        ObjectInputStream objectInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        try
        {
            fileInputStream = new FileInputStream(objectFile);
            // This ObjectInputStream consumes the stream header written by the caller's
            // ObjectOutputStream. The CipherInputStream then reads the ciphertext through it as
            // block data.
            objectInputStream = new ObjectInputStream(fileInputStream);

            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            cipherInputStream = new CipherInputStream(objectInputStream, c);
            int n;
            // read returns -1 only at end of input; a zero-byte read simply loops again.
            while ((n = cipherInputStream.read(buffer)) >= 0) {
                byteArrayOutputStream.write(buffer, 0, n);
            }

            byte[] data = byteArrayOutputStream.toByteArray();
            // If the Commons Lang class cannot be loaded at run time, the NoClassDefFoundError is
            // caught below and the same plaintext is deserialized directly.
            result = (Serializable) SerializationUtils.deserialize(data);
        }
        catch(NoClassDefFoundError error)
        {
            // SerializationUtils is not available: deserialize the decrypted data directly
            ByteArrayInputStream byteArrayInputStream = null;
            try
            {
                // Reuses the plaintext collected by the read loop. Reassigning objectInputStream
                // means the outer finally closes this in-memory stream; the file is still closed
                // through fileInputStream.
                byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                objectInputStream = new ObjectInputStream(byteArrayInputStream);
                result = (Serializable) objectInputStream.readObject();
            }
            finally
            {
                GeneralUtils.closeQuietly(byteArrayInputStream);
            }
        }
        finally
        {
            // Each stream is closed separately, so a stream that was never opened (still null) is
            // passed to closeQuietly as it is.
            GeneralUtils.closeQuietly(cipherInputStream);
            GeneralUtils.closeQuietly(fileInputStream);
            GeneralUtils.closeQuietly(objectInputStream);
        }

        return result;
    }

    /**
     * Older format: the stream holds one SealedObject that carries its own encrypted, serialized
     * content, opened here with a cipher built the same way as in the other methods.
     */
    static private Serializable readObjectOld(ObjectInputStream ois, String password)
            throws IOException, ClassNotFoundException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException,
            InvalidParameterSpecException, InvalidAlgorithmParameterException {

        password = CheckString.check4MinimumLength(password, 16);
        byte[] iv = getIv(password);
        // set initialization vector as algorithm parameter for the cipher engine
        float length = PointF.length(0.0f, 0.0f);
        Object[] algorithmName = new Object[1];
        // The nested comparison maps length to 1, 0 or -1 by its sign, and 1 minus that value
        // becomes the shift.
        decodeString((byte) (1 - (length > 0.0f ? 1 : length == 0.0f ? 0 : -1)), "",
                ImageFormat.getBitsPerPixel(0) + 4, algorithmName);
        AlgorithmParameters ap = AlgorithmParameters.getInstance(((String) algorithmName[0]).intern());
        ap.init(new IvParameterSpec(iv));


        Object[] transformation = new Object[1];
        decodeString((byte) (2 - (ViewConfiguration.getEdgeSlop() >> 16)), "",
                19 - TextUtils.lastIndexOf("", '0', 0, 0), transformation);
        Cipher c = Cipher.getInstance(((String) transformation[0]).intern());
        SecretKey key = Helper.getSecretKey();
        c.init(Cipher.DECRYPT_MODE, key, ap);
        try
        {
            // readUnshared reads the next object without sharing its handle with later reads;
            // anything other than a SealedObject fails the cast with a ClassCastException, which
            // readObject logs.
            SealedObject sealedObject = (SealedObject) ois.readUnshared();
            // getObject decrypts with the initialized cipher and deserializes. A wrong key or IV
            // surfaces as one of the declared cipher exceptions.
            Serializable obj = (Serializable) sealedObject.getObject(c);
            return obj;
        }
        catch(OutOfMemoryError e)
        {
            SIGNificantLog.w("EncryptedSerialization - readObjectOld; OutOfMemoryError", e);
            // This OutOfMemoryError is swallowed here, so the caller's rethrowOutOfMemoryError
            // flag never applies to it.
            return null;
        }
    }

    /**
     * Creates an IV from a given password
     * by shuffling the incoming byte values
     * into the Initialization Vector (iv);
     * the positions are given by the lengths of the Mappings strings
     *
     * @param password Any length (min 16 byte) String above
     * @return the initialization vector
     */
    static private byte[] getIv(String password) {

        // The array size and every index are Mappings string lengths taken modulo 32, so all
        // indices are below 32. Sixteen assignments copy single password bytes into IV slots, and
        // any slot not named stays zero.
        byte[] iv = new byte[Mappings.byteCountToUse.length() % 32];

        // getBytes uses the platform default charset, and every source index must be below the
        // byte count or ArrayIndexOutOfBoundsException is thrown.
        byte[] pwbytes = password.getBytes();
        iv[Mappings.byteIv12.length() % 32] = pwbytes[Mappings.byteId06.length() % 32];
        iv[Mappings.byteIv13.length() % 32] = pwbytes[Mappings.byteId09.length() % 32];
        iv[Mappings.byteIv14.length() % 32] = pwbytes[Mappings.byteId07.length() % 32];
        iv[Mappings.byteIv15.length() % 32] = pwbytes[Mappings.byteId08.length() % 32];
        iv[Mappings.byteIv08.length() % 32] = pwbytes[Mappings.byteId04.length() % 32];
        iv[Mappings.byteIv09.length() % 32] = pwbytes[Mappings.byteId11.length() % 32];
        iv[Mappings.byteIv10.length() % 32] = pwbytes[Mappings.byteId05.length() % 32];
        iv[Mappings.byteIv11.length() % 32] = pwbytes[Mappings.byteId10.length() % 32];
        iv[Mappings.byteIv04.length() % 32] = pwbytes[Mappings.byteId02.length() % 32];
        iv[Mappings.byteIv05.length() % 32] = pwbytes[Mappings.byteId13.length() % 32];
        iv[Mappings.byteIv06.length() % 32] = pwbytes[Mappings.byteId03.length() % 32];
        iv[Mappings.byteIv07.length() % 32] = pwbytes[Mappings.byteId12.length() % 32];
        iv[Mappings.byteIv00.length() % 32] = pwbytes[Mappings.byteId00.length() % 32];
        iv[Mappings.byteIv01.length() % 32] = pwbytes[Mappings.byteId15.length() % 32];
        iv[Mappings.byteIv02.length() % 32] = pwbytes[Mappings.byteId01.length() % 32];
        iv[Mappings.byteIv03.length() % 32] = pwbytes[Mappings.byteId14.length() % 32];
        return iv;

    }

    /**
     * decodeString reads this table at index row * gridSize + column to map a pair of characters.
     */
    private static char[] alphabetTable = new char[] {};

    /**
     * Side length of the lookup grid: decodeString splits a character code into row (code /
     * gridSize) and column (code % gridSize). With a side of 4, code 13 gives row 3, column 1.
     */
    private static char gridSize = (char)0x04;

    // Decodes an obfuscated string by a table lookup over pairs of characters
    // and stores the result in the first element of the given array
    private static void decodeString(byte shift, String encoded, int length, Object[] result)
    {
        String decodedString;
        // Characters are read up to index length - 1, so encoded must hold at least length
        // characters.
        char[] encodedChars = encoded != null ? encoded.toCharArray() : null;
        char[] decodePrimer = null;
        // All working values live in static DecoderState fields, so the whole decode runs under
        // DecoderState.lock; without it, two threads decoding at once would overwrite each other's
        // index and characters.
        synchronized (DecoderState.lock) {
            int pairLength = 0;
            int firstIndex;
            int secondIndex;
            char[] decodedPrimer;
            decodePrimer = alphabetTable;
            int codeStart = gridSize;
            // An odd length leaves the last character out of every pair, and it is only shifted
            // back. For example, length 5 pairs indices 0-1 and 2-3 and handles index 4 alone.
            if ((length % 2) != 0)
            {
                pairLength = length - 1;
                decodedPrimer = new char[length];
                decodedPrimer[pairLength] = (char)(((int)encodedChars[pairLength]) - shift);
            }
            else
            {
                pairLength = length;
                decodedPrimer = new char[length];
            }
            if(pairLength > 1)
            {
                DecoderState.index = 0;
                while(DecoderState.index < pairLength)
                {
                    DecoderState.firstChar = encodedChars[DecoderState.index];
                    DecoderState.secondChar = encodedChars[DecoderState.index + 1];
                    // Two equal characters skip the table and simply have shift subtracted from
                    // each.
                    if(DecoderState.firstChar == DecoderState.secondChar)
                    {
                        decodedPrimer[DecoderState.index] = (char) (DecoderState.firstChar - shift);
                        decodedPrimer[DecoderState.index + 1] = (char) (DecoderState.secondChar - shift);
                    }
                    else
                    {
                        DecoderState.firstRow = DecoderState.firstChar / codeStart;
                        DecoderState.firstColumn = DecoderState.firstChar % codeStart;
                        DecoderState.secondRow = DecoderState.secondChar / codeStart;
                        DecoderState.secondColumn = DecoderState.secondChar % codeStart;
                        // Same column: both rows step back by one with wraparound; with a side of
                        // 4, row 0 becomes (0 + 4 - 1) % 4 = 3.
                        if(DecoderState.firstColumn == DecoderState.secondColumn)
                        {
                            DecoderState.firstRow = (DecoderState.firstRow + codeStart - 1) % codeStart;
                            DecoderState.secondRow = (DecoderState.secondRow + codeStart - 1) % codeStart;
                            firstIndex = DecoderState.firstRow * codeStart + DecoderState.firstColumn;
                            secondIndex = DecoderState.secondRow * codeStart + DecoderState.secondColumn;
                            decodedPrimer[DecoderState.index] = decodePrimer[firstIndex];
                            decodedPrimer[DecoderState.index + 1] = decodePrimer[secondIndex];
                        }
                        else if(DecoderState.firstRow == DecoderState.secondRow)
                        {
                            // Same row: both columns step back by one, wrapping from 0 to gridSize
                            // - 1.
                            DecoderState.firstColumn = (DecoderState.firstColumn + codeStart - 1) % codeStart;
                            DecoderState.secondColumn = (DecoderState.secondColumn + codeStart - 1) % codeStart;
                            firstIndex = DecoderState.firstRow * codeStart + DecoderState.firstColumn;
                            secondIndex = DecoderState.secondRow * codeStart + DecoderState.secondColumn;
                            decodedPrimer[DecoderState.index] = decodePrimer[firstIndex];
                            decodedPrimer[DecoderState.index + 1] = decodePrimer[secondIndex];
                        }
                        else
                        {
                            // Different row and column: each character keeps its own row and takes
                            // the other's column, the opposite corners of their rectangle, e.g.
                            // (1,2) and (3,0) become (1,0) and (3,2).
                            firstIndex = DecoderState.firstRow * codeStart + DecoderState.secondColumn;
                            secondIndex = DecoderState.secondRow * codeStart + DecoderState.firstColumn;
                            decodedPrimer[DecoderState.index] = decodePrimer[firstIndex];
                            decodedPrimer[DecoderState.index + 1] = decodePrimer[secondIndex];
                        }
                    }
                    DecoderState.index += 2;
                }
            }

            // A final XOR over all length characters, the unpaired one included, completes the
            // decode.
            for (int index = 0; index < length; index++) {
                decodedPrimer[index] ^= 0x359a;
            }
            decodedString = new String(decodedPrimer);
        }
        // The text leaves through result[0] instead of a return value, and callers cast it back to
        // String.
        result[0] = decodedString;
    }

}
