/*
 * Opens attachment files in another app and chooses icons for them from their MIME type, which
 * FileHandler derives from the file path. A missing MIME type is replaced by an empty string, so
 * the icon lookups still return the generic attachment drawable or null. Opening uses the current
 * activity from AppContext and falls back to an error dialog when no app can view the file.
 */
package com.evberel.helper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;

import java.io.File;
import java.util.List;

public class AttachmentFileHandler {

    public static void startIntentByMimeType(File file) {
        try {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            SIGNificantFileProvider.prepareViewIntentForShareFile(viewIntent, file);
            AppContext.mCurrentActivity.startActivity(viewIntent);
        } catch (ActivityNotFoundException anfe) {
            SIGNificantLog.e("No activity found for this attachment file!", anfe);
            Bundle dialogArguments = new Bundle();
            dialogArguments.putString("attachment_name", file.getName());
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ERROR_ACTIVITY_NOT_FOUND, dialogArguments);
        }
    }

    public static int getIcon(String path) {
        String mimeType = FileHandler.getMimeType(path);
        return getMimeIcon(mimeType != null ? mimeType : "");
    }

    /**
     * Substring checks run in order and the first match wins, so the order decides the icon:
     * "text/html" hits web before text, "text/x-python" hits script before document, and
     * "application/pdf" hits pdf before the broader application check that maps to archive. An
     * empty string matches nothing and gets tab_attach.
     */
    private static int getMimeIcon(String mimeType) {

        if (mimeType.contains("audio")) {
            return R.drawable.ic_mime_audio;
        } else if (mimeType.contains("video")) {
            return R.drawable.ic_mime_video;
        } else if (mimeType.contains("iso")) {
            return R.drawable.ic_mime_iso;
        } else if (mimeType.contains("exe")) {
            return R.drawable.ic_mime_exe;
        } else if (mimeType.contains("html") || mimeType.contains("web")) {
            return R.drawable.ic_mime_web;
        } else if (mimeType.contains("calendar")) {
            return R.drawable.ic_mime_calendar;
        } else if (mimeType.contains("vcard")) {
            return R.drawable.ic_mime_vcard;
        } else if (mimeType.contains("text/x") || mimeType.contains("css")) {
            return R.drawable.ic_mime_script;
        } else if (mimeType.contains("text") || mimeType.contains("office") || mimeType.contains("document")) {
            return R.drawable.ic_mime_document;
        } else if (mimeType.contains("pdf")) {
            return R.drawable.ic_mime_pdf;
        } else if (mimeType.contains("application")) {
            return R.drawable.ic_mime_archive;
        } else if (mimeType.contains("image")) {
            return R.drawable.ic_mime_image;
        } else {
            return R.drawable.tab_attach;
        }
    }

    public static Drawable getMimeTypeIntentAppIcon(String filePath) {
        String mimeType = FileHandler.getMimeType(filePath);
        return loadMimeTypeAppIcon(mimeType != null ? mimeType : "");
    }

    private static Drawable loadMimeTypeAppIcon(String mimeType) {
        Drawable icon = null;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType(mimeType);
            final PackageManager pm = AppContext.mContext.getPackageManager();
            // The list holds every activity that can view this MIME type, and resolveActivity
            // picks the one the system would use.
            List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
            // A zero match value takes the icon of the first queried activity; otherwise the
            // resolved activity's own icon is used.
            if (resolveInfo.match == 0) {
                //get first possible intent from list
                icon = list.get(0).loadIcon(pm);
            } else {
                //get default intent
                icon = resolveInfo.loadIcon(pm);
            }

        } catch (Exception e) {
            return null;
        }
        if (icon == null) {
            return null;
        }

        return icon;
    }

}
