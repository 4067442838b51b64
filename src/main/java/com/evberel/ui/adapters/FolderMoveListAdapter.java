/*
 * Lists folder names with ArrayAdapter's default row binding, and disables every row whose text
 * equals an entry in the excluded list. Disabled rows cannot be selected, and their view is drawn
 * disabled.
 */
package com.evberel.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evberel.helper.AppContext;

import java.util.ArrayList;

/**
 * Displays a list of folders, mark some as disabled
 */

public class FolderMoveListAdapter extends ArrayAdapter<String> {
	
	//fields
	
	private ArrayList<String> mExcludedFolders;

	
	//constructors
	
	public FolderMoveListAdapter(int resource, ArrayList<String> objects) {
		super(AppContext.mCurrentActivity, resource, objects);
	}
	
	
	//methods
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = super.getView(position, convertView, parent);
		
		// Disabling the view as well gives it the disabled look; isEnabled alone only blocks
		// selection.
		item.setEnabled(isEnabled(position));
		
		return item;
	}

	@Override
	public boolean isEnabled(int position) {
		String text = this.getItem(position);
		
		// With no excluded list set, every folder is enabled. The match is an exact,
		// case-sensitive String.equals.
		if(mExcludedFolders != null) {
			for (String s : mExcludedFolders) {
				if (s.equals(text))
					return false;
			}
		}
		
		return true;
	}

	
	//Getters/Setters
	public ArrayList<String> getExcludedFolderList() {
		return mExcludedFolders;
	}

	public void setExcludedFolderList(ArrayList<String> excludedFolders) {
		this.mExcludedFolders = excludedFolders;
	}

}
