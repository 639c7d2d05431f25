/*
 * Lets the user walk the folder tree and pick a folder. onCreate chooses a starting folder,
 * showDir lists its subfolders into mEntries, and each tap in the list calls showDir again on a
 * child folder or on the parent. mCurrent holds the folder on screen, and the Select button
 * returns its absolute path.
 */
package com.cyvelor.common.customdialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folder picker. Opens at the "default_folder" extra, or at the external storage root when that
 * is not a folder; Select returns the current folder under "path" to "result_class_name".
 */
public class SelDirActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * List label for the parent folder; it appears only when the current folder has a parent.
	 */
	private static final String PARENT = "..";
	File mCurrent;
	List<String> mEntries = new ArrayList<String>();
	ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sel_dir);
		findViewById(R.id.select_btn).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mEntries);
		ListView lv = (ListView) findViewById(R.id.dir_list);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);

		String folder = getIntent().getStringExtra("default_folder");
		// A missing or empty extra is handled the same way as a path that is not a directory: both
		// fall back to external storage below.
		File dir = (folder == null || folder.length() == 0) ? null : new File(folder);
		if (dir == null || !dir.isDirectory()) {
			dir = Environment.getExternalStorageDirectory();
		}
		showDir(dir);
	}

	void showDir(File dir) {
		mCurrent = dir;
		((TextView) findViewById(R.id.current_dir)).setText(dir.getAbsolutePath());
		mEntries.clear();
		// The root has no parent, so it gets no ".." row, and onItemClick therefore never asks the
		// root for its parent.
		if (dir.getParentFile() != null) {
			mEntries.add(PARENT);
		}
		// listFiles returns null when the folder can't be read; the list then shows ".." or
		// nothing.
		File[] files = dir.listFiles();
		if (files != null) {
			// File sorts by pathname, so the subfolders appear in name order; plain files are
			// skipped.
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory()) {
					mEntries.add(f.getName());
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String name = mEntries.get(position);
		// The position indexes mEntries directly, which works because the adapter wraps that same
		// list.
		showDir(PARENT.equals(name) ? mCurrent.getParentFile() : new File(mCurrent, name));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.select_btn) {
			Intent result = new Intent();
			String resultClass = getIntent().getStringExtra("result_class_name");
			// Without this extra the result intent has no component and carries only the path
			// extra.
			if (resultClass != null) {
				result.setClassName(this, resultClass);
			}
			result.putExtra("path", mCurrent.getAbsolutePath());
			setResult(RESULT_OK, result);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
