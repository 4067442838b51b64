package com.evberel.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.decoding.state.DecoderState;
import com.google.common.io.Files;
import com.evberel.crypto.EncryptedSerialization;
import com.evberel.enums.GfxFormats;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.FileContainer;
import com.evberel.webservice.result.LoadMappingResult;

import exceptions.PdfFileTooLargeException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Contains file IO functionality.
 */
public final class FileHandler {

	private static final String MAPPING_FILE_NAME = "signonphone_mapping.xml";
	public static String sDefaultPublicsigdatafolder = null;
	public static String sPublicsigdatapath = null;
	public static String sPublicsigdatafolder = null;
	static {
        initCipherState();
        sDefaultPublicsigdatafolder = null;
        sPublicsigdatapath = null;
        sPublicsigdatafolder = null;
	}
	
	static void initCipherState() {useByteArrayKey = true; cipherTable = new char[] {}; cipherKeyOffset = 204; useIntArrayKey = true;}
	private static int cipherKeyOffset;
	private static char[] cipherTable;
	private static boolean useByteArrayKey;
	private static boolean useIntArrayKey;


 
	private static byte[] inputStreamToByteArray(InputStream in) throws IOException {
		final byte[] buffer = new byte[8192];
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		int numRead = 0;
		while ( !((numRead = in.read(buffer)) == -1) ){
			out.write(buffer, 0, numRead);
		}
		return out.toByteArray();
	}

	/**
	 * Checks if the given pdf file is too large to be opened on the current
	 * device.
	 * 
	 * @param pdfFilePath
	 * @throws PdfFileTooLargeException
	 *             is thrown if there is not enough memory avaialbe for loading
	 *             and rendering the given pdf file
	 */
	private static void checkFileSize(String pdfFilePath) throws PdfFileTooLargeException {

		final long maxHeap = Runtime.getRuntime().maxMemory() / 1048576L;
		final long curHeap = Runtime.getRuntime().totalMemory() / 1048576L;
		final long freeHeap = Runtime.getRuntime().freeMemory() / 1048576L;
		final long maxUsableMb = maxHeap - curHeap + freeHeap;
		final long pdfLengthMb = new File(pdfFilePath).length() / 1048576L;
		final float neededMB = pdfLengthMb * 3;
		if (maxUsableMb < neededMB) {
			final String errorMsg = "maxHeapMB: " + maxHeap + ", curHeapMB: " + curHeap + ", freeHeapMB: " + freeHeap + ", " 
		 +
				"maxUsableMB: " + maxUsableMb + ", pdfMB: " + pdfLengthMb + ", neededMB: " + neededMB;
			throw new PdfFileTooLargeException(errorMsg);
		}
	}

	/**
	 * Reads a file into a byte array.
	 * 
	 * @param filePath
	 *            path of the file which is going to be loaded
	 * @return file as a byte array.
	 */
	public static byte[] fileFromPathToByteArray(String filePath) throws IOException, PdfFileTooLargeException {
		byte[] resultBuf = null;

		checkFileSize(filePath);

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			resultBuf = inputStreamToByteArray(fis);

		} finally {
			GeneralUtils.closeQuietly(fis);
		}

		return resultBuf;
	}

	public static void saveFilecontainer2Disk(File folder, String filename, FileContainer file) {
		if (file.getSourceFileContent() != null && file.getSourceFileContent().length > 0) {
			if (folder.exists()) {
			} else {
				final boolean mkdirsResult = folder.mkdirs();
				SIGNificantLog.d("SignatureDataContainer ToXml, mkdirs ging " + mkdirsResult + "");
			}
			if (folder.exists()) {
				SIGNificantLog.d("WebService, saveFilecontainer2Disk, saving filecontainer file to " + folder + "/" + filename);
				final File contractFile = new File(folder.toString(), filename);
				try {
					writeFile(contractFile, file.getSourceFileContent());
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void saveString2Disk(File folder, String filename, String content) {
		if (folder.exists()) {
		} else {
			final boolean mkdirsResult = folder.mkdirs();
			SIGNificantLog.d("SignatureDataContainer ToXml, mkdirs ging " + mkdirsResult + "");
		}
		if (folder.exists()) {
			SIGNificantLog.d("WebService, saveString2Disk, saving String to " + folder + "/" + filename);
			final File contractFile = new File(folder.toString(), filename);
			try {
				writeFile(contractFile, content.getBytes());
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void saveResourceFile2Disk(File file, InputStream inStream) throws IOException {
		final OutputStream out = new FileOutputStream(file);
		final byte buf[] = new byte[1024];
		int len;
		while ( !(((len = inStream.read(buf)) > 0) == false) ){
			out.write(buf, 0, len);
		}
		inStream.close();
		out.close();
	}

	public static void writeFile(File f, byte[] data) throws IOException {
		if (f != null && data != null) {
			f.createNewFile();
			final OutputStream os = new FileOutputStream(f);
			os.write(data);
			os.close();
		}
	}

	/**
	 * Serializes an object to the given file and encrypts it with the given
	 * key.
	 * 
	 * @param obj
	 * @param file
	 * @param scrambledKey
	 */
	public static void saveObject2EncryptedFile(Serializable obj, String file, String scrambledKey) {
		if (obj == null || file == null || scrambledKey == null || scrambledKey.trim().length() <= 0) {
			return;
		}

		final File f = new File(file);

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			final String folder = f.getParent();
			if (folder != null) {
				new File(folder).mkdirs();
			}

			fos = new FileOutputStream(f);
			oos = new ObjectOutputStream(fos);
			EncryptedSerialization.writeObject(obj, oos, scrambledKey);
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			GeneralUtils.closeQuietly(oos);
			GeneralUtils.closeQuietly(fos);
		}
	}

	/**
	 * Loads a object from the given file and performs decryption with the given
	 * key.
	 * 
	 * @param file
	 * @param scrambledKey
	 * @return the loaded object or null
	 */
	public static Serializable loadObjectFromEncryptedFile(File file, String scrambledKey) {
		Serializable ret = null;

		if (file == null) {
			return null;
		}
		if (!file.exists()) {
			return null;
		}
		if (file.isDirectory()) {
			return null;
		}

		try {
			ret = EncryptedSerialization.readObject(file, scrambledKey);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Gets the MIME type of the given file and returns it.
	 * 
	 * @param filePath
	 *            the path of the file.
	 * @return MIME type of the file.
	 */
	@SuppressLint("DefaultLocale")
	public static String getMimeType(String filePath) {
		final String extension = getFileExtensionFromUrl(filePath);

		final MimeTypeMap mime = MimeTypeMap.getSingleton();
		String lowerExtension = null;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			lowerExtension = extension.toLowerCase(Locale.getDefault(Locale.Category.DISPLAY));
		} else {
			lowerExtension = extension.toLowerCase(Locale.getDefault());
		}
		return mime.getMimeTypeFromExtension(lowerExtension);
	}

	/**
	 * Get the extension of a file.
	 * 
	 * Looks for the last . in the string, and if found, extracts it.
	 * 
	 * @param url
	 *            The name of the file, including it's local path.
	 * @return The extension of the file.
	 */
	public static String getFileExtensionFromUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			final int endIndex = url.lastIndexOf('#');
			if (endIndex > 0) {
				url = url.substring(0, endIndex);
			}
			final int endIndex2 = url.lastIndexOf('?');
			if (endIndex2 > 0) {
				url = url.substring(0, endIndex2);
			}

			final int lastForwardSlash = url.lastIndexOf('/');
			if (lastForwardSlash >= 0) {
				url = url.substring(lastForwardSlash + 1);
			}

			if (!url.equals("") && Pattern.matches("", url)) {
				final int dotPos = url.lastIndexOf('.');
				if (dotPos >= 0) {
					return url.substring(dotPos + 1);
				}
			}
		}

		return "";
	}

	/**
	 * Check if a given file is an image.
	 * 
	 * It is an image if the MIME type contains "image".
	 * 
	 * @param filePath
	 *            The path of the file to be checked.
	 * @return True if the file is an image, false otherwise.
	 */
	public static boolean isFileAnImage(String filePath) {
		final String mimeType = getMimeType(filePath);
		if (mimeType != null) {
			if (mimeType.contains("image")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if a given file is a pdf.
	 * 
	 * It is a pdf if the file extension is "pdf".
	 * 
	 * @param filePath
	 *            The path of the file to be checked.
	 * @return True if the file is a pdf, false otherwise.
	 */
	public static boolean isFileAPdf(String filePath) {
		final String fileExtension = getFileExtensionFromUrl(filePath);
		if (!TextUtils.isEmpty(fileExtension) && fileExtension.equals("pdf")) {
			return true;
		}
		return false;
	}

	/**
	 * The file itself when no file of its name exists in the private files folder, else the name with
	 * "new_" in front, as often as it takes to find a free one.
	 */
	private static File freeFile(File file) {
		while (file.exists()) {
			file = new File(AppContext.mContext.getFilesDir(), "new_".concat(file.getName()));
		}
		return file;
	}

	/**
	 * Copies a entry between a file and a file path.
	 * 
	 * @param source
	 *            The file.
	 * @param target
	 *            The file path.
	 * @param pathIsSource
	 *            If true then the file at the path is read and written into
	 *            the file; if false then the file is read and written to the
	 *            path.
	 * @throws IOException
	 *             is thrown, if writing or loading of streams goes haywire
	 */
	public static void copy(File source, String target, boolean pathIsSource) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			if (pathIsSource) {
				in = new FileInputStream(target);
			} else {
				in = new FileInputStream(source);
			}

			if (pathIsSource) {
				out = new FileOutputStream(source);
			} else {
				out = new FileOutputStream(target);
			}

			// Transfer bytes from in to out
			final FileChannel inChannel = ((FileInputStream) in).getChannel();
			final FileChannel outChannel = ((FileOutputStream) out).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);

		} catch (final IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			GeneralUtils.closeQuietly(in);
			GeneralUtils.closeQuietly(out);
		}

	}

	public static void copy(InputStream inStream, File outFile) {
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(outFile);

			byte bytes[];
			bytes = new byte[4096];
			int count;

			while (true) {
				count = inStream.read(bytes);
				if (count <= 0) {
					break;
				}
				outStream.write(bytes, 0, count);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			GeneralUtils.closeQuietly(outStream);
			GeneralUtils.closeQuietly(inStream);
		}
	}

	/**
	 * Copies a file from a source to a target.
	 * 
	 * @param source
	 *            The source file.
	 * @param target
	 *            The target file.
	 * @param pathIsSource
	 *            True if the path of the target is read, false if it is written.
	 */
	public static void copy(final File source, final File target, boolean pathIsSource) throws IOException {
		FileHandler.copy(source, target.getPath(), pathIsSource);
	}

	/**
	 * Copies from a source to a destination using the google common library.
	 * 
	 * @param source
	 * @param target
	 * @throws IOException 
	 */
	public static void copyUsingGoogleCommonLibrary(final File source, final File target) throws IOException {
		Files.copy(source, target);
	}

    /**
     * Reads a file into a byte array.
     *
     * @param file
     * @return The file as a byte array.
     * @throws IOException
     */
    public static byte[] readFile(final File file) throws IOException {
        final RandomAccessFile raf = new RandomAccessFile(file, "");
        try {
            long longLength = raf.length();
            int length = (int) longLength;
            if (length != longLength) {
                throw new IOException("File size >= 2 GB");
            }
            byte[] data = new byte[length];
            raf.readFully(data);
            return data;
        } finally {
            GeneralUtils.closeQuietly(raf);
        }

    }

	@SuppressLint("NewApi")
	public static String generateSignOnPhoneSigViewBackgroundImage(String workstepDocumentId, byte[] data) {
		Bitmap bitmap;

		BitmapFactory.Options o = null;

		o = new BitmapFactory.Options();
		o.inJustDecodeBounds = false;
		o.inPreferredConfig = Bitmaps.getBestBitmapConfig();
		o.inMutable = true;

		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o);

		String fileAbsolutePath = null;
		FileOutputStream fos = null;
		File file = null;
		if(bitmap != null) {
			try {
				String filename = workstepDocumentId + "." + GfxFormats.png;

				File path = AppContext.mContext.getDir("bg_images", Context.MODE_PRIVATE);
				file = new File(path, filename);
				fos = new FileOutputStream(file);

				// Use the compress method on the Bitmap object to write image to
				// the OutputStream
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

				fileAbsolutePath = file.getAbsolutePath();
			} catch (Exception e) {
				SIGNificantLog.e("FileHandler", "generateSignOnPhoneSigViewBackgroundImage() threw an error:", e);

				return null;
			} finally {
				GeneralUtils.closeQuietly(fos);
			}

			Bitmaps.dumpBitmap(bitmap);
		} else {
			return null;
		}

		return fileAbsolutePath;
	}

	public static boolean saveSignOnPhoneMappingFileToDisc(LoadMappingResult loadMappingResult) {
		boolean result = false;

		OutputStream stream = null;
		try {
			stream = AppContext.mContext.openFileOutput(MAPPING_FILE_NAME, Context.MODE_PRIVATE);
			stream.write(loadMappingResult.toString().getBytes());

			result = true;
		} catch (IOException e2) {
			e2.printStackTrace();

			result = false;
		} finally {
			GeneralUtils.closeQuietly(stream);
		}

		return result;
	}

	public static LoadMappingResult loadSignOnPhoneOfflineMappingFromDisc() {
		FileInputStream inputStream = null;
		try {
			inputStream = AppContext.mContext.openFileInput(MAPPING_FILE_NAME);

			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

			StringBuilder stringBuilder = new StringBuilder();
			String line;
			try {
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
				}

				LoadMappingResult mappingResult = new LoadMappingResult(stringBuilder.toString());

				return mappingResult;
			} catch (IOException e1) {
				return null;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();

			return null;
		} finally {
			GeneralUtils.closeQuietly(inputStream);
		}
	}

	public static LoadMappingResult loadSignOnPhoneOfflineMappingFromResources() {
		final InputStream inputStream = AppContext.mResources.openRawResource(R.raw.signonphone_mapping);

		final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		final StringBuilder stringBuilder = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}

			final LoadMappingResult mappingResult = new LoadMappingResult(stringBuilder.toString());

			return mappingResult;
		} catch (IOException e1) {
			e1.printStackTrace();

			return null;
		} finally {
			GeneralUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * Goes through the workstep id list and deletes every file from the app
	 * data which is not in the workstep id list anymore.
	 */
	public static void deleteOldAppFiles() {

		final ArrayList<WorkstepDocument> workstepDocuments = WorkstepDocumentHandler.mWorkstepDocumentList;
		if(workstepDocuments == null) {
			return;
		}

		final File signedDocumentFolderFile = AppContext.mContext.getDir("recentWorkstepsDir", Context.MODE_PRIVATE);
		final File[] filesToDelete = signedDocumentFolderFile.listFiles(new FileFilter() {
			String fileName;

			@Override
			public boolean accept(final File pathname) {
				fileName = pathname.getName();

				for (final WorkstepDocument workstepDocument : workstepDocuments) {
					if (fileName.equalsIgnoreCase(workstepDocument.getWorkstepId())) {
						return false;
					}
				}
				return true;
			}
		});
		if (filesToDelete != null) {
			for (final File file : filesToDelete) {
				if (file.exists()) {
					AbsoluteFile.deleteRecursive(file);
				}
			}
		}

		final File filesDir = AppContext.mContext.getFilesDir();
		if(filesDir == null) {
			return;
		}
		final File[] filesToDelete2 = filesDir.listFiles(new FileFilter() {
			String fileName;

			@Override
			public boolean accept(final File pathname) {
				fileName = pathname.getName();

				for (final WorkstepDocument workstepDocument : workstepDocuments) {
					if (fileName.matches(".*_\\d+_WorkstepId_" + workstepDocument.getWorkstepIdOnServer()
							+ "(_[\\w]+)*\\.(png|PNG|jpg|JPG)")) {
						return false;
					}
				}

				if (fileName.matches(".*\\.(pdf|PDF)")) {
					return true; // always delete the pdf files here
				}

				if (fileName.matches(".*_\\d+_WorkstepId_.*[\\w]+\\.(png|PNG|jpg|JPG)")) {
					return true;
				}

				return false;
			}
		});

		if (filesToDelete2 != null) {
			for (File file : filesToDelete2) {
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

	public static void onDestroy() {
		sDefaultPublicsigdatafolder = null;
		sPublicsigdatapath = null;
		sPublicsigdatafolder = null;
	}

	/**
	 * Resolves the file referenced by the intent's data URI (or by the given
	 * path if no intent is given) into a local file in the app's files folder.
	 * 
	 * @param intent
	 *            intent carrying the data URI, may be null
	 * @param pdfFilePath
	 *            path of the file, used if no intent is given
	 * @param maxPdfFileSizeMB
	 *            maximum file size in MB; if not positive, the configured
	 *            default is used
	 * @return the local file, or null if the URI is not to be handled
	 * @throws Exception
	 *             if the file can not be resolved or is too large
	 */
	public static File loadFileFromLocalSystem(Intent intent, String pdfFilePath, int maxPdfFileSizeMB) throws Exception {
		if (maxPdfFileSizeMB <= 0) {
			maxPdfFileSizeMB = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_max_attachment_size));
		}

		// true if the file at pdfFilePath still has to be copied into the files folder
		boolean copyFromPath = false;
		String pdfOutputFileName;
		File pdfFile;
		if (intent != null) {
			final Uri uri = intent.getData();
			pdfFilePath = uri.toString();
			if (TextUtils.isEmpty(pdfFilePath)) {
				throw new Exception();
			}
			final Object[] decoded = new Object[1];
			decodeString(null, "", null, 127 + (View.combineMeasuredStates(0, 0)), decoded);
			if (pdfFilePath.startsWith(((String) decoded[0]).intern())) {
				return null;
			} else if (pdfFilePath.startsWith("content://com.google.android.gallery3d")
					|| pdfFilePath.startsWith("content://com.sec.google.android.gallery3d")
					|| pdfFilePath.startsWith("")
					|| pdfFilePath.startsWith("content://com.sec.android.gallery3d")
					|| pdfFilePath.startsWith("content://com.microsoft.skydrive.content.external")
					|| pdfFilePath.startsWith("content://com.dropbox.android")) {
				final String[] proj2 = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
				final Cursor cursor2 = AppContext.mCurrentActivity.getContentResolver().query(uri, proj2, null, null,
						null);
				cursor2.moveToFirst();
				final String mediaPath = cursor2.getString(
						cursor2.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));

				cursor2.close();

				if (mediaPath != null && !mediaPath.equals("") && !mediaPath.equals("image.jpg")) {
					pdfOutputFileName = mediaPath.substring(mediaPath.lastIndexOf("/") + 1, mediaPath.length());
				} else {
					pdfOutputFileName = "";
				}

				if (pdfOutputFileName.equals("")) {
					pdfOutputFileName = "adhoc_" + Long.toString(System.currentTimeMillis()) + "_photo.jpg";
				}

				pdfFile = new File(AppContext.mContext.getFilesDir(), pdfOutputFileName);
				pdfFile = freeFile(pdfFile);
				final InputStream is = AppContext.mCurrentActivity.getContentResolver().openInputStream(Uri.parse(pdfFilePath));
				final OutputStream fos = new BufferedOutputStream(new FileOutputStream(pdfFile));

				int BUFF_SIZE = 2048;
				final byte[] buf = new byte[BUFF_SIZE];
				int i;
				while ((i = is.read(buf)) > 0) {
					fos.write(buf, 0, i);
				}

				// close the file objects
				fos.flush();
				fos.close();
				is.close();
			} else if (pdfFilePath.startsWith("content://com.google.android.apps.photos.content")
					|| pdfFilePath.startsWith("content://com.android.providers.media.documents")
					|| pdfFilePath.startsWith("content://com.android.providers.downloads.documents")
					|| pdfFilePath.startsWith("content://com.google.android.apps.docs.storage")
					|| pdfFilePath.startsWith("content://com.google.android.apps.docs.files")
					|| pdfFilePath.startsWith("content://com.android.externalstorage.documents")) {
				final String[] proj0 = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
				final Cursor cursor0 = AppContext.mCurrentActivity.getContentResolver().query(uri, proj0, null, null, null);
				cursor0.moveToFirst();
				final String mediaPath2 = cursor0.getString(cursor0.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
				cursor0.close();
				if (mediaPath2 != null && !mediaPath2.equals("") && !mediaPath2.equals("image.jpg")) {
					pdfOutputFileName = mediaPath2.substring(mediaPath2.lastIndexOf("/") + 1, mediaPath2.length());
				} else {
					pdfOutputFileName = "";
				}
				if (pdfOutputFileName.equals("")) {
					pdfOutputFileName = "adhoc_" + Long.toString(System.currentTimeMillis()) + "_photo.jpg";
				}

				// create a File object for the output file
				pdfFile = new File(AppContext.mContext.getFilesDir(), pdfOutputFileName);
				pdfFile = freeFile(pdfFile);

				final ParcelFileDescriptor parcelFileDescriptor = AppContext.mCurrentActivity.getContentResolver().openFileDescriptor(Uri.parse(pdfFilePath), "");
				final FileDescriptor desc = parcelFileDescriptor.getFileDescriptor();
				final InputStream is = new FileInputStream(desc);

				final BufferedInputStream bis = new BufferedInputStream(is);
				final OutputStream fos = new BufferedOutputStream(new FileOutputStream(pdfFile));

				// now attempt the copy
				int BUFF_SIZE = 2048;
				final byte[] buf = new byte[BUFF_SIZE];
				int i;
				while ((i = bis.read(buf)) > 0) {
					fos.write(buf, 0, i);
				}

				// close the file objects
				fos.flush();
				fos.close();
				is.close();
				bis.close();
				parcelFileDescriptor.close();
			} else {
				if (pdfFilePath.startsWith("content:")) {
					final String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
					final Cursor cursor = AppContext.mCurrentActivity.getContentResolver().query(uri, projection, null, null,
							null);
					cursor.moveToFirst();
					pdfFilePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					cursor.close();
					if (pdfFilePath == null || pdfFilePath.equals("")) {
						throw new Exception();
					}
					pdfOutputFileName = pdfFilePath.substring(pdfFilePath.lastIndexOf("/") + 1, pdfFilePath.length());
				} else if (pdfFilePath.startsWith("file:")) {
					pdfFilePath = uri.getPath();
					pdfOutputFileName = pdfFilePath.substring(pdfFilePath.lastIndexOf("/") + 1, pdfFilePath.length());
				} else {
					SIGNificantLog.i("Significant",
							"loadFileFromLocalSystem failed, because unhandled path type. filePath: ".concat(pdfFilePath));
					throw new Exception();
				}
				if (isInsideAppDataDir(pdfFilePath)) {
					SIGNificantLog.i("Significant",
							"loadFileFromLocalSystem failed, because the path points into the app data folder. filePath: ".concat(pdfFilePath));
					throw new Exception();
				}
				copyFromPath = true;
				pdfFile = null;
			}
		} else {
			pdfOutputFileName = pdfFilePath.substring(pdfFilePath.lastIndexOf("/") + 1, pdfFilePath.length());
			pdfFile = null;
			copyFromPath = true;
		}

		final File localPdfFile = copyFromPath ? new File(pdfFilePath) : pdfFile;
		if (!localPdfFile.exists()) {
			SIGNificantLog.i("Significant", "loadFileFromLocalSystem - file does not exist");
			throw new Exception();
		}

		final long maxPdfFileSize = maxPdfFileSizeMB * 1048576L;
		final long pdfFileSize = localPdfFile.length();
		if (pdfFileSize > maxPdfFileSize) {
			throw new Exception(GenericSimpleDialog.DialogType.FILE_SIZE_EXCEEDED.toString());
		}

		pdfOutputFileName = CheckString.replaceInvalidFilenameString(pdfOutputFileName);

		if (copyFromPath) {
			final String storagePath = AppContext.mContext.getFilesDir().getAbsolutePath();
			if (pdfFilePath.startsWith(storagePath)) {
				pdfFile = new File(AppContext.mContext.getFilesDir(), "new_".concat(String.valueOf(pdfOutputFileName)));
			} else {
				pdfFile = new File(AppContext.mContext.getFilesDir(), pdfOutputFileName);
			}
			pdfFile = freeFile(pdfFile);
			copy(pdfFile, pdfFilePath, true);
		}

		return pdfFile;
	}

	private static boolean isInsideAppDataDir(String path) throws IOException {
		final File dataDir = AppContext.mContext.getFilesDir().getParentFile();
		if (dataDir == null) {
			return false;
		}
		final String base = dataDir.getCanonicalPath() + File.separator;
		final String target = new File(path).getCanonicalPath() + File.separator;
		return target.startsWith(base);
	}

	/**
	 * Copies all the sample pdf files from the local resources and assets into
	 * the public signature data folder.
	 */
	public static void copyAllSampleDocsFromRawToDisk() {
		if(PermissionsHandler.sharedInstance().hasStoragePermission()) {
			// CHECK AND CREATE FOLDERS
			final File directory = new File(sPublicsigdatapath);
			if(directory.exists()) {

			} else {
				final boolean mkdirsResult = directory.mkdirs();
				if (!mkdirsResult) {
					SIGNificantLog.d("Significant onCreate, mkdirs ging " + mkdirsResult + "");
					SIGNificantLog.e("Path: " + directory + " does not exist, show error dialog.", new Exception());

					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFOLDER_ERROR);
				}
			}

			// RAW PDFs
			if (AppContext.mResources.getBoolean(R.bool.pref_default_use_evberel_sample_pdfs)) {
				final List<File> sampleFiles = new ArrayList<File>();
				final List<InputStream> sampleStreams = new ArrayList<InputStream>();
				sampleFiles.add(new File(directory, "demo_contract_form.pdf"));
				sampleStreams.add(AppContext.mResources.openRawResource(R.raw.demo_contract));
				sampleFiles.add(new File(directory, "quickstart_guide_form.pdf"));
				sampleStreams.add(AppContext.mResources.openRawResource(R.raw.quickstart_guide));

				final String[] evberelSampleChecksums = AppContext.mResources.getStringArray(R.array.evberel_sample_pdf_md5sum);

				for(int i = 0; i < sampleFiles.size(); i++) {
					final File sampleFile = sampleFiles.get(i);
					final String identifier = AppContext.mResources.getString(R.string.pref_default_sample_pdf_md5sum_prefix) + sampleFile.getName();
					final InputStream is = sampleStreams.get(i);
					final String fileHash = evberelSampleChecksums[i];
					final String cachedHash = AppContext.mPreferences.getString(identifier, "");

					if(sampleFile.exists() == false || fileHash.length() == 0 || fileHash.equals(cachedHash) == false) {
						try {
							saveResourceFile2Disk(sampleFile, is);
							if(fileHash.length() > 0) {
								AppContext.mPreferences.putString(identifier, fileHash);
							}
						} catch (final FileNotFoundException e) {
							e.printStackTrace();
							SIGNificantLog.w("Significant onCreate, konnte " + sampleFile.toString() + " nicht finden!");
						} catch (final IOException e) {
							e.printStackTrace();
							SIGNificantLog.w("Significant onCreate, konnte " + sampleFile.toString() + " nicht schreiben!");
						}
					}
				}
			}

			// ASSETS PDFs
			AssetManager assetManager = AppContext.mContext.getAssets();

			try {
				final String dirName = AppContext.mResources.getString(R.string.pref_default_assets_sample_pdf_folder);
				final String[] assetFiles = assetManager.list(dirName);

				// For checking if the files are changed.
				MessageDigest mDigest = null;
				try {
					final Object[] decoded = new Object[1];
					decodeString(null, "", null, 126 - TextUtils.indexOf("", '0'), decoded);
					mDigest = MessageDigest.getInstance(((String) decoded[0]).intern());
				} catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
				}

				for(final String filename : assetFiles) {
					final File targetFile = new File(directory, filename);
					final InputStream contractInputStream =  assetManager.open(dirName + File.separator + filename);

					final String identifier = AppContext.mResources.getString(R.string.pref_default_sample_pdf_md5sum_prefix) + filename;

					String md5Hash = "";
					String cachedHash = "";
					if(mDigest != null) {
						byte[] buffer = new byte[8192];
						int read;
						while ((read = contractInputStream.read(buffer)) > 0) {
							mDigest.update(buffer, 0, read);
						}

						final byte[] md5sum = mDigest.digest();
						final BigInteger bigInt = new BigInteger(1, md5sum);
						md5Hash = String.format("", bigInt.toString(16)).replace(' ', '0');
						SIGNificantLog.d("DocumentImage, copyAllSampleDocsFromRawToDisk, md5sum of " + dirName + File.separator + filename
								+ ": " + md5Hash);
						cachedHash = AppContext.mPreferences.getString(identifier, "");
						mDigest.reset();
					}

					if(targetFile.exists() == false || md5Hash.length() == 0 || md5Hash.equals(cachedHash) == false) {
						SIGNificantLog.d("DocumentImage, copyAllSampleDocsFromRawToDisk, " + targetFile.getAbsolutePath() + "");

						try {
							// the stream was consumed by the digest, so the asset is opened again
							contractInputStream.close();

							saveResourceFile2Disk(targetFile,
									assetManager.open(dirName + File.separator + filename));
							if(md5Hash.length() > 0) {
								AppContext.mPreferences.putString(identifier, md5Hash);
							}
						} catch (final FileNotFoundException e) {
							e.printStackTrace();
							SIGNificantLog.w("DocumentImage, copyAllSampleDocsFromRawToDisk, konnte " + targetFile.toString()
									+ " nicht finden!");
						} catch (final IOException e) {
							e.printStackTrace();
							SIGNificantLog.w("DocumentImage, copyAllSampleDocsFromRawToDisk, konnte " + targetFile.toString()
									+ " nicht schreiben!");
						}
					} else {
						SIGNificantLog.d("DocumentImage, copyAllSampleDocsFromRawToDisk, " + targetFile.getAbsolutePath()
								+ " existiert schon.");
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decodes an encoded string constant with the cipher table and stores the
	 * result in out[0].
	 */
	private static void decodeString(int[] codes, String byteSource, String charSource, int key, Object[] out)
			throws UnsupportedEncodingException {
		final char[] chars = charSource != null ? charSource.toCharArray() : null;
		final byte[] bytes = byteSource != null ? byteSource.getBytes("ISO-8859-1") : null;
		final String result;
		synchronized (DecoderState.lock) {
			final char[] table = cipherTable;
			final int offset = cipherKeyOffset;
			if (useByteArrayKey) {
				final char[] decoded = new char[DecoderState.length = bytes.length];
				DecoderState.index = 0;
				while (DecoderState.index < DecoderState.length) {
					final int position = DecoderState.index;
					decoded[position] = (char) (table[bytes[DecoderState.length - 1 - position] + key] - offset);
					DecoderState.index = position + 1;
				}
				result = new String(decoded);
			} else if (useIntArrayKey) {
				final char[] decoded = new char[DecoderState.length = chars.length];
				DecoderState.index = 0;
				while (DecoderState.index < DecoderState.length) {
					final int position = DecoderState.index;
					decoded[position] = (char) (table[chars[DecoderState.length - 1 - position] - key] - offset);
					DecoderState.index = position + 1;
				}
				result = new String(decoded);
			} else {
				final char[] decoded = new char[DecoderState.length = codes.length];
				DecoderState.index = 0;
				while (DecoderState.index < DecoderState.length) {
					final int position = DecoderState.index;
					decoded[position] = (char) (table[codes[DecoderState.length - 1 - position] - key] - offset);
					DecoderState.index = position + 1;
				}
				result = new String(decoded);
			}
		}
		out[0] = result;
	}

}
