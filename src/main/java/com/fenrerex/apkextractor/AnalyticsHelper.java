package com.fenrerex.apkextractor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

/**
 * Screen tracking, storage state and the store's list of the maker's apps.
 * No analytics service is brought in: screens are written to the log.
 */
public class AnalyticsHelper {

    public static void trackScreen(Activity activity, String screenName) {
        Log.i("AnalyticsHelper", "Screen: " + screenName);
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageReadOnly() {
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    /**
     * Opens the store's list of the maker's apps
     * @param activity activity that starts the store
     */
    public static void showMoreApps(Activity activity) {
        Uri uri = Uri.parse("market://search?q=pub:" + activity.getString(R.string.publisher));
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
        }
    }
}
