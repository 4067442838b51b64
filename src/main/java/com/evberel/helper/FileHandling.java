/*
 * Static helpers that move bytes between files, streams and memory. fileFromPathToByteArray first
 * estimates whether the heap can hold the file and throws PdfFileTooLargeException if not, then
 * reads the whole file through readStreamBytes. saveFilecontainer2Disk and saveString2Disk create
 * a missing directory and pass their bytes to writeFile, catching and printing any IOException,
 * while saveResourceFile2Disk copies a stream into a given file and throws its IOExceptions to the
 * caller.
 */
package com.evberel.helper;

import com.evberel.webservice.FileContainer;

import exceptions.PdfFileTooLargeException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileHandling {

    /**
     * Reads until read returns -1, appending up to 8 KB per pass to a growing array; the stream is
     * not closed here, the caller owns it.
     */
    private static byte[] readStreamBytes(FileInputStream fis) throws IOException {
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len;
        while ((len = fis.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        return bos.toByteArray();
    }

    public static byte[] fileFromPathToByteArray(String filePath) throws PdfFileTooLargeException, IOException {
        // Usable heap is the room the heap can still grow by plus what is free in it now: max 256,
        // total 100 and free 20 give 176 MB.
        long maxHeapMB = Runtime.getRuntime().maxMemory() / (1024*1024);
        long curHeapMB = Runtime.getRuntime().totalMemory() / (1024*1024);
        long freeHeapMB = Runtime.getRuntime().freeMemory() / (1024*1024);
        long maxUsableMB = maxHeapMB - curHeapMB + freeHeapMB;

        File theFile = new File(filePath);
        // Sizes are whole megabytes by integer division, so a 1.9 MB file counts as 1 MB and needs
        // 3, and any file under 1 MB needs 0; a 50 MB file needs 150 and passes against 176 MB
        // usable.
        long pdfMB = theFile.length() / (1024*1024);
        float neededMB = 3*pdfMB;

        if (maxUsableMB < neededMB) {
            String exMsg = "maxHeapMB: " + maxHeapMB +
                    ", curHeapMB: " + curHeapMB +
                    ", freeHeapMB: " + freeHeapMB +
                    ", maxUsableMB: " + maxUsableMB +
                    ", pdfMB: " + pdfMB +
                    ", neededMB: " + neededMB;
            PdfFileTooLargeException pdfFileTooLargeException = new PdfFileTooLargeException(exMsg);
            throw pdfFileTooLargeException;
        }

        FileInputStream pdfFileInputStream = null;
        // Closing in finally releases the stream even when reading throws.
        try {
            pdfFileInputStream = new FileInputStream(filePath);
            byte[] fileByte = readStreamBytes(pdfFileInputStream);
            return fileByte;
        }finally {
            if (pdfFileInputStream != null){
                pdfFileInputStream.close();
            }
        }
    }

    public static void saveFilecontainer2Disk(final File storagePath, final String fileName, final FileContainer file) {
        // A null or empty content array writes nothing and creates no directory.
        if (file.getSourceFileContent() != null && file.getSourceFileContent().length > 0) {
            if (!storagePath.exists()) {
                storagePath.mkdirs();
            }

            // The mkdirs result is not used; existence is checked again, so a directory that could
            // not be created skips the write without any error.
            if (storagePath.exists()) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("WebService, saveFilecontainer2Disk, saving filecontainer file to ")
                        .append(storagePath).append("/").append(fileName);

                File f = new File(storagePath.toString(), fileName);
                // A failed write is printed and swallowed, so the caller cannot tell it happened.
                try {
                    writeFile(f, file.getSourceFileContent());

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void saveString2Disk(final File storagePath, final String fileName, final String fileContent) {
        if (!storagePath.exists()) {
            storagePath.mkdirs();
        }

        if (storagePath.exists()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("WebService, saveString2Disk, saving String to ")
                    .append(storagePath).append("/").append(fileName);

            File f = new File(storagePath.toString(), fileName);
            try {
                // getBytes encodes with the platform default charset; a null fileContent throws
                // NullPointerException, which is not caught here.
                writeFile(f, fileContent.getBytes());

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void saveResourceFile2Disk(File targetFile, InputStream inputStream) throws IOException {
        OutputStream out = new FileOutputStream(targetFile);

        byte buf[] = new byte[1024];
        int len;
        // Both streams are closed afterwards, the input first; the nested finally still closes the
        // output if closing the input throws.
        try {
            while ((len = inputStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            try {
                inputStream.close();
            } finally {
                out.close();
            }
        }
    }

    /**
     * Writes a byte-array to a file.
     *
     * @param file The file to write to. If the file does not exist, it is created.
     * @param data The data to write into a File.
     * @throws IOException Thrown, if creating or writing the file fails.
     */
    public static void writeFile(File file, byte[] data) throws IOException {
        // A null file or null data returns without writing and without any error.
        if (file != null && data != null) {
            // The createNewFile result is not used; FileOutputStream then truncates an existing
            // file, so old content is replaced rather than appended to.
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            try {
                fOut.write(data);
            } finally {
                fOut.close();
            }
        }
    }
}
