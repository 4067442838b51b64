/*
 * Captures the current activity's whole window as a PNG and writes it to one of two fixed files,
 * picked by issueReportStyle. It returns that file, or null after deleting the file if any step
 * fails.
 */
package com.evberel.helper;

import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public class ScreenshotHelper {

	public static File generateAppScreenshot(boolean issueReportStyle)
	{
		File screenShotFile;

		if (issueReportStyle) {
			screenShotFile = AbsoluteFile.getAbsoluteInternalAppDirPath2IssueReportScreenshot();
		} else {
			screenShotFile = AbsoluteFile.getAbsoluteInternalAppDirPath2AppScreenshot();
		}

		Bitmap screenShotBitmap = null;
		FileOutputStream fos = null;

		try {			
			if (!screenShotFile.exists())
				screenShotFile.createNewFile();

	        View root = AppContext.mCurrentActivity.getWindow().getDecorView().getRootView();

	        // The drawing cache is on only for the capture; createBitmap copies it so the bitmap
	        // stays usable after the cache is turned off.
	        root.setDrawingCacheEnabled(true);
	        screenShotBitmap = Bitmap.createBitmap(root.getDrawingCache());
	        root.setDrawingCacheEnabled(false);

	        fos = new FileOutputStream(screenShotFile);
	        screenShotBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
	        
			
			return screenShotFile;
		} catch (Exception e) {
			e.printStackTrace();
			screenShotFile.delete();
			return null;
		} finally {
			// Runs on success and on failure alike, freeing the bitmap and closing the stream,
			// which may still be null.
			Bitmaps.dumpBitmap(screenShotBitmap);
			GeneralUtils.closeQuietly(fos);
		}
	}
}
