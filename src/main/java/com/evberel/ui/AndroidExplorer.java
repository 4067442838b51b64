/*
 * Lets the user browse the device's directories and pick one file, whose absolute path is returned
 * as the activity result. onCreate wires the list long-click and the cancel, reload, root and
 * parent buttons to listener classes that each receive this activity. It then loads the start path
 * from the intent extra, or "/" when that extra is absent or not a directory. loadDirectory
 * rebuilds two parallel lists, shown names and full paths, in one sorted order. onListItemClick
 * uses the clicked position to index the path list: it reloads a readable directory in place,
 * shows an alert for an unreadable one, and finishes with RESULT_OK for a file.
 */
package com.evberel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evberel.signature_sdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A simple ListActivity which serves as file explorer.
 */
public class AndroidExplorer extends ListActivity {
	/**
	 * Extra key under which the chosen file's absolute path is handed back to the caller.
	 */
	public static final String INTENT_BUNDLE_ABSOLUTEPATH = "AbsolutePath";

	/**
	 * Optional extra key the caller sets to choose the first directory shown.
	 */
	public static final String BUNDLE_STARTPATH = "startpath";

	/**
	 * Row texts for the list adapter; index i always matches index i of filePaths, and both lists
	 * are replaced on every load.
	 */
	private ArrayList displayNames = null;

	private ArrayList filePaths = null;

	private TextView pathView;

	String rootPath = "/";

	/**
	 * Directory most recently passed to loadDirectory.
	 */
	String currentPath = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.fileselect);

		getListView().setOnItemLongClickListener(
				new ListItemLongClickListener(this));

		pathView = (TextView) findViewById(R.id.path);

		Button cancelButton = (Button) findViewById(R.id.cancelFileSelect);
		cancelButton.setOnClickListener(new CancelClickListener(this));

		ImageButton reloadButton = (ImageButton) findViewById(R.id.reloadfolder);
		reloadButton.setOnClickListener(new ReloadClickListener(this));

		ImageButton rootFolderButton = (ImageButton) findViewById(R.id.rootfolder);
		rootFolderButton.setOnClickListener(new RootFolderClickListener(this));

		ImageButton parentFolderButton = (ImageButton) findViewById(R.id.parentfolder);
		parentFolderButton.setOnClickListener(new ParentFolderClickListener(
				this));

		Bundle extras = getIntent().getExtras();
		String initialpath = null;

		if (extras != null) {
			initialpath = extras.getString(BUNDLE_STARTPATH);
		}

		// A missing extra or a path that is not an existing directory falls back to the root, so
		// the list never starts on a file.
		if ((initialpath == null) || (!(new File(initialpath).isDirectory()))) {
			currentPath = rootPath;
			this.loadDirectory(rootPath);
		} else {
			currentPath = initialpath;
			this.loadDirectory(initialpath);
		}

	}

	/**
	 * Shows the path in the header label, then fills fresh name and path lists, so entries from
	 * the previous directory never leak into the new one.
	 */
	final void loadDirectory(String path) {
		pathView.setText(getResources().getText(R.string.folder_akt_label)
				+ ": " + path);

		displayNames = new ArrayList();
		filePaths = new ArrayList();

		currentPath = path;

		// FileListFilter decides which entries appear. listFiles returns null when the path cannot
		// be listed; the list then shows no rows.
		File[] files = new File(path).listFiles(new FileListFilter(this));
		if (files != null) {
			// sort by the shown name so that displayNames and filePaths keep the same order
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File first, File second) {
					return displayName(first).compareTo(displayName(second));
				}
			});
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				filePaths.add(file.getPath());

				// Directories get a trailing slash here exactly as in displayName, so the sort key
				// and the shown text agree.
				if (file.isDirectory()) {
					displayNames.add(file.getName() + "/");
				} else {
					displayNames.add(file.getName());
				}
			}
		}

		this.setListAdapter(new ArrayAdapter(this, R.layout.row,
				displayNames));
	}

	/**
	 * Sort key for the listing: for example a folder "docs" becomes "docs/" and a file "a.txt"
	 * stays "a.txt".
	 */
	private static String displayName(File file) {
		return file.isDirectory() ? file.getName() + "/" : file.getName();
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position,
			long id) {
		view.setBackgroundColor(Color.LTGRAY);

		// The position can index filePaths directly because the adapter rows were built in the
		// same order.
		File file = new File((String) filePaths.get(position));
		if (file.isDirectory()) {
			if (file.canRead()) {
				loadDirectory((String) filePaths.get(position));
			} else {
				new AlertDialog.Builder(this)
						.setIcon(R.drawable.icon)
						.setTitle(
								"[" + file.getName()
										+ "] folder can't be read!")
						.setPositiveButton("OK", new OkClickListener(this))
						.show();
			}
		} else {
			// A non-directory entry ends the selection, and the caller reads the path under
			// INTENT_BUNDLE_ABSOLUTEPATH.
			Intent returnBundle = new Intent();
			returnBundle.putExtra(INTENT_BUNDLE_ABSOLUTEPATH,
					file.getAbsolutePath());
			setResult(Activity.RESULT_OK, returnBundle);
			finish();
		}
	}
}
