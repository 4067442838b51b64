/*
 * Base for the drawer's list tabs: it holds the item list, the tab mode and the link to a
 * NavigationDrawerAdapter, while subclasses supply the adapter, the icon and the update logic. On
 * creation the mode is read back from the arguments and the list is reset. Once the activity
 * exists, setListAdapter runs first and then update. Items are filtered by mode as they are added,
 * and an empty list is padded with a placeholder item, a step listChanged skips for the template
 * tab.
 */
package com.evberel.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;

import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.adapters.NavigationDrawerAdapter;

import java.util.ArrayList;

public abstract class NavigationDrawerTabFragment extends ListFragment {
	protected ArrayList<NavigationDrawerItem> mItems;

	static final String MODE_KEY = "MODE";

	/**
	 * Mode values also serve as indexes into the tab title array; M_HIGHEST_MODE equals the last
	 * one, attachments.
	 */
	public static final byte M_MODE_FILES = 0;
	public static final byte M_MODE_TEMPLATE = 1;
	public static final byte M_MODE_SYNC = 2;
	public static final byte M_MODE_TASKS = 3;
	public static final byte M_MODE_ATTACHMENTS = 4;
	public static final byte M_HIGHEST_MODE = 4;

	protected byte mCurMode;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Restores mCurMode before anything uses it; initializeArrayList then drops any list a
		// factory built, so update has to refill the contents.
		this.retainData();
	
		initializeArrayList();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){
      
        return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onAttach(Context context){
		super.onAttach(context);
	}
	  
	@Override
	public void onDetach() {
		super.onDetach();
	}
 
	@SuppressLint("NewApi")
	@Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // The adapter is set first because listChanged, which update implementations call, does
        // nothing while no adapter is set.
        this.setListAdapter();
        this.update();
    }
	
	public abstract void setListAdapter();
	
	public String getTitle()
    {
		if(AppContext.mResources == null)
		{
			return "..........";
		}

    	// Example: mode 4 picks the fifth title; the array needs an entry for every mode in use.
    	return AppContext.mResources.getStringArray(R.array.array_tab_titles)[mCurMode];
    }
	
	/**
	 * Linear scan that returns the first item whose id equals the argument, or null when none
	 * matches.
	 */
	public NavigationDrawerItem GetbyId(String id) {
		for (NavigationDrawerItem item : mItems) {
			if (item.getId().equals(id)) {
				return item;
			}
		}
		return null;
	}
	
	public abstract void update(); 
	
	public void setItems(ArrayList<NavigationDrawerItem> items){
		// Replaces the whole list; a null or empty input, or one where no item passes the addItem
		// filter, leaves a single placeholder item.
		if (items != null && !items.isEmpty()){
			initializeArrayList();
			for (NavigationDrawerItem item : items) {
				addItem(item);
			}
			
			if (mItems.isEmpty()) {
				// set default one
				mItems.add(new NavigationDrawerItem());
			}
		}
		else
		{ // add default one
			initializeArrayList();
			mItems.add(new NavigationDrawerItem());
		}
		
		if(this.getListAdapter() != null){
			((NavigationDrawerAdapter)this.getListAdapter()).setItemList(mItems);
		}
	}
	
	public ArrayList<NavigationDrawerItem> getItems()
	{
		return mItems;
	}
		
	public abstract Drawable getDrawable();
	
	public byte getCurMode()
	{
		return mCurMode;
	}
	
	public void setCurMode(byte mode)
	{
		mCurMode = mode;
	}
	
	/**
	 * Adds the item if its type matches the current mode or is -1.
	 */
	public void addItem(NavigationDrawerItem item)
	{
		// Example: in attachments mode (4), items of type 4 or -1 are kept and an item of type 0
		// is dropped without notice.
		if(item.getType() == mCurMode || item.getType() == -1){
			mItems.add(item);
		}
	}
	   
	protected void initializeArrayList() 
	{
		mItems = new ArrayList<>();
	}
	
	protected void listChanged()
	{
		if( this.getListAdapter() != null)
		{
			NavigationDrawerAdapter adapter	= (NavigationDrawerAdapter)this.getListAdapter();

			// special case: if the list is empty, add a blank placeholder item
			if (!(this instanceof TemplateTabFragment) && mItems.isEmpty()) {
				mItems.add(new NavigationDrawerItem());
			}
			
			adapter.setItemList(mItems);	
			adapter.notifyDataSetChanged();
			
			try {			
				// getListView throws while the fragment's view has not been created; the failure
				// is ignored because the adapter already holds the new list.
				this.getListView().invalidateViews();				
			} catch (Exception ex) {
				// ignored
			}		
		}	
	}
	
	protected void retainData()
	{
		Bundle state = this.getArguments();
		if(state != null){
			// A bundle without the key yields 0, the files mode; with no arguments at all,
			// mCurMode keeps its current value.
			this.mCurMode = state.getByte(MODE_KEY);
		}
	}
}
