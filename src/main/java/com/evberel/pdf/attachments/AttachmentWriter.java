/*
 * Embeds byte arrays in a PDF as file specifications listed in a document-level name tree, and
 * reads back attachments from page file-attachment annotations and from that tree. decodeString
 * builds the dictionary keys and the tree name at run time. The writer and the reader call it with
 * identical arguments, so both use the same keys. Both sides stage stream data in a temporary file
 * in the app's internal directory and delete it in a finally block.
 */
package com.evberel.pdf.attachments;

import android.text.TextUtils;

import com.decoder.state.DecryptState;
import com.google.common.io.Files;
import com.pdftron.common.PDFNetException;
import com.pdftron.filters.Filter;
import com.pdftron.pdf.Annot;
import com.pdftron.pdf.FileSpec;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.pdftron.pdf.PageIterator;
import com.pdftron.pdf.annots.FileAttachment;
import com.pdftron.sdf.DictIterator;
import com.pdftron.sdf.NameTree;
import com.pdftron.sdf.Obj;
import com.evberel.helper.AbsoluteFile;
import com.evberel.pdf.exceptions.ArgumentNullException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;

public class AttachmentWriter {

    /**
     * Arguments are checked first. A null document, a null or empty filename, or null or
     * zero-length data throws ArgumentNullException before any temporary file is created.
     */
    public static void addAttachment(PDFDoc pdfDocument,
            String attachmentFilename, byte[] data,
            String attachmentDescription) throws ArgumentNullException, IOException, PDFNetException {
        if (pdfDocument == null) {
            throw new ArgumentNullException("pdfDocument");
        }

        if (TextUtils.isEmpty(attachmentFilename)) {
            throw new ArgumentNullException("attachmentFilename");
        }

        if (data == null || data.length == 0) {
            throw new ArgumentNullException("data");
        }

        FileSpec fileSpec;
        File dataFile = null;
        try {
            // The data is written to a temporary file because FileSpec.create takes a path. Its
            // true argument asks for the content to be embedded rather than referenced.
            dataFile = AbsoluteFile
                    .getAbsoluteInternalAppDirPath2TempFile("attachment");
            Files.write(data, dataFile);
            fileSpec = FileSpec.create(pdfDocument, dataFile.getAbsolutePath(), true);

            if (!TextUtils.isEmpty(attachmentDescription)) {
                fileSpec.setDesc(attachmentDescription);
            }

            // Keeps only the text after the last '/', so "docs/report.txt" becomes "report.txt".
            // With no slash, lastIndexOf returns -1 and the whole name is kept.
            String mainFileName = attachmentFilename.substring(
                    attachmentFilename.lastIndexOf("/") + 1,
                    attachmentFilename.length());

            Obj obj = fileSpec.getSDFObj();

            // The bare name is stored under the decoded key, and the next line stores it under
            // "UF" as well, so a reader looking for either key finds it.
            Object[] fileKeyHolder = new Object[1];
            decodeString(-922063217, 1216509136, (byte) 61, (short) 15, -69,
                    fileKeyHolder);
            obj.putString(((String) fileKeyHolder[0]).intern(), mainFileName);
            obj.putString("UF", mainFileName);

            // If EF or the stream under the decoded key is missing, no size is recorded, but the
            // attachment is still registered below.
            Obj ef = obj.findObj("EF");

            if (ef != null) {
                Object[] streamKeyHolder = new Object[1];
                decodeString(-922063217, 1216509136, (byte) 61, (short) 15,
                        -69, streamKeyHolder);
                // the embedded file stream gets the size of the attached data
                Obj embeddedFile = ef.findObj(((String) streamKeyHolder[0])
                        .intern());
                if (embeddedFile != null) {
                    embeddedFile.putDict("Params").putNumber("Size", data.length);
                }
            }

            Object[] treeNameHolder = new Object[1];
            decodeString(-922063218, 1216509136, (byte) -6, (short) 122, -57,
                    treeNameHolder);
            // An existing valid tree is reused. Otherwise a tree with the same decoded name is
            // created, so repeated calls add to one tree.
            NameTree nameTree = NameTree.find(pdfDocument,
                    ((String) treeNameHolder[0]).intern());
            if (nameTree == null || !nameTree.isValid()) {
                Object[] newTreeNameHolder = new Object[1];
                decodeString(-922063218, 1216509136, (byte) -6, (short) 122,
                        -57, newTreeNameHolder);
                nameTree = NameTree.create(pdfDocument,
                        ((String) newTreeNameHolder[0]).intern());
            }
            // Tree entries are keyed by the UTF-8 bytes of the bare name, not by the path that was
            // passed in.
            nameTree.put(EncodingUtils.getBytes(mainFileName, "utf-8"),
                    fileSpec.getSDFObj());

        } catch (Exception ex) {
            // Any failure is printed and passed on, so the caller learns the attachment was not
            // added.
            ex.printStackTrace();
            throw ex;
        } finally {
            // Runs on both success and failure. dataFile is still null if getting the temporary
            // path threw, and the null check covers that case.
            if (dataFile != null && dataFile.exists()) {
                dataFile.delete();
            }
        }
    }

    /**
     * Lookup tables for decodeString. byteTable is read whenever it is non-null, and shortTable is
     * used only when it is null.
     */
    private static short[] shortTable;
    private static byte[] byteTable = { 122, -119, 127, 95, -98, -117, -127, -128, -117, 127, -107, 88, 0, 0 };

    /**
     * Added to byteOffset to give the output length, and to a table entry when the length is
     * stored in the table.
     */
    private static int decodeBias = 70;

    private static int keyOffsetA = 922063287;

    private static int keyOffsetC = -1216509136;

    /**
     * The first character is startCharacter + keyOffsetA. Each later character is the previous one
     * plus (table entry + keyB) XOR keyA, with entries read backwards from tableIndex. The result
     * goes into holder[0], and a length of zero or less yields an empty string.
     */
    private static void decodeString(int startCharacter, int partOffset,
            byte keyA, short keyB, int byteOffset, Object[] holder) {
        String result = "";
        // The counters that track progress are static DecryptState fields, so concurrent callers
        // must hold the shared lock or they would overwrite each other's position.
        synchronized (DecryptState.lock) {

            StringBuilder str = new StringBuilder();

            int bias = decodeBias;
            int length = byteOffset + bias;

            // a length of -1 means the length is stored in the table
            boolean lengthFromTable = length == -1;

            if (lengthFromTable) {
                if (byteTable != null) {
                    length = (byte) (byteTable[keyOffsetC + partOffset] + bias);
                } else {
                    length = (short) (shortTable[keyOffsetC + partOffset] + bias);
                }
            }

            if (length > 0) {
                // Starts at the entry for the last character and counts down to the first. When
                // the length came from the table, the start moves up by one so the length entry is
                // not read as a character.
                DecryptState.tableIndex = partOffset + length - 2 + keyOffsetC
                        + (lengthFromTable ? 1 : 0);

                str.append(DecryptState.currentChar = (char) (startCharacter + keyOffsetA));
                DecryptState.previousChar = DecryptState.currentChar;
                DecryptState.charIndex = 1;
                while (DecryptState.charIndex < length) {
                    if (byteTable != null) {
                        byte keyByte = byteTable[DecryptState.tableIndex--];
                        // Casting to byte (or short) before the XOR wraps the sum to the table's
                        // width. The char cast wraps the addition to 16 bits.
                        DecryptState.currentChar = (char) (DecryptState.previousChar + ((byte) (keyByte + keyB) ^ keyA));
                    } else {
                        short keyByte = shortTable[DecryptState.tableIndex--];
                        DecryptState.currentChar = (char) (DecryptState.previousChar + ((short) (keyByte + keyB) ^ keyA));
                    }

                    str.append(DecryptState.currentChar);
                    DecryptState.previousChar = DecryptState.currentChar;
                    DecryptState.charIndex = (DecryptState.charIndex + 1);
                }
            }
            result = str.toString();
        }

        holder[0] = result;
    }

    /**
     * Collects attachments in two passes: first the file-attachment annotations on each page in
     * page order, then the entries of the document-level name tree. Entries that cannot be read
     * are dropped, and an empty list means none were found.
     */
    public static ArrayList<PdfAttachmentInformation> getAttachmentInformation(
            PDFDoc pdfDocument) throws PDFNetException {
        ArrayList<PdfAttachmentInformation> value = new ArrayList<PdfAttachmentInformation>();
        PageIterator pageItor = pdfDocument.getPageIterator();
        // Continues while the iterator has another page.
        while (!(pageItor.hasNext() ? false : true)) {
            Page page = pageItor.next();
            int annotCount = page.getNumAnnots();

            for (int annotCountItor = 0; annotCountItor < annotCount; ++annotCountItor) {
                Annot annot = page.getAnnot(annotCountItor);
                if (annot.getType() == Annot.e_FileAttachment) {
                    // An annotation whose data cannot be read adds no element.
                    PdfAttachmentInformation fileSpecInfo = readAttachment(new FileAttachment(
                            annot).getFileSpec());
                    if (fileSpecInfo != null) {
                        value.add(fileSpecInfo);
                    }
                }
            }
        }

        // Uses the same decoded tree name as addAttachment, so attachments added there are listed
        // here.
        Object[] treeNameHolder = new Object[1];
        decodeString(-922063218, 1216509136, (byte) -6, (short) 122, -57,
                treeNameHolder);
        String globalEFName = ((String) treeNameHolder[0]).intern();
        NameTree nameTree = NameTree.find(pdfDocument, globalEFName);
        if (nameTree.isValid()) {
            DictIterator retIt = nameTree.getIterator();
            while (retIt.hasNext()) {
                FileSpec fileSpec = new FileSpec(retIt.value());
                PdfAttachmentInformation fileSpecInfo = readAttachment(fileSpec);
                if (fileSpecInfo != null) {
                    value.add(fileSpecInfo);
                }

                // Advancing only after the body keeps retIt on the current entry while its value
                // is used.
                retIt.next();
            }
        }

        return value;
    }

    /**
     * Returns null when the specification has no file data or a read step throws. Otherwise it
     * returns the name, the full content and the description; name and description stay null when
     * their keys are absent.
     */
    private static PdfAttachmentInformation readAttachment(FileSpec fileSpec)
            throws PDFNetException {
        PdfAttachmentInformation result = null;

        Filter stmDataStm = fileSpec.getFileData();
        if (stmDataStm != null) {
            File tmpFile = AbsoluteFile
                    .getAbsoluteInternalAppDirPath2TempFile("attachment");
            try {
                // The stream is copied to a temporary file and read back with Files.toByteArray to
                // get the content as a single array.
                stmDataStm.writeToFile(tmpFile.getAbsolutePath(), false);

                Obj fileSpecDict = fileSpec.getSDFObj();
                Object[] lookupKeyHolder = new Object[1];
                decodeString(-922063217, 1216509136, (byte) 61, (short) 15,
                        -69, lookupKeyHolder);
                String fileNameKey;
                // Prefers the decoded key and falls back to "UF", matching the two keys that
                // addAttachment writes.
                if (fileSpecDict.findObj(((String) lookupKeyHolder[0])
                        .intern()) != null) {
                    Object[] fileKeyHolder = new Object[1];
                    decodeString(-922063217, 1216509136, (byte) 61,
                            (short) 15, -69, fileKeyHolder);
                    fileNameKey = ((String) fileKeyHolder[0]).intern();
                } else {
                    fileNameKey = "UF";
                }

                String fileName = null;
                Obj fileNameObj = fileSpecDict.findObj(fileNameKey);
                if (fileNameObj != null)
                    fileName = fileNameObj.getAsPDFText();

                String description = null;
                Obj descriptionObj = fileSpecDict.findObj("Desc");
                if (descriptionObj != null) {
                    description = descriptionObj.getAsPDFText();
                }

                result = new PdfAttachmentInformation(fileName,
                        Files.toByteArray(tmpFile), description);
            } catch (Exception ex) {
                // an attachment that cannot be read yields no information
            } finally {
                // The staging file is deleted whether reading succeeded or not.
                if (tmpFile != null && tmpFile.exists()) {
                    tmpFile.delete();
                }
            }
        }

        return result;
    }
}
