/*
 * Lets the user move through folders and pick a file. They can choose a file that already exists,
 * or type a new name in the folder now shown. showFolder is the only place that changes currentDir
 * and the list rows, and a folder that cannot be read leaves both as they were. Tapping a folder
 * opens it, while tapping a file sets selectedFile and enables Select. New swaps the select panel
 * for the create panel, and Cancel swaps it back. Create and Select both end in returnPath, which
 * sets the result and closes the activity.
 */
package com.garrovex.tarot;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * File chooser used for every export and import.
 * 
 * Extras in: START_PATH (folder to open; empty or missing opens the data folder), DEFAULT_FILE
 * (name offered when creating a file) and SELECTION_MODE (SelectionMode.MODE_CREATE, the
 * default, or SelectionMode.MODE_OPEN, where only an existing file can be chosen).
 * 
 * Result: RESULT_OK with the chosen file's absolute path in the RESULT_PATH extra, or
 * RESULT_CANCELED when the user leaves with back.
 */
public class FileDialog extends ListActivity {

	/**
	 * Text of the list entry that opens the parent folder.
	 */
	private static final String PARENT_ENTRY = "../";

	/**
	 * Used only to enable or disable New; in MODE_OPEN the create panel can never be shown.
	 */
	private int selectionMode;
	private File currentDir;
	/**
	 * Set by a tap on a file and cleared on every folder change; Select returns a path only while
	 * it is set.
	 */
	private File selectedFile = null;
	/**
	 * Rows of the list: the parent folder first (when there is one), then the folders, then the
	 * files.
	 */
	private ArrayList<File> entries = new ArrayList<File>();
	/**
	 * Tells whether entries begins with the parent folder, which getView labels PARENT_ENTRY
	 * instead of its name; it is false at the root, which has no parent.
	 */
	private boolean hasParentEntry = false;
	private FileAdapter adapter;

	private TextView tvPath;
	private EditText etFileName;
	private Button btnSelect;
	private LinearLayout layoutSelect;
	private LinearLayout layoutCreate;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Leaving with back, without choosing, reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.file_dialog_main);

		tvPath = (TextView) findViewById(R.id.fdpath);
		etFileName = (EditText) findViewById(R.id.fdEditTextFile);
		btnSelect = (Button) findViewById(R.id.fdButtonSelect);
		layoutSelect = (LinearLayout) findViewById(R.id.fdLinearLayoutSelect);
		layoutCreate = (LinearLayout) findViewById(R.id.fdLinearLayoutCreate);

		Intent intent = getIntent();
		selectionMode = intent.getIntExtra("SELECTION_MODE", SelectionMode.MODE_CREATE);
		String defaultFile = intent.getStringExtra("DEFAULT_FILE");
		if (defaultFile != null) {
			etFileName.setText(defaultFile);
		}

		Button btnNew = (Button) findViewById(R.id.fdButtonNew);
		// A new file name can only be typed in MODE_CREATE.
		btnNew.setEnabled(selectionMode == SelectionMode.MODE_CREATE);
		btnNew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				layoutSelect.setVisibility(View.GONE);
				layoutCreate.setVisibility(View.VISIBLE);
				etFileName.requestFocus();
			}
		});

		// Select stays disabled until a file is tapped.
		btnSelect.setEnabled(false);
		btnSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (selectedFile != null) {
					returnPath(selectedFile.getAbsolutePath());
				}
			}
		});

		Button btnCancel = (Button) findViewById(R.id.fdButtonCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				layoutCreate.setVisibility(View.GONE);
				layoutSelect.setVisibility(View.VISIBLE);
			}
		});

		Button btnCreate = (Button) findViewById(R.id.fdButtonCreate);
		btnCreate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The trimmed name is resolved against the folder now shown. No file is created
				// here, and the path is returned whether or not the file exists.
				String name = etFileName.getText().toString().trim();
				if (name.length() == 0) {
					Toast.makeText(FileDialog.this, R.string.fd_no_data, Toast.LENGTH_LONG).show();
					return;
				}
				returnPath(new File(currentDir, name).getAbsolutePath());
			}
		});

		adapter = new FileAdapter();
		setListAdapter(adapter);

		// currentDir is set before showFolder, so Create still has a folder if the start folder
		// cannot be listed.
		currentDir = startFolder(intent.getStringExtra("START_PATH"));
		showFolder(currentDir);
	}

	/**
	 * Picks the first existing folder of: startPath, the app's data folder, "/".
	 */
	private File startFolder(String startPath) {
		if (startPath != null && startPath.length() > 0) {
			File f = new File(startPath);
			if (f.isDirectory()) {
				return f;
			}
		}
		// Reached when START_PATH is missing, empty or not a folder.
		File data = new File(((Tarot) getApplication()).getDataPath());
		if (data.isDirectory()) {
			return data;
		}
		return new File("/");
	}

	/**
	 * Lists dir, folders first and then files, each sorted by name ignoring case. A folder that
	 * cannot be read is reported with a Toast and the current folder stays shown.
	 */
	private void showFolder(File dir) {
		// listFiles gives null for a folder that cannot be listed, and the method returns before
		// any state changes.
		File[] files = dir.listFiles();
		if (files == null) {
			Toast.makeText(this, getString(R.string.fd_cant_read_folder, dir.getAbsolutePath()),
					Toast.LENGTH_LONG).show();
			return;
		}

		ArrayList<File> folders = new ArrayList<File>();
		ArrayList<File> plainFiles = new ArrayList<File>();
		for (File f : files) {
			if (f.isDirectory()) {
				folders.add(f);
			} else {
				plainFiles.add(f);
			}
		}
		Comparator<File> byName = new Comparator<File>() {
			public int compare(File f1, File f2) {
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		};
		Collections.sort(folders, byName);
		Collections.sort(plainFiles, byName);

		currentDir = dir;
		entries.clear();
		// Example: showing /a/b lists /a first as ../, then the sorted folders of /a/b, then its
		// sorted files.
		File parent = dir.getParentFile();
		hasParentEntry = parent != null;
		if (hasParentEntry) {
			entries.add(parent);
		}
		entries.addAll(folders);
		entries.addAll(plainFiles);
		// The adapter wraps this same list, so notifying it is enough to show the new rows.
		adapter.notifyDataSetChanged();
		setSelection(0);

		// A new folder drops the file chosen in the previous one.
		selectedFile = null;
		btnSelect.setEnabled(false);
		tvPath.setText(getString(R.string.fd_location, dir.getAbsolutePath()));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The list has no header rows, so position indexes entries directly; the ../ row holds a
		// folder, so tapping it opens the parent.
		File f = entries.get(position);
		if (f.isDirectory()) {
			showFolder(f);
		} else {
			// The chosen file is shown in the path line and offered as the name to create.
			selectedFile = f;
			tvPath.setText(getString(R.string.fd_location, f.getAbsolutePath()));
			etFileName.setText(f.getName());
			btnSelect.setEnabled(true);
		}
	}

	/**
	 * Hands path back to the caller in the RESULT_PATH extra and closes the dialog.
	 */
	private void returnPath(String path) {
		Intent result = new Intent();
		result.putExtra("RESULT_PATH", path);
		// RESULT_OK replaces the RESULT_CANCELED set in onCreate; it is returned only through this
		// method.
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Shows one file_dialog_row per entry, with the folder or file icon.
	 */
	private class FileAdapter extends ArrayAdapter<File> {
		private LayoutInflater inflater;

		public FileAdapter() {
			// The adapter is given entries itself, so changes showFolder makes to that list are
			// exactly what the rows show.
			super(FileDialog.this, R.layout.file_dialog_row, entries);
			inflater = LayoutInflater.from(FileDialog.this);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused. Every branch below sets both image and text, so nothing
			// from the row's previous entry stays on screen.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.file_dialog_row, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.fdrowimage);
			TextView text = (TextView) convertView.findViewById(R.id.fdrowtext);

			File f = entries.get(position);
			if (position == 0 && hasParentEntry) {
				image.setImageResource(R.drawable.folder);
				text.setText(PARENT_ENTRY);
			} else if (f.isDirectory()) {
				image.setImageResource(R.drawable.folder);
				text.setText(f.getName());
			} else {
				image.setImageResource(R.drawable.file);
				text.setText(f.getName());
			}
			return convertView;
		}
	}
}
