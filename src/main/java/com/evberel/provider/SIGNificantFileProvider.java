package com.evberel.provider;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.evberel.handler.FileHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * File provider with helper functions that prepare Intents for sharing files with other Apps
 * or for receiving a file from another App.
 * Files to share are copied into a shared folder in the cache directory first.
 */
public class SIGNificantFileProvider extends FileProvider {

    /**
     * Prepares an ACTION_VIEW Intent so that the given File can be opened by other Apps
     *
     * @param intent  An Intent with action ACTION_VIEW
     * @param fileToSend  The File to share
     */
    public static void prepareViewIntentForShareFile(Intent intent, File fileToSend) {

        if(intent == null) {
            return;
        }

        // The action must be non-null; this check runs outside the try below.
        if(!intent.getAction().equals(Intent.ACTION_VIEW)) {
            return;
        }

        if(fileToSend == null) {
            return;
        }

        try {

            // Copy file to SIGNificant shared directory
            File sharedFile = copySharedFile(fileToSend);

            if(sharedFile == null) {
                return;
            }

            // The type comes from the original path. The copy keeps the same name because no
            // fileName is passed.
            String fileMimeType = FileHandler.getMimeType(fileToSend.getAbsolutePath());

            if(fileMimeType == null) {
                // The wildcard type lets any app that accepts arbitrary content offer to open it.
                fileMimeType = "*/*";
            }

            // Any failure here is only logged, and the intent is left without data.
            Uri fileUri = FileProvider.getUriForFile(
                    AppContext.mContext,
                    GeneralUtils.getProviderAuthority(),
                    sharedFile);

            intent.setDataAndType(fileUri, fileMimeType);
            // Grants the receiving app read and write access to this URI only.
            intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        } catch (Exception e) {
            SIGNificantLog.w("Preparing intent for file sharing (ACTION_VIEW) failed with exception: ", e);
        }

    }

    /**
     * Prepares an ACTION_SEND Intent so that the given File can be sent to other Apps
     *
     * @param intent  An Intent with action ACTION_SEND or ACTION_SEND_MULTIPLE
     * @param fileToSend  The File to share
     */
    public static void prepareSendIntentForShareFile(Intent intent, File fileToSend) {
        ArrayList<File> filesToSend = new ArrayList<>();
        filesToSend.add(fileToSend);
        prepareSendIntentForShareFiles(intent, filesToSend);
    }

    /**
     * Prepares an ACTION_SEND or ACTION_SEND_MULTIPLE Intent so that the given Files can be sent to other Apps
     *
     * @param intent  An Intent with action ACTION_SEND or ACTION_SEND_MULTIPLE
     * @param filesToSend  The Files to share
     */
    public static void prepareSendIntentForShareFiles(Intent intent, ArrayList<File> filesToSend) {

        if(intent == null) {
            return;
        }

        if(filesToSend == null) {
            return;
        }

        if(filesToSend.size() <= 0) {
            return;
        }

        // The action must be non-null; this check runs outside the try below.
        if(!intent.getAction().equals(Intent.ACTION_SEND) &&
                !intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
            return;
        }

        try {

            ArrayList<Uri> filesToSendUris = new ArrayList<>();

            // Files that fail to copy are skipped; the rest are still shared.
            for(File fileToSend : filesToSend) {

                // Copy file to SIGNificant shared directory
                File sharedFile = copySharedFile(fileToSend);

                if(sharedFile != null) {
                    Uri fileUri = FileProvider.getUriForFile(
                            AppContext.mContext,
                            GeneralUtils.getProviderAuthority(),
                            sharedFile);

                    filesToSendUris.add(fileUri);
                }
            }

            if(filesToSendUris.size() <= 0) {
                return;
            }

            // The action follows the URI count, not the caller's choice. ACTION_SEND expects a
            // single Uri in EXTRA_STREAM, and ACTION_SEND_MULTIPLE expects a list.
            if(filesToSendUris.size() == 1) {

                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, filesToSendUris.get(0));

            } else {

                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesToSendUris);

            }

            intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        } catch (Exception e) {
            SIGNificantLog.w("Preparing intent for file sharing (ACTION_SEND) failed with exception: ", e);
        }

    }

    /**
     * Created on demand under the cache directory; the result of mkdirs is not checked.
     */
    public static File getSharedFolder() {

        File dir = new File(AppContext.mContext.getCacheDir() +
                File.separator + "sharedFiles");

        if(!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    public static File copySharedFile(File file) {
        return copySharedFile(file, null);
    }

    /**
     * Copies a File to the SIGNificant shared Folder in order to share it properly.
     *
     * @param file  File to be shared
     * @param fileName  Filename of the desired shared File
     *
     * @return  Returns a shared file instance
     */
    public static File copySharedFile(File file, String fileName) {

        if(file == null) {
            return null;
        }

        File sharedDirectory = getSharedFolder();

        // An exact path comparison. A file directly inside the shared folder is returned as is,
        // without a copy.
        if(sharedDirectory.getAbsolutePath().equals(file.getParent())) {

            // File is already in the shared directory, further handling is not required
            return file;

        } else {

            if(TextUtils.isEmpty(fileName)) {
                // Two sources with the same name map to the same target path in the shared folder.
                fileName = file.getName();
            }

            File sharedFile = new File(sharedDirectory, fileName);

            try {
                FileHandler.copyUsingGoogleCommonLibrary(file, sharedFile);
            } catch (IOException ioException) {
                SIGNificantLog.w("SIGNificantFileProvider: Error while copying file for sharing: " +
                        file, ioException);
                // Null tells callers the copy failed; they skip the file or return early.
                sharedFile = null;
            }

            return sharedFile;
        }

    }

    /**
     * Prepares the given Intent with an output Uri in the cache directory so that a File can be received into it
     *
     * @param intentToPrepare Intent that is used in order to receive a File
     * @param fileName Name of the File to receive
     * @return Returns the output File
     */
    public static File prepareIntentForReceivedFile(Intent intentToPrepare, String fileName) {

        if(intentToPrepare == null) {
            return null;
        }

        try {

            File dir = new File(AppContext.mContext.getCacheDir() +
                    File.separator + "receivedFiles");

            if(!dir.exists()) {
                dir.mkdirs();
            }

            // The file is not created here. The app that receives the intent writes to the URI.
            File outputFile = new File(dir + File.separator + fileName);

            Uri outputUri = FileProvider.getUriForFile(
                    AppContext.mContext,
                    GeneralUtils.getProviderAuthority(),
                    outputFile);

            // EXTRA_OUTPUT tells the receiving app, such as a camera, where to write its result.
            intentToPrepare.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            intentToPrepare.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            return outputFile;

        } catch (Exception e) {
            SIGNificantLog.w("Preparing intent for file sharing failed with exception: ", e);
        }

        // Reached only after an exception; callers get null.
        return null;
    }


}
