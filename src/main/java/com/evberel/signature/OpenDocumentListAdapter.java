/*
 * Feeds a fixed list of options to an Android list view: an entry to open a file, an optional
 * entry to create from a template, and an import help entry. showTemplatesEntry decides both the
 * row count and the text each position shows, so getCount and getView must stay in step. Rows
 * reuse inflated views through ViewHolder tags, and a single expander bitmap, decoded once, is
 * shared by every row.
 */
package com.evberel.signature;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;

public class OpenDocumentListAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private Bitmap icon;
    private boolean showTemplatesEntry;

    /**
     * documentImage serves only as the context for the inflater; the icon is loaded right away so
     * every row created later can use it.
     */
    public OpenDocumentListAdapter(DocumentImage documentImage, boolean showTemplatesEntry) {
        inflater = LayoutInflater.from(documentImage);
        this.showTemplatesEntry = showTemplatesEntry;

        loadIcon();
    }

    private void loadIcon() {
        icon = BitmapFactory.decodeResource(AppContext.mResources,
                R.drawable.expander_ic_minimized);
    }

    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row view inflates the layout and caches its child views in a holder; a recycled
        // view takes the holder back from its tag instead of looking the views up again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.open_document_entry,
                    null);

            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.expander_icon);
            holder.icon.setImageBitmap(icon);
            holder.text = (TextView) convertView.findViewById(R.id.open_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.icon.setTag(position);

        // With templates, position 0 opens a file, 1 creates from a template and 2 shows import
        // help; without them, 0 opens a file and 1 shows import help.
        if (showTemplatesEntry) {
            if (position == 0) {
                holder.text.setText(AppContext.mResources.getString(
                        R.string.dialog_openlist_open_file));
            } else if (position == 1) {
                holder.text.setText(AppContext.mResources.getString(
                        R.string.dialog_openlist_create_from_template));
            } else {
                holder.text.setText(AppContext.mResources.getString(
                        R.string.dialog_openlist_import_help));
            }
        } else {
            if (position == 0) {
                holder.text.setText(AppContext.mResources.getString(
                        R.string.dialog_openlist_open_file));
            } else {
                holder.text.setText(AppContext.mResources.getString(
                        R.string.dialog_openlist_import_help));
            }
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The item is just the boxed position, so callers act on the index rather than on a data
     * object.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public int getCount() {
        if (showTemplatesEntry)
            return 3;
        return 2;
    }

    /**
     * Changes the row count and texts, but the list redraws only after the caller invokes
     * notifyDataSetChanged.
     */
    public void setShowTemplatesEntry(boolean showTemplatesEntry) {
        this.showTemplatesEntry = showTemplatesEntry;
    }


    static class ViewHolder {
        TextView text;
        ImageView icon;
    }
}
