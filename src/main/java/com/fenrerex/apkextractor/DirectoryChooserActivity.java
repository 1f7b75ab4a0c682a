/*
 * Shows the subfolders of one current folder, starting at external storage, and lets the user step
 * into a child, go up through "..", make a folder, or return the current path. openFolder is the
 * only method that rebuilds the view. It keeps the folders list and the folderNames adapter in
 * step, so the row position given to onItemClick picks the matching File. Select ends the activity
 * with RESULT_FIRST_USER and the path in "selected_dir"; cancel ends it with RESULT_CANCELED and
 * no data.
 */
package com.fenrerex.apkextractor;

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
 * Lets the user walk the storage's folders and pick one.
 * Returns RESULT_FIRST_USER with "selected_dir", or RESULT_CANCELED.
 */
public class DirectoryChooserActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The folder whose path is shown; New folder creates inside it and Select returns it.
     */
    private File current;
    // folders.get(i) is the folder shown in row i of the list.
    private final List<File> folders = new ArrayList<File>();
    /**
     * Holds display names only; the File for row i is folders.get(i).
     */
    private ArrayAdapter<String> folderNames;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directory_chooser);

        pathView = (TextView) findViewById(R.id.path);
        folderNames = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.folders);
        listView.setAdapter(folderNames);
        listView.setOnItemClickListener(this);
        findViewById(R.id.new_folder).setOnClickListener(this);
        findViewById(R.id.select).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);

        openFolder(Environment.getExternalStorageDirectory());
    }

    /**
     * Both lists are cleared before refilling so that names and Files keep matching positions.
     */
    private void openFolder(File folder) {
        current = folder;
        pathView.setText(folder.getAbsolutePath());
        folders.clear();
        folderNames.clear();
        // A folder with no parent gets no ".." row, so its first child is row 0; in any other
        // folder ".." is row 0.
        if (folder.getParentFile() != null) {
            folders.add(folder.getParentFile());
            folderNames.add("..");
        }
        // listFiles returns null when the folder can't be read, which leaves at most the ".." row.
        File[] children = folder.listFiles();
        if (children != null) {
            // File's natural order compares path names, so rows appear in that order; plain files
            // get no row.
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    folders.add(child);
                    folderNames.add(child.getName());
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        openFolder(folders.get(position));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.new_folder:
                // The name comes from the "directory_name" extra of the intent that started this
                // activity; the new folder is opened at once, so a following Select returns it.
                File folder = new File(current, getIntent().getStringExtra("directory_name"));
                folder.mkdirs();
                openFolder(folder);
                break;
            case R.id.select:
                // The absolute path is returned so the caller does not depend on this activity's
                // current folder.
                setResult(RESULT_FIRST_USER, new Intent().putExtra("selected_dir", current.getAbsolutePath()));
                finish();
                break;
            case R.id.cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }
}
