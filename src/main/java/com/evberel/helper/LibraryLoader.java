package com.evberel.helper;

import android.content.Context;
import android.view.MotionEvent;

import com.evberel.signature_sdk.R;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.Provider;

/**
 * Loads jars shipped as raw resources through DexClassLoader. The loaded provider and classes are
 * cached in static fields for later calls.
 */
public class LibraryLoader {
	/** The bouncy castle provider. */
	private static Provider bouncyCastleProvider = null;

	/** The spen library class. */
	private static Class<?> spenLibraryClass = null;

	/** The s draw library class. */
	private static Class<?> sDrawLibraryClass = null;

	/** The files class. */
	private static Class<?> filesClass = null;

	/**
	 * Gets the bouncy castle provider.
	 * 
	 * @param context
	 *            the context
	 * @return the bouncy castle provider
	 * @throws ClassNotFoundException
	 *             the class not found exception
	 * @throws InstantiationException
	 *             the instantiation exception
	 * @throws IllegalAccessException
	 *             the illegal access exception
	 */
	public static Provider getBouncyCastleProvider(final Context context)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {

		// The provider is built once. Later calls return the cached provider and ignore the
		// context.
		if (LibraryLoader.bouncyCastleProvider == null) {
			final File bouncyCastleFile = new File(context.getDir(
					"dex_bouncycastle", Context.MODE_PRIVATE),
					"bcprov_jdk15on_150.jar");

			// The jar is copied out of the raw resources only if the file is missing. An existing
			// file is reused.
			if (bouncyCastleFile.exists() == false) {
				try {
					copyRawResource(context, R.raw.bcprov_jdk15on_150, bouncyCastleFile);
				} catch (final IOException e) {
					// The error is printed and the partial file removed. Loading below still runs
					// on whatever file exists.
					bouncyCastleFile.delete();
					e.printStackTrace();
				}
			}

			// Optimized output goes to a separate private directory, and the app class loader is
			// the parent.
			final DexClassLoader dexClassLoader = new DexClassLoader(
					bouncyCastleFile.getAbsolutePath(), context.getDir(
							"outdex_bouncycastle", Context.MODE_PRIVATE)
							.getAbsolutePath(), null, context.getClassLoader());

			final Class<?> libProviderClass = dexClassLoader
					.loadClass("org.bouncycastle.jce.provider.BouncyCastleProvider");

			LibraryLoader.bouncyCastleProvider = (Provider) libProviderClass
					.newInstance();
		}
		return LibraryLoader.bouncyCastleProvider;
	}

	/**
	 * Checks if is event spen.
	 * 
	 * @param event
	 *            the event
	 * @return true, if is event spen
	 * @throws Exception
	 *             the exception
	 */
	public static boolean isEventSpen(final MotionEvent event) throws Exception {
		// This stays false until loadSpenLibraries has run through isSupportedModelSpen or
		// copyFiles. This method never loads the jar itself.
		boolean spenEvent = false;
		if (spenLibraryClass != null) {
			// create the SPenEvent
			final Method getEventMethod = spenLibraryClass.getMethod(
					"getEvent", MotionEvent.class);
			// getEvent is static, hence the null receiver.
			final Object sPenEvent = getEventMethod.invoke(null, event);
			// check if pen event or not
			final Method isPenMethod = sPenEvent.getClass().getMethod("isPen");
			spenEvent = (Boolean) isPenMethod.invoke(sPenEvent);
		}

		return spenEvent;
	}

	/**
	 * Checks if is supported model spen.
	 * 
	 * @param context
	 *            the context
	 * @return true, if is supported model spen
	 * @throws Exception
	 *             the exception
	 */
	public static boolean isSupportedModelSpen(final Context context)
			throws Exception {

		LibraryLoader.loadSpenLibraries(context);

		final Method getIsSupportedModelMethod = sDrawLibraryClass
				.getMethod("isSupportedModel");
		final boolean isSupportedSPenModel = (Boolean) getIsSupportedModelMethod
				.invoke(null);
		return isSupportedSPenModel;
	}

	/**
	 * Copies a raw resource into the file, closing both streams also when the copy fails.
	 */
	private static void copyRawResource(final Context context, final int resId, final File file)
			throws IOException {
		try (BufferedInputStream bis = new BufferedInputStream(
				context.getResources().openRawResource(resId));
				OutputStream fOut = new BufferedOutputStream(new FileOutputStream(file))) {
			final byte[] buffer = new byte[8 * 1024];
			int bytesRead = 0;
			// Copies in 8 * 1024 = 8192 byte chunks until read returns -1 at end of stream.
			while ((bytesRead = bis.read(buffer, 0, buffer.length)) > 0) {
				fOut.write(buffer, 0, bytesRead);
			}
		}
	}

	/**
	 * Copy files.
	 * 
	 * @param context
	 *            the context
	 * @param from
	 *            the from
	 * @param to
	 *            the to
	 * @throws Exception
	 *             the exception
	 */
	public static void copyFiles(final Context context, final File from,
			final File to) throws Exception {
		// Files is loaded from the same jar as the pen classes, so that jar must be loaded first.
		// Exceptions thrown by the copy arrive wrapped in InvocationTargetException.
		LibraryLoader.loadSpenLibraries(context);
		// copy the files with the guava Files.copy-method
		final Method copyFileMethod = LibraryLoader.filesClass.getMethod(
				"copy", File.class, File.class);
		copyFileMethod.invoke(null, from, to);
	}

	/**
	 * Load spen libraries.
	 * 
	 * @param context
	 *            the context
	 * @throws Exception
	 *             the exception
	 */
	private static void loadSpenLibraries(final Context context)
			throws Exception {

		// Reloads when any of the three is missing. A failure part-way leaves the earlier fields
		// set, and the next call builds a new loader and reloads all three.
		if (LibraryLoader.filesClass == null
				|| LibraryLoader.spenLibraryClass == null
				|| LibraryLoader.sDrawLibraryClass == null) {

			final File spenLibraryFile = new File(context.getDir("dex_spen",
					Context.MODE_PRIVATE), "libspen23.jar");

			if (spenLibraryFile.exists() == false) {
				try {
					copyRawResource(context, R.raw.libspen23, spenLibraryFile);
				} catch (final IOException e) {
					spenLibraryFile.delete();
					e.printStackTrace();
				}
			}

			final DexClassLoader dexClassLoader = new DexClassLoader(
					spenLibraryFile.getAbsolutePath(), context.getDir(
							"outdex_spen", Context.MODE_PRIVATE).getAbsolutePath(),
					null, context.getClassLoader());

			LibraryLoader.spenLibraryClass = dexClassLoader
					.loadClass("com.samsung.spen.lib.input.SPenLibrary");

			LibraryLoader.sDrawLibraryClass = dexClassLoader
					.loadClass("com.samsung.sdraw.SDrawLibrary");

			LibraryLoader.filesClass = dexClassLoader
					.loadClass("com.google.common.io.Files");
		}
	}
}
