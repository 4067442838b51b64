/*
 * Shows folders and their worksteps as an expandable navigation-drawer list, with a search view,
 * an optional category multi-selection spinner and a context menu of folder and workstep actions.
 * Data flows from FolderHandler.sFolderList through reloadFolders into workstepLists, which
 * refreshAdapter hands to a NavigationDrawerWorkstepAdapter; update() is the entry point that
 * rebuilds both. The searchActive flag is shared by the search callbacks, the context menu,
 * openWorkstep and onDetach, and switches the adapter between startSearching and stopSearching.
 * Folder and workstep actions do not change data here: they pack a Folder or workstep ids into a
 * Bundle and open a numbered dialog on AppContext.mCurrentActivity. Lifecycle order matters:
 * onCreate reads the mode, onCreateView builds the top bar and widgets, and onActivityCreated
 * installs the adapter, the filter and the first content.
 */
package com.evberel.ui.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ExpandableListFragment;
import androidx.core.content.ContextCompat;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.handler.FolderHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.GroupIndicatorListener;
import com.evberel.helper.listeners.MultiSelectionSpinnerListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarButtonSetupListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.helper.listeners.WorkstepListListener;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.Folder;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature.FolderList;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature.WorkstepDocumentList;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.NavigationDrawerTopBar;
import com.evberel.ui.adapters.CategoryListAdapter;
import com.evberel.ui.adapters.NavigationDrawerWorkstepAdapter;

import java.util.ArrayList;

/**
 * The fragment is itself the listener for its search view (icon click, close, query text), for the
 * adapter's group-indicator callbacks and for the category spinner's multi-selection changes.
 */
public class WorkstepDocumentTabFragment extends ExpandableListFragment
            implements View.OnClickListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener,
                        GroupIndicatorListener, MultiSelectionSpinnerListener {

    /**
     * Indexes the tab title array in getTitle; newInstance sets it to 0 and retainData reads it
     * back from the arguments.
     */
    private byte mode;
    /**
     * Bundle key under which newInstance stores mode and retainData reads it.
     */
    final static String MODE_KEY = "MODE";
    /**
     * One WorkstepDocumentList per folder, in the order of FolderHandler.sFolderList;
     * refreshAdapter makes sure it holds at least one entry before the adapter gets it.
     */
    private ArrayList<WorkstepDocumentList> workstepLists;

    private NavigationDrawerTopBar topBar;

    private SearchView searchView;
    /**
     * Set by startSearch and cleared by onClose, openWorkstep or onDetach after they stop the
     * adapter's search; while set, no context menu is offered.
     */
    private boolean searchActive = false;
    /**
     * Key under which onSaveInstanceState stores the query text and onActivityCreated restores it.
     */
    private final String searchQueryKey = "search_query";
    /**
     * Stays true until onActivityCreated has put the restored query into the search view, so the
     * text-change callback fired by that setup cannot start a search.
     */
    private boolean initializing = true;

    private RelativeLayout filterSearchBar;
    
    final private int modeCount = 7;

    private Spinner categorySpinner;
    /**
     * One flag per category, excluding the last (undefined) category; the array is handed to the
     * spinner adapter and the list adapter, and onSelectionChanged replaces it as a whole.
     */
    private boolean[] categoryFilter;

    public WorkstepDocumentTabFragment() {
        //if you use a non-empty constructor, set it to private
        //use method "newInstance" instead!
    }

    //newInstance constructor for creating fragment with arguments
    public static WorkstepDocumentTabFragment newInstance()
    {
    	// Every instance starts in mode 0 with an empty list; the mode is also written into the
    	// arguments so retainData yields the same mode when the framework recreates the fragment
    	// with its empty constructor.
    	WorkstepDocumentTabFragment fragment = new WorkstepDocumentTabFragment();
    	fragment.mode = 0;
    	fragment.clearWorkstepLists();

    	Bundle args = new Bundle();
    	args.putByte(WorkstepDocumentTabFragment.MODE_KEY, fragment.mode);
    	fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode must be restored before getTitle can be used; the list is reset here and only
        // filled by update() once the adapter exists.
        retainData();
        clearWorkstepLists();
    }
      
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
    								Bundle savedInstanceState) {
        
        // Inflated without attaching to the container; the fragment framework attaches the
        // returned view.
        View view = inflater.inflate(
        		R.layout.file_tab_fragment_custom_layout, container, false);

        // set up top bar
        this.topBar = (NavigationDrawerTopBar) view.
        		findViewById(R.id.file_tab_fragment_topbar);
        // The top bar is optional in the layout, so all of its setup is skipped when it is absent.
        if (this.topBar != null) {
            // A listener registered in SdkManager for the WorkstepList mode takes priority: each
            // method of the wrapper below delegates to it when present and otherwise falls back to
            // resource defaults.
            final NavigationDrawerTopBarSetupListener defaultListener = 
            		SdkManager.sharedInstance().
            		getNavigationDrawerTopBarSetupListenerForMode(
            		NavigationDrawerModes.WorkstepList);
            NavigationDrawerTopBarSetupListener listener = 
            		new NavigationDrawerTopBarSetupListener() {

                @Override
                public boolean shouldTitleBarBeUsed() {
                    if (defaultListener != null) {
                        return defaultListener.shouldTitleBarBeUsed();
                    }
                    else {
                        return AppContext.mResources.getBoolean(
                                R.bool.pref_default_workstep_fragment_show_nav_title);
                    }
                }

                @Override
                public String getTitleText() {
                    if (defaultListener != null) {
                        return defaultListener.getTitleText();
                    }
                    else {
                        return AppContext.mResources.getString(
                                R.string.dialog_workstep_list_title);
                    }
                }

                @Override
                public boolean shouldTitleBarDividerBeUsed() {
                    if (defaultListener != null) {
                        return defaultListener.shouldTitleBarDividerBeUsed();
                    }
                    else {
                        // Without a registered listener the divider is the inverse of
                        // pref_default_use_search_worksteps, the same flag that shows the
                        // filter/search bar further down, so by default the divider appears only
                        // when that bar is hidden.
                        return !AppContext.mResources.
                        		getBoolean(R.bool.pref_default_use_search_worksteps);
                    }
                }

                @Override
                public NavigationDrawerTopBarButtonSetupListener getStartTitleButtonSetupListener() {
                    // A registered listener may still return null for this single button; then
                    // only this button falls back to the default built below.
                    NavigationDrawerTopBarButtonSetupListener tmpListener =
                            (defaultListener == null) ?
                            	null : defaultListener.getStartTitleButtonSetupListener();
                    if (tmpListener == null) {
                        // set default
                        tmpListener = new NavigationDrawerTopBarButtonSetupListener() {

                            @Override
                            public boolean shouldTitleButtonBeUsed() {
                                return AppContext.mResources.
                                		getBoolean(R.bool.pref_default_show_create_folder_icon);
                            }

                            @Override
                            public int getTitleButtonImageResource() {
                                return R.drawable.ic_action_new;
                            }

                            // Opens dialog 79 with an empty Bundle, while renameFolder opens the
                            // same id with a "folder" parcelable.
                            @Override
                            public void executeTitleButtonClick() {
                                // show dialog for creating a new folder
                                AppContext.mCurrentActivity.showDialog(79, new Bundle());
                                SIGNificantLog.d("Navigation Drawer -> " + 
                                				 "Add-Folder-Button clicked.");
                            }
                        };
                    }
                    return tmpListener;
                }

                @Override
                public NavigationDrawerTopBarButtonSetupListener getEndTitleButtonSetupListener() {
                    NavigationDrawerTopBarButtonSetupListener tmpListener =
                            (defaultListener == null) ?
                            	null : defaultListener.getEndTitleButtonSetupListener();
                    if (tmpListener == null) {
                        // set default
                        tmpListener = new NavigationDrawerTopBarButtonSetupListener() {

                            @Override
                            public boolean shouldTitleButtonBeUsed() {
                                // The open button is shown only when at least one storage
                                // permission is granted and the resource flag enables the open
                                // icon; both are checked again on each call.
                                return PermissionsHandler.sharedInstance().
                                		isAnyStoragePermissionActive()
                                		&& AppContext.mResources.
                                		getBoolean(R.bool.pref_default_use_open_icon);
                            }

                            @Override
                            public int getTitleButtonImageResource() {
                                return R.drawable.ic_action_load_document;
                            }

                            @Override
                            public void executeTitleButtonClick() {
                                // An active search is reset first; a failure there must not stop
                                // the file explorer from opening, so the exception is swallowed.
                                try {
                                    onClose();
                                }
                                catch (Exception e) {
                                    // ignore
                                }
                                // start File Explorer
                                SdkManager.sharedInstance().openFileExplorer();
                                SIGNificantLog.d("Navigation Drawer -> " + 
                                				 "File add clicked.");
                            }
                        };
                    }
                    return tmpListener;
                }
            };
            // Installed once per created view; update() later calls topBar.update() to refresh the
            // bar.
            this.topBar.setSetupListener(listener);
        }

        //init search view
        searchView = (SearchView)view.findViewById(R.id.file_tab_fragment_search);
        // Close, query-text and search-icon clicks all come back to this fragment; onClick checks
        // the view id because it is the same listener interface used for any view.
        searchView.setOnCloseListener(this);
        searchView.setOnQueryTextListener(this);
        searchView.setOnSearchClickListener(this);
        searchView.setVisibility(View.VISIBLE);


        this.filterSearchBar = (RelativeLayout)view.
        		findViewById(R.id.file_tab_fragment_filter_search_bar);
        // The bar's visibility follows only the resource default, not a user preference, and is
        // set once per created view.
        if (this.filterSearchBar != null) {
            boolean useSearch =
            		AppContext.mResources.
            		getBoolean(R.bool.pref_default_use_search_worksteps);
            this.filterSearchBar.setVisibility(useSearch ?
                View.VISIBLE : View.GONE);
        }

        //init category spinner
        categorySpinner = (Spinner) view.
        		findViewById(R.id.file_tab_fragment_category_spinner);

        //set correct visibility for category spinner
        Boolean useCategories =
                AppContext.mPreferences.getBoolean(
                		AppContext.mResources.getString(
                		R.string.pref_key_enable_folder_category),
                		AppContext.mResources.getBoolean(
                		R.bool.pref_default_enable_folder_category));

        // Read from the user preference with the resource default as fallback; update() repeats
        // this check, so a changed preference takes effect on the next update.
        if (useCategories) {
            categorySpinner.setVisibility(View.VISIBLE);
        }
        else {
            categorySpinner.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onAttach(@SuppressWarnings("NullableProblems") Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Ends an active search so the adapter is not left in search mode after the fragment is
        // detached.
        if (searchActive) {
            NavigationDrawerWorkstepAdapter adapter =
                    (NavigationDrawerWorkstepAdapter) getListAdapter();
            if (adapter != null) {
                adapter.stopSearching();
            }
            searchActive = false;
        }

        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Installs the indicator drawable and its bounds, depending on layout direction (see
        // setGroupIndicatorVisibility).
        setGroupIndicatorVisibility(true);

        // support for contextmenu
        registerForContextMenu(getListView());
        
        // set divider
        ListView listView = this.getListView();
        // Height 0 removes the list's own separators between rows.
        if(listView != null) {
        	listView.setDividerHeight(0);
        }

        // prepare search view
        StringBuilder queryHint = new StringBuilder();
        // The hint is the platform's localized search_go string followed by " ...".
        queryHint.append(
        		AppContext.mResources.getString(android.R.string.search_go));
        queryHint.append(" ...");
        searchView.setQueryHint(queryHint.toString());

        // set current search query (if available)
        String query = "";
        // Only a recreated fragment has a saved query; a fresh one starts with an empty query.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString(searchQueryKey);
        }
        searchView.setQuery(query, false);
        // The view is collapsed to its icon only for an empty query, so a restored query leaves
        // the search field open.
        searchView.setIconified(query.equals(""));

        // From here on startSearch is allowed to run.
        initializing = false;

        //get categories
        if (FolderHandler.sFolderCategories != null) {
            // The categories are copied into a new list so removing the last one below leaves
            // FolderHandler.sFolderCategories unchanged.
            ArrayList categoryList =
                    new ArrayList<>(FolderHandler.sFolderCategories.getCategories());
            //remove last element (the undefined category)
            categoryList.remove(categoryList.size() - 1);

            // initialize categoryFilter
            categoryFilter = new boolean[categoryList.size()];
            // Every category starts enabled in the filter; the user narrows it through the
            // spinner.
            for (byte i = 0; i < categoryFilter.length; i++) {
                categoryFilter[i] = true;
            }
            
            //init adapter for category spinner
            CategoryListAdapter adapter =
            		new CategoryListAdapter(new FolderCategoryList(categoryList), true);
            adapter.setDropDownViewResource(R.layout.dialog_folder_name);

            // Selection changes in the spinner come back through onSelectionChanged, and the
            // spinner adapter gets the same filter array.
            adapter.setMultiSelectionSpinnerListener(this);
            adapter.setCategoryFilterArray(this.categoryFilter);

            // The initial spinner position is parsed from the pref_default_category_index string
            // resource; Integer.parseInt throws if that string is not a decimal integer.
            adapter.mDisplayedSearchLabelIndex = 
            		Integer.parseInt(AppContext.mResources.getString(
            		R.string.pref_default_category_index));
            categorySpinner.setAdapter(adapter);

            categorySpinner.setSelection(adapter.mDisplayedSearchLabelIndex);
        }

        // The adapter is created over the still empty list, the category filter is applied to it,
        // and update() then loads the folders into it.
        setListAdapter();
        applyCategoryFiltering();

        update();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Because refreshAdapter inserts an empty placeholder list when no folders exist, a size
        // of one also covers that placeholder case.
        if (workstepLists != null && workstepLists.size() == 1) {
            ExpandableListView listView = this.getListView();
            if (listView != null) {
                // if there is only one entry -> auto expand
                listView.expandGroup(0);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@SuppressWarnings("NullableProblems") Bundle outState) {
        super.onSaveInstanceState(outState);
        // The CharSequence query is stored as a String so onActivityCreated can read it with
        // getString.
        outState.putString(searchQueryKey, String.valueOf(searchView.getQuery()));
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(@SuppressWarnings("NullableProblems")
                                            ContextMenu menu, View internalView,
                                            ContextMenu.ContextMenuInfo menuInfo) {

        if (searchActive) {
            // no context menu possible if search is active!
            return;
        }

        // The menu is inflated through the activity's inflater, so nothing can be shown without an
        // activity.
        if (this.getActivity() == null) {
            return;
        }

        // the context menu is based on the selected item in the list
        this.getActivity().getMenuInflater().inflate(
        		R.menu.workstep_folder_context_options, menu);

        //find correct stuff for the selected item
        ExpandableListView.ExpandableListContextMenuInfo info =
                (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        // For both folder and workstep rows this yields the folder index, which the checks below
        // use as the group position.
        int id = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);

        // find menu items
        MenuItem openItem = menu.findItem(R.id.context_opt_workstep_open);
        MenuItem selectItem = menu.findItem(R.id.context_opt_workstep_multi);
        MenuItem renameItem = menu.findItem(R.id.context_opt_workstep_rename);
        MenuItem setCategoryItem = menu.findItem(R.id.context_opt_workstep_set_category);
        MenuItem moveItem = menu.findItem(R.id.context_opt_workstep_move);
        MenuItem clearItem = menu.findItem(R.id.context_opt_workstep_clear);
        MenuItem deleteItem = menu.findItem(R.id.context_opt_workstep_delete);

        if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
        	//item is a workstep
            if (openItem != null) {
            	//set open workstep item visible
                openItem.setVisible(true);
            }
            if (selectItem != null) {
            	//do not display multiselection menu entry 
            	//for workstep entries
                selectItem.setVisible(false);
            }
            if (renameItem != null) {
                //do not display rename menu entry for worksteps
                renameItem.setVisible(false);
            }
            if (setCategoryItem != null) {
                //do not display set category menu entry for worksteps
                setCategoryItem.setVisible(false);
            }
            if (moveItem != null) {
            	//change title of the menu entry for worksteps
                // folders do not differentiate move / integrate :-)
                moveItem.setTitle(R.string.context_opt_move);
            }
            if (clearItem != null) {
            	//do not display clear worksteps menu entry for single worksteps
                clearItem.setVisible(false);
            }
            // ALL remaining menu items like delete are visible :-)
        }

        else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
        	//item is a folder
            if (openItem != null) {
            	//do not display open workstep menu entry for folders
                openItem.setVisible(false);
            }

            // Both flags stay false if the adapter is missing or of another type; the exception is
            // only logged and the menu is still shown. Example: 1 child shows clear and integrate
            // but hides multi-select; 2 or more children show all three.
            boolean hasChildren = false;
            boolean hasMoreThanOneChild = false;
            try {
                int childCount = ((NavigationDrawerWorkstepAdapter)
                		getListAdapter()).getChildrenCount(id);
                hasChildren = childCount > 0;
                hasMoreThanOneChild = childCount >= 2;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (clearItem != null) {
            	//if workstep list is not empty, display clear item
                clearItem.setVisible(hasChildren);
                clearItem.setEnabled(hasChildren);
            }

            if (moveItem != null) {
                moveItem.setTitle(R.string.context_opt_integrate);
                moveItem.setVisible(hasChildren);
                moveItem.setEnabled(hasChildren);
            }
            if (selectItem != null) {
                selectItem.setVisible(hasMoreThanOneChild);
                selectItem.setEnabled(hasMoreThanOneChild);
            }
            // Group position 0 is handled as the fixed first folder: it cannot be renamed, deleted
            // or given a category, and instead offers a cancel entry when it holds worksteps.
            if (id == 0) {
            	//if selected folder is "INBOX"
                if (renameItem != null) {
                	//do not display rename item for "INBOX"
                    renameItem.setVisible(false);
                }
                if (deleteItem != null) {
                	//do not display delete item for "INBOX"
                    deleteItem.setVisible(false);
                }
                if (setCategoryItem != null) {
                	//do not display set category item for "INBOX"
                    setCategoryItem.setVisible(false);
                }

                // The cancel entry is looked up only for the first folder; for all other rows it
                // keeps its inflated visibility.
                MenuItem cancelItem = 
                		menu.findItem(R.id.context_opt_folder_cancel);
                if (cancelItem != null) {
                	//if workstep list is not empty, display cancel item
                    cancelItem.setVisible(hasChildren);
                }

            } else {
            	//selected folder is not "INBOX" folder
                if (renameItem != null) {
                	//display rename item
                    renameItem.setVisible(true);
                }
                if (deleteItem != null) {
                	//display delete item
                    deleteItem.setVisible(true);
                }

                //check, if category mode is activated
                boolean categoryModeActive =
                        AppContext.mPreferences.getBoolean(
                                AppContext.mResources.getString(R.string.pref_key_enable_folder_category),
                        		AppContext.mResources.getBoolean(R.bool.pref_default_enable_folder_category));

                // Setting a category is offered only when folder categories are enabled in the
                // preferences.
                if (setCategoryItem != null) {
                    setCategoryItem.setVisible(categoryModeActive);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(@SuppressWarnings("NullableProblems") MenuItem item) {

        ExpandableListView.ExpandableListContextMenuInfo info;
        // The cast relies on the menu having been opened for the expandable list registered in
        // onActivityCreated.
        info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        int parentPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        // For a folder row this is -1, which the group-only branches below never use.
        int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
        int id = item.getItemId();

        // open the selected workstep
        if (id == R.id.context_opt_workstep_open) {
            // The open entry is only made visible for workstep rows, so childPosition is a real
            // index here.
            openWorkstep(parentPosition, childPosition);

        } else if (id == R.id.context_opt_workstep_rename) {
            // Renaming applies to folders only; the entry is hidden for worksteps in
            // onCreateContextMenu.
            if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                renameFolder(parentPosition);
            }

        } else if (id == R.id.context_opt_workstep_move) {
            // move work to given workstep folder
            if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                showMoveWorkstepDialog(parentPosition, childPosition);

            } else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                // in case of folders integrate folder in other folder
                showIntegrateFolderDialog(parentPosition);
            }

        } else if (id == R.id.context_opt_workstep_delete) {
            if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                // The workstep is read straight from workstepLists; its removal is left to the
                // shared WorkstepListListener, and any failure there is ignored.
                WorkstepDocument delete = workstepLists.get(parentPosition).get(childPosition);
                if (delete != null) {
                    try {
                        DocumentImage.sWorkstepListenerHandler.onRemoveWorkstepSelected(delete);
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            } else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                // delete folder and its worksteps
                deleteFolder(parentPosition);
            }

        } else if (id == R.id.context_opt_workstep_clear) {
            // Dialog 107 is shared with deleteFolder, which passes delete_also_folder as true; the
            // clear entry passes false.
            Bundle data = new Bundle();
            Folder folder = getFolderAt(parentPosition);
            data.putParcelable("folder", folder);
            data.putBoolean("delete_also_folder", false);
            AppContext.mCurrentActivity.showDialog(107, data);

        } else if (id == R.id.context_opt_workstep_multi) {
            //select folder entry was clicked
            showFolderMultiSelectDialog(parentPosition);

        } else if (id == R.id.context_opt_workstep_set_category) {
            showSetCategoryDialog(parentPosition);

        } else {
            // let some other fragment deal with stuff ...
            return super.onContextItemSelected(item);
        }

        // Every branch above counts as handled, including a rename, move or delete whose row type
        // matched no case.
        return true;
    }

    /**
     * Returns a placeholder while AppContext.mResources is unset; otherwise mode indexes
     * array_tab_titles, so mode must be below that array's length.
     */
    public String getTitle() {
    	if(AppContext.mResources == null)
    		return "..........";
    	
        String[] titles = AppContext.mResources.getStringArray(R.array.array_tab_titles);
        return titles[mode];
    }

    private void clearWorkstepLists()
    {
    	// A new list is assigned instead of clearing the old one, so an adapter still holding the
    	// old list keeps it until refreshAdapter passes the new one.
    	workstepLists = new ArrayList<>();
    }
    
    private void reloadFolders() {
        // Starts empty, so when FolderHandler has no folder list the result has no folders and
        // refreshAdapter later adds its placeholder.
        clearWorkstepLists();

        try {
            FolderList tmpFolderList = FolderHandler.sFolderList;

            if (tmpFolderList == null) {
                //no folders available so return
                return;
            }

            // Folders are collected into a temporary list that replaces workstepLists only when
            // every folder loaded, so a failure midway never leaves a partial list. Example: with
            // three folders failing at the second, workstepLists ends as the cleared list plus one
            // empty WorkstepDocumentList.
            ArrayList<WorkstepDocumentList> tmpWorkstepLists = new ArrayList<>();

            // put real folders and their worksteps
            for (int i = 0; i < tmpFolderList.getSize(); ++i) {
                Folder tmpFolder = tmpFolderList.get(i);
                WorkstepDocumentList tmpList =
                        new WorkstepDocumentList(tmpFolder, FolderHandler.getWorkstepsInFolder(tmpFolder));
                tmpWorkstepLists.add(tmpList);
            }

            workstepLists = tmpWorkstepLists;
            
        } catch (Exception e) {
            e.printStackTrace();
            //reload failed so add an empty workstep list
            WorkstepDocumentList tmpList = new WorkstepDocumentList();
            workstepLists.add(tmpList);
        }

    }
    
    /**
     * Refresh entry point: makes sure an adapter exists, reloads the folders, hands the new list
     * to the adapter, then re-applies the category-mode preference to the spinner and refreshes
     * the top bar.
     */
    public void update() {
        // The adapter is created on demand, so update() also works when called before
        // onActivityCreated installed one.
        if (getListAdapter() == null) {
            setListAdapter();
        }

        reloadFolders();

        refreshAdapter();

        if (categorySpinner != null) {
            boolean categoryModeActive =
                    AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_enable_folder_category),
                    		AppContext.mResources.getBoolean(R.bool.pref_default_enable_folder_category));

            // Visibility and clickability follow the same preference, so a hidden spinner also
            // ignores clicks.
            categorySpinner.setVisibility(categoryModeActive ? View.VISIBLE : View.GONE);
            categorySpinner.setClickable(categoryModeActive);
        }

        if (topBar != null) {
            topBar.update();
        }
    }
    
    /**
     * Null while AppContext.mResources is unset; otherwise the tab icon is loaded through
     * AppContext.mContext.
     */
    public Drawable getDrawable() {
    	if(AppContext.mResources == null)
    		return null;
    	
        return ContextCompat.getDrawable(AppContext.mContext, R.drawable.tab_file);
    }
    
    /**
     * Null while AppContext.mResources is unset; setGroupIndicatorVisibility reads this drawable's
     * intrinsic width.
     */
    public Drawable getGroupIndicator() {
    	if(AppContext.mResources == null)
    		return null;

        return ContextCompat.getDrawable(AppContext.mContext, R.drawable.file_group_indicator);
    }
    
    @Override
    public boolean onChildItemClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {
        // on single click a workstep is opened and shown in the tab view
        openWorkstep(groupPosition, childPosition);
        // Returning true marks the click as handled by this fragment.
        return true;
    }

    @Override
    public boolean onChildItemLongClick(ExpandableListView parent, View v,
    		int groupPosition, int childPosition, long id) {
        // not needed
        return false;
    }

    @Override
    public boolean onGroupItemClick(ExpandableListView parent, View v,
    		int groupPosition, long id) {
        // not needed
        return false;
    }

    @Override
    public boolean onGroupItemLongClick(ExpandableListView parent, View v,
    		int groupPosition, long id) {
        // used for context menu (supported by its own)
        return false;
    }
    
    /**
     * Wraps the current workstepLists and the shared DocumentImage.sWorkstepListenerHandler; the
     * title strip listener is attached only if the navigation drawer already exists at this
     * moment.
     */
    public void setListAdapter() {
        NavigationDrawerWorkstepAdapter adapter =
        		new NavigationDrawerWorkstepAdapter(workstepLists, 
        				getWorkstepListListener());
        // Group-indicator callbacks from the adapter come back to this fragment.
        adapter.setGroupIndiListener(this);
        if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
            adapter.setTitleStripListener(
            		NavigationDrawerHandler.sharedInstance().mNavigationDrawer);
        }
        // Calls the inherited overload that takes the adapter, not this method again.
        setListAdapter(adapter);
    }

    private WorkstepListListener getWorkstepListListener() {
        return DocumentImage.sWorkstepListenerHandler;
    }
    
    /**
     * Without arguments mode keeps its current value, which is 0 for a fresh instance.
     */
    protected void retainData() {
        Bundle args = this.getArguments();

        if (args != null) {
            mode = args.getByte(MODE_KEY);
        }
    }	
    
    private void refreshAdapter() {
        if (getListAdapter() != null) {
            NavigationDrawerWorkstepAdapter fileAdapter =
                    (NavigationDrawerWorkstepAdapter) getListAdapter();

            // The adapter always gets at least one group; onStart then sees exactly one entry and
            // expands it.
            if (workstepLists.isEmpty()) {
                // make sure there is at least one entry
                WorkstepDocumentList tempList = new WorkstepDocumentList();
                workstepLists.add(tempList);
            }

            // The adapter gets the list created by the last reload, replacing the one it was built
            // with.
            fileAdapter.setItemList(workstepLists);
            fileAdapter.notifyDataSetChanged();
            // A failure while redrawing is ignored; the adapter data has already been updated at
            // this point.
            try {
                this.getListView().invalidateViews();
            } catch (Exception e) {
                // not important if this is not working
            }
        }
    }

    private void openWorkstep(int groupPosition, int childPosition) {
        try {
            // The workstep is resolved through the adapter, so the positions are taken as the
            // adapter sees them.
            NavigationDrawerHandler.sharedInstance().
			selectWorkstepDocumentFromNavigationDrawer(
			getWorkstepAt(groupPosition, childPosition));

            // Picking a result ends the search: the adapter is pinned to the result's group in
            // workstep mode, all groups are collapsed, searching stops, and the recorded group is
            // read back and expanded again.
            if (this.searchActive) {
                NavigationDrawerWorkstepAdapter fileAdapter =
                        (NavigationDrawerWorkstepAdapter) getListAdapter();
                fileAdapter.setShownGroup(groupPosition);

                fileAdapter.setModeWorkstep(true);
                onCollapseAllGroups();

                fileAdapter.stopSearching();

                searchActive = false;

                ExpandableListView listView = this.getListView();
                if (listView != null) {
                    listView.expandGroup(fileAdapter.getShownGroup());
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The single workstep id is wrapped in a one-element array under "workstepIdArray";
     * showIntegrateFolderDialog opens the same dialog 78 with an "integrateFolder" entry instead.
     */
    private void showMoveWorkstepDialog(int groupPosition, int childPosition) {
        // A null workstep makes getWorkstepId throw, and the catch then skips the dialog.
        try {
            WorkstepDocument workstep = this.getWorkstepAt(groupPosition, childPosition);
            String workstepID = workstep.getWorkstepId();

            String[] workstepIDArray = new String[1];
            workstepIDArray[0] = workstepID;

            Bundle data = new Bundle();
            data.putStringArray("workstepIdArray", workstepIDArray);
            AppContext.mCurrentActivity.showDialog(78, data);
        }
        catch (Exception e) {
        	//nothing to do here
        }
    }

    /**
     * No dialog is opened when the folder cannot be resolved.
     */
    private void showIntegrateFolderDialog(int groupPosition) {
        try {
            Folder integrateFolder = getFolderAt(groupPosition);
            if (integrateFolder == null) {
                return;
            }
            Bundle data = new Bundle();
            data.putParcelable("integrateFolder", integrateFolder);
            AppContext.mCurrentActivity.showDialog(78, data);
        }
        catch (Exception e) {
        	//nothing to do here
        }
    }
    
    private void renameFolder(int i) {
        try {
            Folder renameFolder = this.getFolderAt(i);
            if (renameFolder == null) {
                return;
            }

            Bundle data = new Bundle();
            data.putParcelable("folder", renameFolder);
            //close folder if, folder view is activated
            Resources resources = AppContext.mResources;
            boolean combine =
                    AppContext.mPreferences.getBoolean(
                    		resources.getString(R.string.pref_key_combine_folder),
                    		resources.getBoolean(R.bool.pref_default_combine_folder));
            // With the combine-folder preference off, the folder's group is collapsed before the
            // dialog opens; with it on, the list stays as it is.
            if(!combine) {
            	onCollapseGroup(i);
            }

            AppContext.mCurrentActivity.showDialog(79, data);
        }
        catch (Exception e) {
        	//nothing to do here
        }
    }
     
    private void deleteFolder(int parentPosition) {
        try {
            // The collapse happens only when the adapter is in workstep mode and folders are not
            // combined; the delete dialog opens in every case.
            if (getListAdapter() != null &&
                    ((NavigationDrawerWorkstepAdapter) getListAdapter()).isModeWorkstep()) {
                //close folder if, folder view is activated
                Resources resources = AppContext.mResources;
                boolean combine =
                        AppContext.mPreferences.getBoolean(
                        		resources.getString(R.string.pref_key_combine_folder),
                        		resources.getBoolean(R.bool.pref_default_combine_folder));
                if(!combine) {
                	onCollapseGroup(parentPosition);
                }
            }

            Bundle data = new Bundle();
            data.putParcelable("folder", getFolderAt(parentPosition));
            data.putBoolean("delete_also_folder", true);
            // Dialog 107 with delete_also_folder true; the clear entry opens the same dialog with
            // false.
            AppContext.mCurrentActivity.showDialog(107, data);
        }
        catch (Exception e) {
        	//nothing to do here
        }
    }
    
    /**
     * Dialog 80 receives the folder under "folder"; no dialog opens when the folder cannot be
     * resolved.
     */
    private void showFolderMultiSelectDialog(int groupPosition) {
        try {
            Folder selectFolder = getFolderAt(groupPosition);
            if (selectFolder == null) {
                return;
            }
            Bundle data = new Bundle();
            data.putParcelable("folder", selectFolder);
            AppContext.mCurrentActivity.showDialog(80, data);
        }
        catch (Exception e) {
            // nothing to do here
        }
    }

    /**
     * Dialog 81 receives the folder under "folder"; no dialog opens when the folder cannot be
     * resolved.
     */
    private void showSetCategoryDialog(int groupPosition) {
        try {
            Folder setCategoryFolder = getFolderAt(groupPosition);
            if (setCategoryFolder == null) {
                return;
            }
            Bundle data = new Bundle();
            data.putParcelable("folder", setCategoryFolder);
            AppContext.mCurrentActivity.showDialog(81, data);
        }
        catch (Exception e) {
            // nothing to do here
        }
    }

    /**
     * Places the indicator in a band 25 dp wide ending 5 dp before drawer width minus sidebar
     * width. Example: drawer 300 px, sidebar 60 px, density 2 gives start 300-60-60 = 180 and end
     * 300-60-10 = 230.
     */
    public void alignGroupIndicatorRight() {
    	//get drawer width
    	float size =  AppContext.mResources.
                getDimension(R.dimen.drawer_size);
    	
    	//get drawer sidebar width
    	float sideBar =  AppContext.mResources.
                getDimension(R.dimen.drawer_sidebar);
    	
    	//define margins to put arrow to the correct location
    	int start = (int) (size - sideBar - dpToPx(30));
    	int end = (int) (size - sideBar - dpToPx(5));

    	super.setIndicatorBounds(start, end);
    }
    
    private int dpToPx(float dp) {
        float density = AppContext.mResources.getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel; for example 5 dp at density
        // 1.5 gives 7.5 + 0.5 = 8 px.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Returns false instead of failing when the view or adapter is missing or the position lies
     * outside 0 to getGroupCount()-1.
     */
    public boolean onCollapseGroup (int groupPosition) {
        ExpandableListView listView = this.getListView();
        if (listView != null) {
            if (this.getListAdapter() != null) {
                if (groupPosition >= 0 && groupPosition < this.getListAdapter().getGroupCount()) {
                    return listView.collapseGroup(groupPosition);
                }
            }
        }

        return false;
    }

    /**
     * Tries every group but reports false if any collapseGroup returned false, which happens for a
     * group that was already collapsed; with no view or adapter it returns true.
     */
    public boolean onCollapseAllGroups() {
        ExpandableListView listView = this.getListView();
        boolean worked = true;
        if (listView != null) {
            if (this.getListAdapter() != null) {
                for (int groupPosition=0; groupPosition<this.getListAdapter().getGroupCount(); ++groupPosition) {
                    if (!listView.collapseGroup(groupPosition)) {
                        worked = false;
                    }
                }
            }
        }

        return worked;
    }

    /**
     * Returns false instead of failing when the view or adapter is missing or the position lies
     * outside 0 to getGroupCount()-1.
     */
    public boolean onExpandGroup (int groupPosition) {
        ExpandableListView listView = this.getListView();
        if (listView != null) {
            if (this.getListAdapter() != null) {
                if (groupPosition >= 0 && groupPosition < this.getListAdapter().getGroupCount()) {
                    return listView.expandGroup(groupPosition);
                }
            }
        }

        return false;
    }

    /**
     * Tries every group but reports false if any expandGroup returned false, which happens for a
     * group that was already expanded; with no view or adapter it returns true.
     */
    public boolean onExpandAllGroups() {
        ExpandableListView listView = this.getListView();
        boolean worked = true;
        if (listView != null) {
            if (this.getListAdapter() != null) {
                for (int groupPosition=0; groupPosition<this.getListAdapter().getGroupCount(); ++groupPosition) {
                    if (!listView.expandGroup(groupPosition)) {
                        worked = false;
                    }
                }
            }
        }

        return worked;
    }

    public boolean isSearchInProgress() {
        return searchActive;
    }

    private void startSearch() {
        // Ignored during setup, so the restored query does not switch the adapter into search
        // mode.
        if (initializing) {
            return;
        }
        NavigationDrawerWorkstepAdapter adapter =
                (NavigationDrawerWorkstepAdapter) getListAdapter();
        if (adapter != null) {
            adapter.startSearching();
        }
        // Set even without an adapter, so later calls do not try to start the search again.
        searchActive = true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Any text change, even clearing the field, starts a search when none is running.
        if (!searchActive) {
            startSearch();
        }

        if (searchActive) {
            NavigationDrawerWorkstepAdapter adapter =
                    (NavigationDrawerWorkstepAdapter) getListAdapter();
            if (adapter != null) {
                adapter.getFilter().filter(newText);
            }

            // expand/collapse all to show search result
            if (newText.equals("")) {
                onCollapseAllGroups();
            }
            else {
                onExpandAllGroups();
            }
            SIGNificantLog.d("SearchView Listener -> onQueryTextChange called ... " + newText);
        }
        // False lets the SearchView keep its default handling of the text change.
        return false;
    }
    
    @Override
    public boolean onQueryTextSubmit(String query) {
        // clear focus and hide keyboard
        searchView.clearFocus();
        InputMethodManager imm = (InputMethodManager)
        		AppContext.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the window token of the search view itself.
        imm.hideSoftInputFromWindow(searchView.getApplicationWindowToken(), 0);

        SIGNificantLog.d("SearchView Listener -> onQueryTextSubmit called ... " + query);
        // False leaves the default submit action to the SearchView.
        return false;

    }

    @Override
    public boolean onClose() {
        // reset search
        if (searchActive) {
            // Groups are collapsed before the adapter stops searching; without an adapter only the
            // flag is reset.
            NavigationDrawerWorkstepAdapter adapter =
                    (NavigationDrawerWorkstepAdapter) getListAdapter();
            if (adapter != null) {
                onCollapseAllGroups();
                adapter.stopSearching();
            }
            searchActive = false;
            SIGNificantLog.d("SearchView Listener -> onClose called");
        }
        // False lets the SearchView clear its text and collapse itself as usual; the top bar's
        // open button also calls this method.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the search view is registered here, and clicking its icon starts a search unless
        // one is already running.
        if (v.getId() == R.id.file_tab_fragment_search) {
            if (!searchActive) {
                startSearch();
                SIGNificantLog.d("SearchView Listener -> onClick called -> start searching");
            }
        }
    }

    // helper methods
    private WorkstepDocument getWorkstepAt(int groupPosition, int childPosition) {
        // The adapter is preferred so positions match its groups and children; workstepLists is
        // used only without an adapter, and any failure such as a bad position or another adapter
        // type yields null.
        try {
            NavigationDrawerWorkstepAdapter adapter =
                                (NavigationDrawerWorkstepAdapter) getListAdapter();

            if (adapter != null) {
                return (WorkstepDocument) adapter.getChild(groupPosition, childPosition);
            }
            else {
                return workstepLists.get(groupPosition).get(childPosition);
            }
        }
        catch (Exception e) {
        }

        return null;
    }

    private Folder getFolderAt(int groupPosition) {
        // The adapter is preferred so the position matches its groups; workstepLists is used only
        // without an adapter, and any failure yields null.
        try {
            NavigationDrawerWorkstepAdapter adapter =
                    (NavigationDrawerWorkstepAdapter) getListAdapter();

            if (adapter != null) {
                return ((WorkstepDocumentList) adapter.getGroup(groupPosition)).getFolder();
            }
            else {
               return workstepLists.get(groupPosition).getFolder();
            }
        }
        catch (Exception e) {
        }

        return null;
    }

    @Override
    public void onSelectionChanged(boolean[] selected) {
        SIGNificantLog.d("Spinner selection (for Category Filter) changed.");
        // A null selection is ignored and the previous filter stays in place.
        if (selected != null) {
            categoryFilter = selected;
            applyCategoryFiltering();
        }
    }

    public void applyCategoryFiltering() {
        // Does nothing without an adapter; onActivityCreated calls it again after installing one,
        // passing categoryFilter even if no categories were loaded.
        NavigationDrawerWorkstepAdapter adapter =
                (NavigationDrawerWorkstepAdapter) getListAdapter();
        if (adapter != null) {
            adapter.setCategoryFiltering(categoryFilter);
        }
    }

    @Override
    public void setGroupIndicatorVisibility(boolean visible) {
        // The indicator band is as wide as the drawable's intrinsic width and sits 7 px from the
        // list edge. Example: list 400 px, drawable 24 px gives bounds 369 to 393 in RTL and 7 to
        // 31 otherwise.
        if (visible) {
            // set group indicator visible
            Drawable indi = this.getGroupIndicator();
            super.setGroupIndicator(indi);
            //check for RTL mode
            if (DocumentImage.isRTL()) {
                int width = this.getListView().getWidth();
                int right = width-7;
                int left = right-indi.getIntrinsicWidth();
                super.setIndicatorBounds(left, right);
            }
            else {
                int left = 7;
                int right = left+indi.getIntrinsicWidth();
                super.setIndicatorBounds(left, right);
            }
        }
        else {
            // Hidden means no drawable and zero-width bounds.
            super.setGroupIndicator(null);
            super.setIndicatorBounds(0, 0);
        }
    }
}
