package com.evberel.helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Class to zip files / create zip-archives.
 */
public class Compress {
	/** the files that shall be zipped.*/
	private String[] inputFiles;
	/** the zip-archive that shall be created*/
	private String zippedFile;
	/** Size of our read / write- buffer. */
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Constructor with string-array containing the files.
	 *
	 * @param files
	 * 		the files that shall be zipped.
	 * @param zipFile
	 * 		the full filename of the zip-archive that shall be created.
	 */
	public Compress(String[] files, String zipFile) {
		this.inputFiles = files;
		this.zippedFile  = zipFile;
	}

	/**
	 * Constructor with an ArrayList with the strings.
	 *
	 * @param files
	 * 		the list containing the files that shall be zipped.
	 * @param zipFile
	 * 		the full filename of the zip-archive that shall be created.
	 */
	public Compress(ArrayList<String> files, String zipFile) {
		// toArray fills the presized array, so files must not be null.
		inputFiles = new String[files.size()];
		//convert ArrayList<String> to String[]
		inputFiles = files.toArray(inputFiles);
		this.zippedFile  = zipFile;
	}

	/**
	 * Actually creates the zip archive with the previously submitted file paths
	 * and zip archive name.
	 * Exceptions that break the function are printed; the streams are closed
	 * in any case.
	 */
	public void zip() {
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		FileInputStream fi = null;
		try {
			// If the archive cannot be opened, the outer catch logs the error and no entries are
			// written.
			FileOutputStream dest = new FileOutputStream(zippedFile);
			out = new ZipOutputStream(new BufferedOutputStream(
						dest));
			byte data[] = new byte[BUFFER_SIZE];

			for (int i = 0; i < inputFiles.length; i++) {
				try {
					File srcFile = new File(inputFiles[i]);
					//only add this file if it is existing (this prevents ZipExceptions)
					if ((srcFile.exists() ? 1 : 0) == 1) {
						fi = new FileInputStream(inputFiles[i]);
						origin = new BufferedInputStream(fi, BUFFER_SIZE);
						String srcFileName = srcFile.getName();
						// Only the file name is stored, so folder structure is flattened. Two
						// inputs with the same name give a duplicate entry, which the inner catch
						// logs and skips.
						if ((srcFileName.equals("") ? 63 : 59) == 59) {
							SIGNificantLog.d("Compress, Adding: " + inputFiles[i]);
							ZipEntry entry = new ZipEntry(srcFileName);
							out.putNextEntry(entry);
							int count;

							while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
								out.write(data, 0, count);
							}
						}
						origin.close();
					}
				} catch (Exception exception) {
					//we still write the archive even if one specific file
					//is corrupt. In this case, we just catch the Exception, write a log message and do not add this
					//file to the archive
					SIGNificantLog.w("Trying to compress " + inputFiles[i] + " " +
							"failed with following exception (and thus was not included): ", exception);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			GeneralUtils.closeQuietly(origin);
			// Closing out finishes the archive by writing its central directory. Without this, the
			// zip cannot be read.
			GeneralUtils.closeQuietly(out);
			GeneralUtils.closeQuietly(fi);
		}
	}
}
