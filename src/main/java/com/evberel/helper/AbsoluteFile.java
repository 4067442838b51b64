package com.evberel.helper;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * 
 * @description of class
 * 
 *               The AbsoluteFile class defines a subset of the file system's
 *               file path handling.
 */
public final class AbsoluteFile extends File {

	/** This field is for serialization of the object. */
	private static final long serialVersionUID = -4627809272737005291L;

	/**
	 * Constructs the absolute File object that represents a directory or file
	 * by converting the abstract file path represented by pathName.
	 * 
	 * @param pathName
	 *            relative (abstract) path of a directory or file.
	 * @see File.File
	 */
	public AbsoluteFile(String pathName) {
		super(pathName);
	}

	/**
	 * Constructs the absolute File object that represents a directory or file
	 * by converting the abstract file path represented by dir and name.
	 * 
	 * @param dir
	 *            relative (abstract) File instance representing a directory.
	 * @param name
	 *            relative (abstract) file name.
	 * @see File.File
	 */
	public AbsoluteFile(File dir, String name) {
		super(dir, name);
	}

	/**
	 * Constructs the absolute File object that represents a directory or file
	 * using the passed relative (abstract) file path represented by dirPath and
	 * name.
	 * 
	 * @param dirPath
	 *            relative (abstract) file path representing a directory.
	 * @param name
	 *            relative (abstract) file name.
	 * @see File.File
	 */
	public AbsoluteFile(String dirPath, String name) {
		super(dirPath, name);
	}

	/**
	 * Constructs the absolute File object that represents a directory or file
	 * by converting the abstract file uri represented by uri.
	 * 
	 * @param uri
	 *            relative (abstract) Uri representing a directory.
	 * @see File.File
	 */
	public AbsoluteFile(URI uri) {
		super(uri);
	}

	/**
	 * Get the absolute path of a file without filename (e.g.
	 * /myFilesDir/workstepfile => /myFilesDir)
	 * 
	 * @return String - filepath without filename
	 */
	public final String getAbsoluteParent() {

		// Stays "/" when the last "/" plus the name starts at index 0, which happens when the whole
		// path is "/" plus the name, e.g. "/foo".
		String parent = "/";

		try {
			// The last occurrence of "/" plus the name is cut off, matching the name literally.
			// Example: "/myFilesDir/workstepfile" with name "workstepfile" yields "/myFilesDir".
			String path = getAbsolutePath();
			int index = path.lastIndexOf("/" + this.getName());

			if (index > 0) {
				parent = path.substring(0, index);
			}

		} catch (Exception e) {
			e.printStackTrace();
			SIGNificantLog.e(
					"Significant",
					"there is something wrong with the filepath "
							+ "/" + this.getName(), e);
			// On any failure the result is null, not "/", so callers must handle null.
			parent = null;
		}

		return parent;
	}

	/**
	 * Check if this file object is readable, writable and a directory.
	 * 
	 * @return is the file an absolute readable, writeable directory
	 */
	public final boolean isReadWriteableDirectory() {
		return canRead() && canWrite() && isDirectory();
	}

	/**
	 * This methods deletes a file or a directory
	 *
	 * @param file File object which has to be deleted
	 */
	public static void deleteRecursive(File file) {
		// A null or missing file does nothing.
		if (file != null && file.exists()) {
			// Children are deleted first because File.delete does not remove a non-empty
			// directory. listFiles returns null when the listing fails, and then only the delete
			// of this entry is tried.
			if (file.isDirectory() && file.listFiles() != null) {
				for (File child : file.listFiles()) {
					deleteRecursive(child);
				}
			}
			SIGNificantLog.d("AbsoluteFile, , deleteRecursive, lösche datei/dir: " + file);
			// The boolean result is ignored, so a failed delete is not reported.
			file.delete();
		}
	}

	/**
	 * Converts the dirPath to an absolute internal dir path.
	 * AbsoluteFile.getAbsoluteInternalAppDirPath2Dir("testDir") return the
	 * absolute path "/data/data/com.evberel/app_testDir".
	 * 
	 * @param dirPath
	 *            (relative) path leading to an internal dir
	 * @return abstract (absolute) path of a file inside the passed internal
	 *         dirPath
	 * @see File.File
	 */
	public static File getAbsoluteInternalAppDirPath2Dir(String dirPath) {
        // Context.getDir creates the directory if it is missing. The directory on disk carries the
        // "app_" prefix, e.g. "testDir" becomes "app_testDir".
        File absAppDirPath = AppContext.mContext.getDir(dirPath,
				Context.MODE_PRIVATE);
		File absFile = new File(absAppDirPath.toString());
		return absFile;
	}

	/**
	 * Converts the internal filePath to an absolute filePath. The filePath has
	 * to be a path relative to the apps internal dir, for example
	 * AbsoluteFile.getAbsoluteInternalAppDirPath2File("testDir",
	 * "foo.txt") return the absolute path
	 * "/data/data/com.evberel/app_testDir/foo.txt".
	 * 
	 * @param dirPath
	 *            (relative) internal path leading to the internal file
	 * @param filePath
	 *            (relative) path representing a file
	 * @return abstract (absolute) internal path of an internal app file
	 * @see File.File
	 */
	public static File getAbsoluteInternalAppDirPath2File(String dirPath,
			String filePath) {
		// A null or empty filePath returns null without creating or resolving the directory.
		if (filePath != null && !filePath.equalsIgnoreCase("")) {
            File absAppDirPath = AppContext.mContext.getDir(dirPath,
					Context.MODE_PRIVATE);
			File absFile = new File(absAppDirPath, filePath);
			return absFile;
		}
		return null;
	}

	/**
	 * Converts the internal filePath to an absolute path pointing to the
	 * "PDFs" dir below it. The filePath has to be a path relative to the
	 * internal dir dirPath, for example
	 * AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDFDirectory("testDir",
	 * "foo") return the absolute path
	 * "/data/data/com.evberel/app_testDir/foo/PDFs".
	 * 
	 * @param dirPath
	 *            (relative) internal path leading to the internal dir
	 * @param filePath
	 *            (relative) path representing a file
	 * @return abstract (absolute) internal path of an internal app dir
	 * @see File.File
	 */
	public static File getAbsoluteInternalAppDirPath2StandalonePDFDirectory(
			String dirPath, String filePath) {
		File workstepFile = getAbsoluteInternalAppDirPath2File(dirPath,
				filePath);
		// Passes on the null returned for a null or empty filePath.
		if (workstepFile == null) {
			return null;
		}
		return new File(workstepFile, "PDFs");
	}

	public static File getAbsoluteInternalAppDirPath2WorkstepFile(
			String workstepName) {
		return getAbsoluteInternalAppDirPath2File(
				"recentWorkstepsDir", workstepName);
	}

	/**
	 * Resolves to the same path as getAbsoluteInternalAppDirPath2WorkstepFile for the same name.
	 */
	public static File getAbsoluteInternalAppDirPath2WorkstepThumbnail(
			String workstepName) {
		return getAbsoluteInternalAppDirPath2File(
				"recentWorkstepsDir", workstepName);
	}

	/**
	 * The result is recentWorkstepsDir/pdfName/PDFs, or null for a null or empty pdfName.
	 */
	public static File getAbsoluteInternalAppDirPath2StandalonePDF(
			String pdfName) {
		return getAbsoluteInternalAppDirPath2StandalonePDFDirectory(
				"recentWorkstepsDir", pdfName);
	}

	public static File getAbsoluteInternalAppDirPath2TemplateFile(
			String workstepName) {
		return getAbsoluteInternalAppDirPath2File("templates",
				workstepName);
	}

	public static File getAbsoluteInternalAppDirPath2TemplateThumbnail(
			String thumbnailName) {
		return getAbsoluteInternalAppDirPath2File("templates",
				thumbnailName);
	}

	public static File getAbsoluteInternalAppDirPath2TemplateDir() {
		return getAbsoluteInternalAppDirPath2Dir("templates");
	}


	public static File getAbsoluteInternalAppDirPath2LogFile() {
		// Uses getFilesDir rather than getDir, so no "app_" prefix is added.
		return new File(AppContext.mContext.getFilesDir(),
				"Log.txt");
	}

	@SuppressWarnings("SameParameterValue")
	public static File getAbsoluteInternalAppDirPath2TempFile(String fileTag) {
		// fileTag is used unchanged as the file name directly under the files dir.
		return new File(AppContext.mContext.getFilesDir(), fileTag);
	}

	@SuppressWarnings("SameParameterValue")
	public static File getAbsoluteInternalAppDirPath2AppScreenshot() {
		Calendar calendar = Calendar.getInstance();
		// The name includes the current time in milliseconds, so screenshots taken in different
		// milliseconds get different files.
		return new File(AppContext.mContext.getFilesDir(),
				String.format("SIGNificant_screenshot_$1%s.png", calendar.getTimeInMillis()));
	}

    public static File getAbsoluteInternalAppDirPath2IssueReportScreenshot() {
        // The fixed name means each screenshot replaces the previous one.
        return new File(AppContext.mContext.getFilesDir(),
                "SIGNificant_issueReport_screenshot.png");
    }

}
