/*
 * Binds each navigation drawer row for an attachment list, reusing the row view and holder from
 * the base adapter. The icon is chosen in this order: the item's own icon when there is no
 * attachment, otherwise the attachment's thumbnail, otherwise a file-type icon looked up from its
 * path. For attachments it also looks up the MIME type and the icon of an app that handles that
 * type, and shows them together in the extra line, along with the envelope name when the current
 * workstep document has envelopes. The extra container is hidden only when there is no MIME type
 * and the document has no envelopes. An exception during binding stops the binding and the view is
 * returned with whatever was already set.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.evberel.handler.FileHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AttachmentFileHandler;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.Thumbnail;
import com.evberel.workstepcontroller.Attachment;

import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class NavigationDrawerAttachmentAdapter extends NavigationDrawerAdapter {

    public NavigationDrawerAttachmentAdapter(ArrayList<NavigationDrawerItem> items) {
        super(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or recycles the row; the cast below expects it to have stored
        // a ChildViewHolder as the view's tag.
        View view = super.getView(position, convertView, parent);
        final NavigationDrawerAdapterContainer.ChildViewHolder holder = (NavigationDrawerAdapterContainer.ChildViewHolder) view.getTag();

        try {
            NavigationDrawerItem item = mItems.get(position);
            Attachment attachment = item.getAttachment();
            // Starts empty so that rows without an attachment, or whose lookup fails, count as
            // having no MIME type in the visibility checks below.
            String mimeType = "";
            Bitmap mimeTypeBitmap = null;
            // Default icon; for an attachment with a known path it is replaced by the file-type
            // icon and then used as the fallback whenever no thumbnail can be shown.
            Drawable itemIcon = ContextCompat.getDrawable(AppContext.mContext, item.getIcon());

            if (attachment == null) {
                holder.itemIcon.setImageDrawable(itemIcon);
                holder.itemIcon.setBackgroundColor(Color.TRANSPARENT);
            } else {
                if (attachment.getPath2File() != null) {
                    int iconID = AttachmentFileHandler.getIcon(attachment.getPath2File());
                    itemIcon = ContextCompat.getDrawable(AppContext.mContext, iconID);
                }

                // A thumbnail takes precedence over the file-type icon. It is drawn on black with
                // a transparent colour filter so that no tint left on a recycled view shows
                // through, and any failure while reading it falls back to the plain icon.
                try {
                    Thumbnail thumbnail = attachment.getThumbnail();
                    if ((thumbnail != null) && (thumbnail.getThumbnail() != null)) {
                        holder.itemIcon.setImageDrawable(thumbnail.getThumbnail());
                        holder.itemIcon.setBackgroundColor(Color.BLACK);
                        holder.itemIcon.setColorFilter(Color.TRANSPARENT);
                    } else {
                        holder.itemIcon.setImageDrawable(itemIcon);
                        holder.itemIcon.setBackgroundColor(Color.TRANSPARENT);
                    }
                } catch (Exception e) {
                    holder.itemIcon.setImageDrawable(itemIcon);
                    holder.itemIcon.setBackgroundColor(Color.TRANSPARENT);
                }

                try {
                    // The cast expects a BitmapDrawable; any other drawable type throws, which
                    // skips both the scaling and the MIME lookup and leaves mimeType empty.
                    BitmapDrawable intentAppIcon = (BitmapDrawable) AttachmentFileHandler.getMimeTypeIntentAppIcon(attachment.getPath2File());
                    if (intentAppIcon != null) {
                        // Dividing by 3/density is the same as multiplying by density/3: on a
                        // density-3.0 screen the bitmap keeps its intrinsic size, and on a 1.5
                        // screen a 96-pixel icon becomes 48 pixels.
                        final float intentAppIconScale = 3.0f / AppContext.mResources.getDisplayMetrics().density;
                        final int scaledWidth = (int)(intentAppIcon.getIntrinsicWidth() / intentAppIconScale);
                        final int scaledHeight = (int)(intentAppIcon.getIntrinsicHeight() / intentAppIconScale);
                        mimeTypeBitmap = Bitmap.createScaledBitmap(intentAppIcon.getBitmap(), scaledWidth, scaledHeight, false);
                    }
                    // Reached only if the icon step did not throw; mimeTypeBitmap stays null when
                    // no handling app icon was found.
                    mimeType = FileHandler.getMimeType(attachment.getPath2File());
                    final Locale currentLocale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault();
                } catch (Exception e) {
                    // A failed lookup is logged and the row is still drawn, using the empty MIME
                    // type.
                    SIGNificantLog.w("Significant", "Cannot get the mime tpye for the following path: " + attachment.getPath2File(), e);
                    e.printStackTrace();
                }
            }

            //default for all views: hide icons and texts of container
            holder.progressIcon.setVisibility(View.GONE);
            // This adapter never shows the progress or attachments icons, so they are hidden on
            // every call to clear state from a recycled row.
            holder.attachmentsIcon.setVisibility(View.GONE);

            // Example: an attachment with MIME type "application/pdf" in a document without
            // envelopes still shows the container; with no MIME type it appears only if the
            // document has envelopes.
            if ((mimeType == null || mimeType.equals("")) && !WorkstepDocumentHandler.mWorkstepDocument.hasEnvelopes()) {
                holder.extraContainer.setVisibility(View.GONE);
            } else {
                holder.extraContainer.setVisibility(View.VISIBLE);
                // Sync controls and the creation date belong to other row types and stay hidden
                // here.
                holder.syncProgressBar.setVisibility(View.GONE);
                holder.deleteIcon.setVisibility(View.GONE);
                holder.syncIcon.setVisibility(View.GONE);
                holder.creationDateText.setVisibility(View.GONE);

                //envelope
                boolean showEnvelopeInfo = false;
                String envelopeInfo = "";
                if (WorkstepDocumentHandler.mWorkstepDocument.hasEnvelopes()) {
                    try {
                        holder.openTasksText.setVisibility(View.VISIBLE);
                        holder.openTasksText.setTextColor(ContextCompat.getColor(AppContext.mContext, R.color.folder_workstep_count_color));
                        // The document reference number counts from 1, so reference 1 maps to
                        // envelope index 0. A row without an attachment throws here, which leaves
                        // the envelope text hidden.
                        envelopeInfo = WorkstepDocumentHandler.mWorkstepDocument.getEnvelopeName(attachment.getDocRefNumber() - 1);
                        holder.openTasksText.setText(envelopeInfo);
                        showEnvelopeInfo = true;
                    } catch (Exception e) {
                        showEnvelopeInfo = false;
                    }
                }
                if (!showEnvelopeInfo)
                    holder.openTasksText.setVisibility(View.GONE);

                // The MIME type is shown in the expire-date text view, with the scaled app icon as
                // its left compound drawable. The leading space added below separates the text
                // from that icon.
                if ((mimeType != null) && (!mimeType.equals(""))) {
                    holder.expireDateText.setVisibility(View.VISIBLE);
                    Drawable dImg = new BitmapDrawable(AppContext.mResources, mimeTypeBitmap);
                    holder.expireDateText.setCompoundDrawablesWithIntrinsicBounds(dImg, null, null, null);
                    mimeType = " " + mimeType;
                    holder.expireDateText.setText(mimeType);
                } else {
                    holder.expireDateText.setVisibility(View.GONE);
                }
            }
        } catch (Exception exc) {
        }

        // The view is returned even when binding threw partway, so the list always receives a row.
        return view;
    }
}
