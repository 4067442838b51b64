/*
 * Builds a plain ExpandableListView with the id android.R.id.list in onCreateView, then
 * onViewCreated finds that list (the root view itself, or a child with that id in a subclass's
 * layout), registers the fragment for child, group and long clicks, and gives it any adapter set
 * earlier. The adapter lives in mAdapter across view recreation, while mList exists only between
 * onViewCreated and onDestroyView, so calls that touch the list do nothing outside that window.
 * Short clicks go straight to the overridable on...ItemClick hooks; long clicks are first turned
 * from flat row positions into group or child positions.
 */
package androidx.core.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

/**
 * The app's fragment showing an ExpandableListView (the view with id android.R.id.list of the
 * layout a subclass inflates, or a plain ExpandableListView), the counterpart of ListFragment for
 * expandable lists. Clicks and long clicks on groups and children go to the on...Item... methods.
 */
public class ExpandableListFragment extends Fragment
		implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener,
		AdapterView.OnItemLongClickListener
{
	/**
	 * The list of the current view: null before onViewCreated and after onDestroyView.
	 */
	private ExpandableListView mList;
	/**
	 * Outlives the view, so a recreated view gets the same adapter again in onViewCreated.
	 */
	private ExpandableListAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ExpandableListView listView = new ExpandableListView(inflater.getContext());
		listView.setId(android.R.id.list);
		return listView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// With the default onCreateView the root view is the list itself; a subclass's layout is
		// searched by id instead.
		mList = (view instanceof ExpandableListView) ? (ExpandableListView) view
				: (ExpandableListView) view.findViewById(android.R.id.list);
		if (mList == null)
		{
			throw new IllegalStateException("The content of an ExpandableListFragment needs an ExpandableListView with the id android.R.id.list");
		}
		mList.setOnChildClickListener(this);
		mList.setOnGroupClickListener(this);
		mList.setOnItemLongClickListener(this);
		// Applies an adapter that was set while no view existed.
		if (mAdapter != null)
		{
			mList.setAdapter(mAdapter);
		}
	}

	@Override
	public void onDestroyView()
	{
		// Cleared before the view goes away, so later setter calls only store the adapter and no
		// longer reach a detached list.
		mList = null;
		super.onDestroyView();
	}

	public ExpandableListView getListView()
	{
		return mList;
	}

	public void setListAdapter(ExpandableListAdapter adapter)
	{
		// Kept even without a view, so it is applied once the view is created.
		mAdapter = adapter;
		if (mList != null)
		{
			mList.setAdapter(adapter);
		}
	}

	public ExpandableListAdapter getListAdapter()
	{
		return mAdapter;
	}

	/**
	 * Not stored: called while no view exists, the indicator is dropped and a later view does not
	 * get it.
	 */
	public void setGroupIndicator(Drawable groupIndicator)
	{
		if (mList != null)
		{
			mList.setGroupIndicator(groupIndicator);
		}
	}

	public void setIndicatorBounds(int left, int right)
	{
		if (mList != null)
		{
			mList.setIndicatorBounds(left, right);
		}
	}

	/**
	 * Final, so subclasses handle clicks by overriding the on...Item... hooks instead.
	 */
	@Override
	public final boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		return onChildItemClick(parent, v, groupPosition, childPosition, id);
	}

	@Override
	public final boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
	{
		return onGroupItemClick(parent, v, groupPosition, id);
	}

	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The fragment registers this listener only on mList, so parent is an ExpandableListView.
		ExpandableListView listView = (ExpandableListView) parent;
		// Converts the flat row index into a packed long holding the type, group and child; with
		// no header rows and group 0 expanded with 2 children, flat 2 is child 1 of group 0 and
		// flat 3 is group 1.
		long packedPosition = listView.getExpandableListPosition(position);
		int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
		if (ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
		{
			int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
			return onChildItemLongClick(listView, view, groupPosition, childPosition, id);
		}
		if (ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
		{
			return onGroupItemLongClick(listView, view, groupPosition, id);
		}
		// Any other packed type is not consumed, so the list handles the long click itself.
		return false;
	}

	/**
	 * A child was clicked; true if the click was handled.
	 */
	public boolean onChildItemClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		// The default handles nothing, so the list's own click handling goes ahead.
		return false;
	}

	public boolean onChildItemLongClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		return false;
	}

	/**
	 * A group was clicked; false lets the list expand or collapse it.
	 */
	public boolean onGroupItemClick(ExpandableListView parent, View v, int groupPosition, long id)
	{
		return false;
	}

	public boolean onGroupItemLongClick(ExpandableListView parent, View v, int groupPosition, long id)
	{
		return false;
	}
}
