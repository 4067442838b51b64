/*
 * Lists the attachments of the current workstep as a tab in the navigation drawer and opens one
 * when it is tapped. newInstance fixes the tab mode to the attachments value and stores it in the
 * arguments. onCreateView inflates the shared tab layout and gives its top bar a setup listener.
 * update, which the base class calls once the activity exists, attaches the adapter, rebuilds the
 * item list from the workstep and refreshes both the list and the top bar. Top bar settings come
 * from an SDK listener registered for the attachment list mode when there is one, otherwise from
 * resource defaults.
 */
package com.evberel.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.listeners.NavigationDrawerTopBarButtonSetupListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawer;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.NavigationDrawerTopBar;
import com.evberel.ui.adapters.NavigationDrawerAttachmentAdapter;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.WorkStepInformation;

public class AttachmentTabFragment extends NavigationDrawerTabFragment{
	private NavigationDrawerTopBar topBar;

	public static AttachmentTabFragment newInstance(){
		AttachmentTabFragment attachmentTabFragment = new AttachmentTabFragment();
		// The mode goes into the arguments so the base onCreate can restore it through retainData
		// after the system recreates the fragment.
		attachmentTabFragment.mCurMode = NavigationDrawerTabFragment.M_MODE_ATTACHMENTS;
		attachmentTabFragment.initializeArrayList();
		Bundle args = new Bundle();
		args.putByte(MODE_KEY,attachmentTabFragment.mCurMode);
		attachmentTabFragment.setArguments(args);
		
		return attachmentTabFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){
		
		View v = inflater.inflate(R.layout.navigation_drawer_tab_fragment_layout,container,false);
		
		topBar = (NavigationDrawerTopBar)v.findViewById(R.id.navigation_drawer_tab_fragment_topbar);
        if(topBar != null) {
			// Fetched once for each view creation; each callback below defers to it when it is
			// present and falls back to a local default otherwise.
			final NavigationDrawerTopBarSetupListener modeListener = SdkManager.sharedInstance().getNavigationDrawerTopBarSetupListenerForMode(NavigationDrawerModes.AttachmentList);
			
			topBar.setSetupListener(new NavigationDrawerTopBarSetupListener() {
				
				@Override
				public boolean shouldTitleBarBeUsed() {
					if (modeListener != null) {
						return modeListener.shouldTitleBarBeUsed();
					}
					// The default comes from a boolean resource, so it can be changed in resources
					// without touching this code.
					return AppContext.mResources.getBoolean(R.bool.pref_default_attachment_fragment_show_nav_title);
				}
				
				@Override
				public String getTitleText() {
					if (modeListener != null) {
						return modeListener.getTitleText();
					}
					return AppContext.mResources.getString(R.string.attachments_list);
				}
				
				@Override
				public boolean shouldTitleBarDividerBeUsed() {
					if (modeListener != null) {
						return modeListener.shouldTitleBarDividerBeUsed();
					}
					return true;
				}
				
				@Override
				public NavigationDrawerTopBarButtonSetupListener getStartTitleButtonSetupListener() {
					// Always returns a non-null listener: when there is no SDK listener, or it
					// yields null, a do-nothing button replaces it.
					NavigationDrawerTopBarButtonSetupListener topBarButtonListener = null;
					if (modeListener != null) {
						topBarButtonListener = modeListener.getStartTitleButtonSetupListener();
					}
					
					// Use empty listener if none is defined.
					if (topBarButtonListener == null) {
						topBarButtonListener = new NavigationDrawerTopBarButtonSetupListener() {
							
							@Override
							public void executeTitleButtonClick() {
								// Do nothing
							}
							
							@Override
							public boolean shouldTitleButtonBeUsed() {
								return false;
							}
							
							@Override
							public int getTitleButtonImageResource() {
								// -1 as the image resource goes together with
								// shouldTitleButtonBeUsed returning false, so the button is
								// reported as unused.
								return -1;
							}
						};
					}
					
					return topBarButtonListener;
				}
				
				@Override
				public NavigationDrawerTopBarButtonSetupListener getEndTitleButtonSetupListener() {
					// Same fallback as the start button, built as a separate instance.
					NavigationDrawerTopBarButtonSetupListener topBarButtonListener = null;
					if (modeListener != null) {
						topBarButtonListener = modeListener.getEndTitleButtonSetupListener();
					}
					
					// Use empty listener if none is defined.
					if (topBarButtonListener == null) {
						topBarButtonListener = new NavigationDrawerTopBarButtonSetupListener() {
							
							@Override
							public void executeTitleButtonClick() {
								// Do nothing
							}
							
							@Override
							public boolean shouldTitleButtonBeUsed() {
								return false;
							}
							
							@Override
							public int getTitleButtonImageResource() {
								return -1;
							}
						};
					}
					
					return topBarButtonListener;
				}
			});
		}
		
		return v;
	}
	private void loadAttachments() {
		// Starts from a fresh list on every call, so repeated updates do not duplicate entries;
		// each item pairs an attachment with its workstep.
		initializeArrayList();
		// reload attachments list
		final WorkstepDocument aktWorkstep = NavigationDrawer.getAktWorkstep();
		// With no current workstep, or no attachments, the list stays empty and listChanged then
		// adds the placeholder item.
		if (aktWorkstep != null) {
			final WorkStepInformation workstepInfo = aktWorkstep.getWorkstepInfo();
			if (workstepInfo != null) {
				if (workstepInfo.mAttachments != null && !workstepInfo.mAttachments.isEmpty()) {
					for(final Attachment tmp : aktWorkstep.mWorkstepInfo.mAttachments) {
						mItems.add(new NavigationDrawerItem(tmp, aktWorkstep));
					}
				}
			}
		}
	}
	
	@Override
	public void update() {
		// On the first update the adapter may not exist yet; it is created around the current
		// mItems, which loadAttachments then replaces with a new list that listChanged hands to
		// the adapter.
		if (getListAdapter() == null) {
			setListAdapter();
		}
		loadAttachments();
		listChanged();
		
		if(topBar != null) {
			topBar.update();
		}
	}
	@Override
	public Drawable getDrawable() {
		// Returns null while the shared resources are unset, before any drawable lookup.
		if(AppContext.mResources == null) {
			return null;
		}
		return ContextCompat.getDrawable(AppContext.mContext, R.drawable.tab_attach);
	}
	@Override
	public void setListAdapter() {
		setListAdapter(new NavigationDrawerAttachmentAdapter(mItems));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		NavigationDrawerItem wsi = (NavigationDrawerItem)l.getItemAtPosition(position);
		 // no attachment
		if(wsi == null)  
		{	
			return;
		}
		switch(wsi.getType()){
		case -1: // special case -> no attachment to be viewed at this tab
			return; 
		default:
			// Every type other than the placeholder -1 is treated as an attachment item and opened
			// through the shared handler.
			AttachAndAppendHandler.showAttachment(wsi.getAttachment());
			break;
		
		}
	}
}
