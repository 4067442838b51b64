/*
 * Keeps a lazily created shared instance holding the thumbnail list view and an average thumbnail
 * width. setThumbnailListView must run first; until then, show and restore calls leave the view
 * alone. Restoring reads the same two keys from a saved-state Bundle or from a map of last
 * document view data. onDestroy drops the instance, so the next sharedInstance call creates a
 * fresh one with the view unset.
 */
package com.evberel.handler;

import android.os.Bundle;
import android.view.View;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.ThumbnailListView;

import java.util.HashMap;

public class ThumbnailHandler {
	
	public int mAverageThumbnailWidth;
	public ThumbnailListView mThumbnailListView;
	private static ThumbnailHandler sharedHandler;
	
	public static ThumbnailHandler sharedInstance() {
		if (sharedHandler == null) {
			sharedHandler = new ThumbnailHandler();
		}
		return sharedHandler;
	}
	
	private ThumbnailHandler() {
		// singleton pattern
	}
	
	public void showThumbnailList() {
		// The list is shown only for a loaded document with more than one page.
		if (mThumbnailListView != null && WorkstepDocumentHandler.mWorkstepDocument != null
				&& WorkstepDocumentHandler.mWorkstepDocument.getPageNumbers() > 1) {
			mThumbnailListView.setVisibility(View.VISIBLE);
		}
	}
	
	public void setThumbnailListView() {
		mThumbnailListView = (ThumbnailListView) AppContext.mCurrentActivity.findViewById(R.id.documentview_thumbnail_listview);
	}
	
	public void onSavedInstanceState(Bundle savedInstanceState) {
		// Bundle.getInt returns 0 for a missing key, which equals View.VISIBLE.
		mAverageThumbnailWidth = savedInstanceState.getInt("average_thumbnail_width");
		if (mThumbnailListView != null) {
			mThumbnailListView.setVisibility(savedInstanceState.getInt("thumbnaillist_visibility"));
		}
	}
	
	public void onLastDocumentViewData(HashMap<String, Object> lastDocumentViewData) {
		// Unboxing throws NullPointerException if either key is missing from the map.
		mAverageThumbnailWidth = (Integer) lastDocumentViewData.get("average_thumbnail_width");
		if (mThumbnailListView != null) {
			mThumbnailListView.setVisibility((Integer) lastDocumentViewData.get("thumbnaillist_visibility"));
		}
	}
	
	public static void onDestroy() {
		sharedHandler = null;
	}
}
