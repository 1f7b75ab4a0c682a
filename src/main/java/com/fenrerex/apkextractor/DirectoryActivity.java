/*
 * Launches DirectoryChooserActivity as soon as it is created, asking it for a folder named
 * ApkExtractor, then waits for its result. When request code 0 comes back with RESULT_FIRST_USER,
 * the chosen path is saved in the default shared preferences under extract_path, and
 * isCustomPathDefined is set to true. The activity finishes after either outcome.
 */
package com.fenrerex.apkextractor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class DirectoryActivity extends Activity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		switch(requestCode) {
			case 0:
				Log.i("", String.format("Return from DirChooser with result %d", resultCode));

				// Only RESULT_FIRST_USER stores a path; other results just close.
				if (resultCode == RESULT_FIRST_USER) {

					String path = data.getStringExtra("selected_dir");
					// The two values are written by separate edits, each committed synchronously.
					// The intent's data is read without a null check.
					appPreferences.edit().putString("extract_path", path).commit();
					appPreferences.edit().putBoolean("isCustomPathDefined",true).commit();

					finish();

				} else {
					finish();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directory);

		AnalyticsHelper.trackScreen(this,"DirectoryChooserActivity");
		final Intent chooserIntent = new Intent(this, DirectoryChooserActivity.class);
		chooserIntent.putExtra("directory_name", "ApkExtractor");
		// Request code 0 must match the case handled in onActivityResult, or the result is ignored
		// and the activity stays open.
		startActivityForResult(chooserIntent, 0);
	}

}
