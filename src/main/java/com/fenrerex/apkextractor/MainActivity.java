/*
 * Lists the device's launchable apps and lets the user copy an app's APK to storage, share it,
 * open its system settings or launch it. LoadAppsTask queries launcher activities on a worker
 * thread, filters them by the system_app preference, sorts them with one of three comparators
 * chosen by PREFS_SORT_TYPE, and hands the list to a new ApkListAdapter on the UI thread.
 * Extraction runs on plain threads that post progress and results back through runOnUiThread. The
 * progressDialog field is shared by loading, single extraction and bulk extraction, so each new
 * dialog replaces the previous reference. onResume reloads the list on first start or when the
 * needReload flag set by the settings screen is true, and storage permission is checked before any
 * extraction.
 */
package com.fenrerex.apkextractor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends Activity implements OnSharedPreferenceChangeListener {

    private ListView listView;
    private ProgressDialog progressDialog;
    /**
     * Created anew each time LoadAppsTask finishes, and the search view filters through it, so it
     * stays null until the first load completes.
     */
    private ApkListAdapter adapter;

    /**
     * True until the first onResume, which then loads the list whatever needReload holds; later
     * resumes reload only when needReload is set.
     */
    private boolean firstLoad=true;


    //sort data
    private final Comparator<ResolveInfo> nameComparator = new Comparator<ResolveInfo>() {
        @Override
        public int compare(final ResolveInfo r1, final ResolveInfo r2) {
            PackageManager packageManager = getPackageManager();
            return r1.loadLabel(packageManager).toString().toLowerCase().compareTo(r2.loadLabel(packageManager).toString().toLowerCase());
        }
    };

    private final Comparator<ResolveInfo> dateComparator = new Comparator<ResolveInfo>() {
        @Override
        public int compare(final ResolveInfo r1, final ResolveInfo r2) {
            PackageManager packageManager = getPackageManager();
                long date1 = 0;
                long date2 = 0;
            try {
                // Both lookups share one try. If r1's package is gone, r2's date is never read,
                // both stay 0, and the pair compares as equal.
                date1 = packageManager.getPackageInfo(r1.activityInfo.packageName, 0).lastUpdateTime;
                date2 = packageManager.getPackageInfo(r2.activityInfo.packageName, 0).lastUpdateTime;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Newest update first: returns 1 when r1 is older and 0 for equal dates. If a lookup
            // throws, any date not yet read stays 0 and that app sorts as oldest.
            return (date1 < date2) ? 1 : (date1 > date2) ? -1 : 0;
        }
    };


    private final Comparator<ResolveInfo> sizeComparator = new Comparator<ResolveInfo>() {
        @Override
        public int compare(final ResolveInfo r1, final ResolveInfo r2) {
            // sourceDir is the installed APK path. File.length gives 0 for a file that cannot be
            // found, so such an app sorts last. For example, 5 MB against 12 MB returns 1, which
            // puts the 12 MB app first.
            File f1=new File(r1.activityInfo.applicationInfo.sourceDir);
            File f2=new File(r2.activityInfo.applicationInfo.sourceDir);
            // Largest APK first, by the byte length of sourceDir. Equal sizes give 0.
            return f1.length()<f2.length()?1:f1.length()>f2.length()?-1:0;
        }
    };

    /**
     * Loaded once in setupViews with a default AdRequest.
     */
    private AdView adView;

    /**
     * function is to extract apk from phone
     * the copy of the apk is saved to device storage
     * @param resolveInfo app to extract
     * @param context context used for the app-private directory
     * @return path of the copied apk, a notice if this version was already extracted, or null on failure
     */
    private String extractApk(ResolveInfo resolveInfo,Context context){
        // result stays null unless the try block completes, and the finally step uses that to
        // decide whether the target file is deleted.
        String result = null;
        // publicSourceDir is the APK readable by other apps, and it is copied byte for byte below.
        final File zip  = new File(resolveInfo.activityInfo.applicationInfo.publicSourceDir);
        String fileName=null;
        try {
            // The name is label_versionName, so an app labelled Notes at version 2.1 becomes
            // Notes_2.1.apk. If the lookup throws, fileName stays null and string concatenation
            // turns the name into null.apk.
            fileName = resolveInfo.loadLabel(getPackageManager()) + "_" + getPackageManager().getPackageInfo(resolveInfo.activityInfo.packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        File path=null;
        String pathInString=null;
        //default location when no custom path is set
        if (!prefs.getBoolean("isCustomPathDefined",false)) {
            //external storage if it can be used, otherwise the app-private directory
            if (AnalyticsHelper.isExternalStorageAvailable() && !AnalyticsHelper.isExternalStorageReadOnly()) {
                // Uses an ApKExtractor folder under the root returned by
                // Environment.getExternalStorageDirectory.
                pathInString = Environment.getExternalStorageDirectory().toString()+"/ApKExtractor";
                path = new File(pathInString);
            } else {
                ContextWrapper cw = new ContextWrapper(context);
                // getDir creates the folder inside the app's own data directory if it is absent,
                // and MODE_PRIVATE keeps it private to this app.
                File directory = cw.getDir("ApKExtractor", Context.MODE_PRIVATE);
                path = new File(directory.getPath());
            }
        }else {
            //if user has defined storage directory
            pathInString = prefs.getString("extract_path",null);
            path = new File(pathInString);

        }


        OutputStream output = null;
        InputStream input = null;
        File file = null;


        try {
            // mkdirs also creates missing parents. A folder that cannot be made shows up as an
            // IOException from createNewFile below, and the method then returns null.
            if (!path.exists()) {
                path.mkdirs();
            }
            file = new File (path.getPath() + "/" + fileName + ".apk") ;
            String copy_msg = file.getAbsolutePath() ;
            // A file with the same label and version is taken as already extracted and is not
            // copied again, so the caller gets the notice text instead of a path.
            if (! file.exists()) {
                file.createNewFile() ;
                copy_msg = file.getAbsolutePath() ;
                input = new FileInputStream(zip);
                output = new FileOutputStream(file);

                // Copies in 1024-byte chunks. read returns -1 at the end of the stream, which ends
                // the loop.
                int read = 0;
                byte[] bytes = new byte[1024];
                while ((read = input.read(bytes)) > 0) {
                    output.write(bytes, 0, read);
                }

                System.out.println("File Copied");
            }else {
                copy_msg = "This version Already Extracted";
            }
            // Reached only when the copy or the exists check finished without an exception.
            result = copy_msg;
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            // result is still null exactly when an exception was caught, so only the file of a
            // failed copy is deleted. A fresh copy or an existing file is kept.
            closeCopy(input, output, result == null ? file : null);
        }





        return result;
    }

    /**
     * Closes the streams of a copy. A failed copy is deleted, so that no partial file is taken
     * later as already extracted.
     * @param failedCopy file of a copy that failed, or null
     */
    private static void closeCopy(InputStream input, OutputStream output, File failedCopy) {
        // Input is closed first. An IOException from it skips closing output, but the delete below
        // still runs.
        try {
            if (input != null) {
                input.close();
            }

            if (output != null) {
                // Flush and then close (Write buffer to file)
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs after closing, so the output stream no longer has the file open when it is deleted.
        if (failedCopy != null) {
            failedCopy.delete();
        }
    }

    /**
     *
     * This method will initialize all view and layout elements with default setting and behaviour
     * config of those instruction will be loaded from onResume method for setting data for ListView(adapter)
     */
    private void setupViews() {
        listView=(ListView) findViewById(R.id.list);
        // extractApk and extractApkToDir read prefs, so it has to be assigned before any
        // extraction; onResume assigns it again.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Turns on the ListView's own type-to-filter, whose text onQueryTextChange clears when the
        // query becomes empty.
        listView.setTextFilterEnabled(true);

        //ListView Item Click Listener
        listView.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // If permission is missing, this starts the system request without a rationale and
                // returns false, so the tap extracts nothing until the user taps again after
                // granting.
                if(checkStoragePermission(false)) {
                    // The position indexes whatever the adapter currently shows, including any
                    // search filter.
                    ResolveInfo resolveInfo = (ResolveInfo) adapterView.getAdapter().getItem(i);
                    extractSingleApp(resolveInfo);
                }

            }
        });

        // A long press opens the menu built in onCreateContextMenu, and onContextItemSelected
        // handles its ids 100 to 103.
        registerForContextMenu(listView);

        AnalyticsHelper.trackScreen(this,"Main Screen");

        adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    /**
     * Default shared preferences, which hold isCustomPathDefined, extract_path, needReload and
     * PREFS_SORT_TYPE as read in this class.
     */
    private SharedPreferences prefs;

    /**
     * Async method to load sorted data in list view.
     * @param sortType 1 = date, 2 = name, 3 = size
     */
    private void loadApps(int sortType) {
        // Every call starts a new task. The old adapter stays in place until showResults replaces
        // it.
        LoadAppsTask loadAppsTask=new LoadAppsTask(MainActivity.this,sortType);
        // The empty Integer array reaches doInBackground as params; queryApps accepts it but never
        // reads it.
        loadAppsTask.execute(new Integer[0]);

    }


    /**
     * method to share apk via email or other application.
     * First Extract down data from ResolveInfo object and save it to device storage then apk file will be attached to email
     * @param context Context
     * @param resolveInfo extract data from resolve info
     */
    private void shareApk(final Context context,ResolveInfo resolveInfo){
        // extractApkToDir returns the path even when the file already exists, so an earlier copy
        // is shared rather than the notice text. This copy runs on the calling thread, unlike
        // extractSingleApp.
        String zip=extractApkToDir(resolveInfo,context);
        if (zip == null) {
            Toast.makeText(context, "Apk could not be extracted", Toast.LENGTH_SHORT).show();
            return;
        }
        final File zipFile  = new File(zip);
        final PackageManager packageManager =getPackageManager();
        final CharSequence label=resolveInfo.loadLabel(packageManager);
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The APK MIME type lets the chooser offer apps that accept package archives.
        shareIntent.setType("application/vnd.android.package-archive");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,label+" Apk ");
        shareIntent.putExtra(Intent.EXTRA_TEXT,label+" file is attached. ");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zipFile));
        startActivity(Intent.createChooser(shareIntent,"Email:"));

    }


    /**
     * Run application in android O/S
     * @param resolveInfo Application to run
     */
    private void launchApp(ResolveInfo resolveInfo){
        Intent i=new Intent(Intent.ACTION_MAIN);
        // Targets the exact activity from the ResolveInfo, so no intent resolution is needed.
        i.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
        startActivity(i);

    }

    /**
     * Extract Apk data to specified directory
     * @param resolveInfo app to extract
     * @param context context used for the app-private directory
     * @return path of the apk file, or null on failure
     */
    private String extractApkToDir(ResolveInfo resolveInfo,Context context){
        // Follows the same folder rules and copy as extractApk, but an existing file yields its
        // absolute path instead of a notice, so a non-null result can always be opened as a file.
        String result = null;
        final File zip  = new File(resolveInfo.activityInfo.applicationInfo.publicSourceDir);
        String fileName=null;
        try {
            fileName = resolveInfo.loadLabel(getPackageManager()) + "_" + getPackageManager().getPackageInfo(resolveInfo.activityInfo.packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        File path=null;
        String pathInString=null;
        //default location when no custom path is set
        if (!prefs.getBoolean("isCustomPathDefined",false)) {
            //external storage if it can be used, otherwise the app-private directory
            if (AnalyticsHelper.isExternalStorageAvailable() && !AnalyticsHelper.isExternalStorageReadOnly()) {
                pathInString = Environment.getExternalStorageDirectory().toString()+"/ApKExtractor";
                path = new File(pathInString);
            } else {
                ContextWrapper cw = new ContextWrapper(context);
                File directory = cw.getDir("ApKExtractor", Context.MODE_PRIVATE);
                path = new File(directory.getPath());
            }
        }else {
            //if user has defined storage directory
            pathInString = prefs.getString("extract_path",null);
            path = new File(pathInString);

        }


        OutputStream output = null;
        InputStream input = null;
        File file = null;


        try {
            if (!path.exists()) {
                path.mkdirs();
            }
            file = new File (path.getPath() + "/" + fileName + ".apk") ;
            String copy_msg = file.getAbsolutePath() ;
            if (! file.exists()) {
                file.createNewFile() ;
                copy_msg = file.getAbsolutePath() ;
                input = new FileInputStream(zip);
                output = new FileOutputStream(file);

                int read = 0;
                byte[] bytes = new byte[1024];
                while ((read = input.read(bytes)) > 0) {
                    output.write(bytes, 0, read);
                }

                System.out.println("File Copied");
            }
            result = copy_msg;
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            // As in extractApk, only a file whose copy threw an exception is deleted.
            closeCopy(input, output, result == null ? file : null);
        }





        return result;
    }

    /**
     * Launch Google play Application page for rating
     */
    private void rateApp() {
        // Opens the store page for this package through the market scheme. If no app handles it,
        // the exception is dropped and nothing happens.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Method to open android application details screen
     * @param resolveInfo app whose details are shown
     */
    private void openAppSettings(ResolveInfo resolveInfo){
        String packageName=resolveInfo.activityInfo.packageName;
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        // Below API level 9 the intent is never started, so the action has no effect there.
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { // 2.3 and above
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    /**
     * With rationale set, a dialog that cannot be cancelled explains the need and asks only after
     * ok is pressed; otherwise it asks at once. onRequestPermissionsResult does not check request
     * code 1 and handles any result.
     */
    private void requestStoragePermission(boolean rationale) {
        if(rationale) {
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle("Permissions Required")
                    .setMessage("This permission is required to extract your apk and save apk file to storage")
                    .setNegativeButton(("ok"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                            dialog.dismiss();

                        }
                    })
                    .setCancelable(false).create().show();

        }else {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    /**
     * When permission is missing, the request takes the place of the action, and the user has to
     * choose extract all again after granting.
     */
    private void extractAll() {
        if(checkStoragePermission(false)) {
            confirmExtractAll();
        }
    }

    private void extractSingleApp(final ResolveInfo resolveInfo){
        // Reassigns the shared progressDialog, and the worker thread later cancels whichever
        // dialog the field holds at that time.
        progressDialog=new ProgressDialog(this);
        progressDialog.setTitle("Generating Apk");
        progressDialog.setMessage("Extracting "+resolveInfo.loadLabel(getPackageManager()));
        progressDialog.setCancelable(false);
        progressDialog.show();

        //extracting in different thread
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                // The copy runs off the UI thread, and the result is posted back because the
                // dialog and the Toast need the UI thread. A null result shows a failure message.
                final String msg= extractApk(resolveInfo, MainActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.cancel();
                        Toast.makeText(MainActivity.this, msg != null ? msg : "Apk could not be extracted", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        thread.start();

    }

    /**
     * Confirm action form USER
     */
    private void confirmExtractAll(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage("Are you sure? It may take couple of minutes.");
        builder.setCancelable(true);
        builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // extractAllApps starts its own thread and returns at once, so this dialog
                        // closes while extraction continues.
                        extractAllApps();
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();

    }

    /**
     * Extracting all apps from phone and to a location
     */
    private void extractAllApps() {
        // Queries launcher activities again, without the system_app or search filters, so every
        // launchable app is extracted, system apps included. An app with two launcher entries is
        // visited twice, and the second visit finds the file and skips the copy.
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        final List<ResolveInfo> apps = getPackageManager().queryIntentActivities(i, 0);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("Extracting Apk");
        progressDialog.setCancelable(false);
        // Max is the app count, and each step adds 1 before copying, so while the third of 40 apps
        // copies the bar reads 3 of 40.
        progressDialog.setMax(apps.size());
        progressDialog.show();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int j = 0; j < apps.size(); j++) {
                    final ResolveInfo resolveInfo=apps.get(j);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.incrementProgressBy(1);
                            progressDialog.setMessage(resolveInfo.loadLabel(getPackageManager()));
                        }
                    });

                    // The return value is dropped, so an app that fails is skipped and the loop
                    // goes on.
                    extractApk(resolveInfo, MainActivity.this);

                }
                // runOnUiThread posts from this thread in order, so the dialog is cancelled after
                // every progress update.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.cancel();
                    }
                });

            }
        });
        thread.start();

    }

    /**
     * checking if application is user application or default system application
     * @param applicationInfo application to check
     * @return true if user application otherwise false
     */
    boolean isUserApp(ApplicationInfo applicationInfo) {
        // FLAG_UPDATED_SYSTEM_APP is included so a preinstalled app that received an update still
        // counts as a system app. Flags with only FLAG_SYSTEM set give false.
        int mask= ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        return (applicationInfo.flags & mask) == 0;
    }

    /**
     * method for checking storage permission
     * @param rationale display permission reason. Show rational method is true or not
     * @return true if granted otherwise false
     */
    public boolean checkStoragePermission(boolean rationale) {
        boolean checkPermission=true;
        // Below API 23 the permission is granted at install time, so true is returned without a
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The request only starts here, and its outcome arrives later in
                // onRequestPermissionsResult. False therefore means not granted yet, and callers
                // skip their action.
                requestStoragePermission(rationale);
                checkPermission=false;
            }
        }
        return checkPermission;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position indexes the adapter's current items, the same list the user long-pressed.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ResolveInfo app = (ResolveInfo) listView.getAdapter().getItem(info.position);

        // The ids match those added in onCreateContextMenu. Only extract (100) checks storage
        // permission first.
        switch (item.getItemId()) {
            case 100:
                if (checkStoragePermission(false)) {
                   extractSingleApp(app);
                }
                break;

            case 101:
                shareApk(MainActivity.this,app);
                break;
            case 102:
                openAppSettings(app);
                break;

            case 103:
                launchApp(app);
                break;
            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    // setting onCreate method of activity



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Must follow setContentView, since setupViews looks up the list and ad views in that
        // layout.
        setupViews();

        // With rationale true, a missing permission is explained in a dialog before the system
        // prompt. The result is not used here.
        checkStoragePermission(true);

    }








    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The fourth argument sets each entry's position in the menu.
        menu.add(Menu.NONE, 100, 0, R.string.extract_apk);
        menu.add(Menu.NONE, 101, 1, R.string.send_apk);
        menu.add(Menu.NONE, 102, 2, R.string.app_info);
        menu.add(Menu.NONE, 103, 3, R.string.run_app);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.main, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchViewMenuItem = menu.findItem(R.id.action_search);
        // The action view of the search item in the main menu resource is a SearchView.
        SearchView searchView = (SearchView) searchViewMenuItem.getActionView();

        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Filtering goes through the adapter's Filter, and the adapter is assigned only
                // when LoadAppsTask finishes.
                adapter.getFilter().filter(s);
                System.out.println("on query submit: " + s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // An empty query restores the whole list as LoadAppsTask loaded it, with its
                // system_app filter and sort.
                if (TextUtils.isEmpty(s)) {
                    listView.clearTextFilter();

                } else {
                    System.out.println("on text chnge text: " + s);
                }
                // Runs for an empty query too, passing the adapter an empty constraint.
                adapter.getFilter().filter(s);
                return true;
            }
        });


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // Same default preferences file that prefs points to.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        switch (itemId) {
            case R.id.extract_all:
                extractAll();
                break;
            case R.id.settings:
                Intent intent = new Intent(MainActivity.this, SetttingActivity.class);
                startActivity(intent);
                break;
            case R.id.sort_size:
                // Reloads in the new order, then stores the choice so later loads in onResume use
                // it. commit writes synchronously.
                loadApps(3);
                sp.edit().putInt("PREFS_SORT_TYPE", 3).commit();
                break;
            case R.id.action_more:
                AnalyticsHelper.showMoreApps(this);
                // Returns at once, skipping collapseActionView and the superclass call.
                return true;
            case R.id.sort_date:
                loadApps(1);
                sp.edit().putInt("PREFS_SORT_TYPE", 1).commit();
                break;

            case R.id.sort_name:
                loadApps(2);
                sp.edit().putInt("PREFS_SORT_TYPE", 2).commit();
                break;
            case R.id.action_rate:
                rateApp();
                break;

        }
        // Collapses the search view if it is expanded.
        item.collapseActionView();
        return super.onOptionsItemSelected(item);
    }

    /**
     *  Method will handle all system or user defined permission after request dialog displayed.
     * @param requestCode user defined request code
     * @param permissions list of requested permission list as arraybox
     * @param grantResults result
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {

            // Empty arrays come back when the request was interrupted, and then nothing is shown.
            if(permissions.length==0){return;}
            // Starts true and turns false at the first result that is not granted. An empty
            // grantResults keeps it true.
            boolean permissionGrantStatus = true;
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionGrantStatus = false;
                        break;
                    }
                }
            }

            if (!permissionGrantStatus) {
                boolean pendingRequest=false;
                for (int i = 0; i < permissions.length; i++) {
                    // A permission still denied with no rationale to show is treated as
                    // permanently denied, which leaves the settings screen as the only way to
                    // grant it.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]) && ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {

                        //denied something
                        pendingRequest=true;
                    }

                }

                if(pendingRequest) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Permissions Required")
                            .setMessage("You have forcefully denied required permission to extract apk.Please open settings,go to permissions and allow them or clear data.")
                            .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    // Opens this app's details page in system settings, and
                                    // NEW_TASK starts it in its own task.
                                    Intent runTimePermission = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                                    runTimePermission.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(runTimePermission);
                            }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                // Cancel only closes the dialog.
                                @Override public void onClick(DialogInterface dialog, int which) {
                            }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read again here because returning from the settings screen resumes this activity, and
        // that screen may have set needReload.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean reload=prefs.getBoolean("needReload",false);
        // needReload is cleared before loading, so one settings change causes one reload.
        // PREFS_SORT_TYPE defaults to 1, which is date order.
        if(firstLoad||reload){
            firstLoad=false;
            SharedPreferences.Editor editor=prefs.edit();
            editor.putBoolean("needReload",false);
            editor.commit();
            loadApps(prefs.getInt("PREFS_SORT_TYPE",1));

        }


    }



    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equals("extract_path")){

        }
    }

    /**
     * A raw AsyncTask, so doInBackground and onPostExecute take Object and cast to the typed
     * helpers queryApps and showResults. Query, filtering and sorting run on a worker thread; the
     * adapter is set on the UI thread.
     */
    private class LoadAppsTask extends AsyncTask{

        private int sortType;
        private Context context;
        public LoadAppsTask(Context context, int sortType) {
            this.context=context;
            this.sortType=sortType;
        }

        protected  List<ResolveInfo> queryApps(Integer...params){
            Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            // This list is filtered and sorted in place below and then returned as the result.
            List<ResolveInfo> apps = getPackageManager().queryIntentActivities(i, 0);
            List<ResolveInfo> appsCopy = new ArrayList<ResolveInfo>();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            boolean showSystemApps = sp.getBoolean("system_app", false);
            // Entries can be removed from apps while its copy appsCopy is walked by index.
            // iSize is read before any removal, so every original entry is visited once.
            for(int j=0;j<apps.size();j++){
                appsCopy.add(apps.get(j));
            }
            int iSize = apps.size();
            if (showSystemApps) {
                for (int j = 0; j < iSize; j++) {
                    ResolveInfo r = appsCopy.get(j);
                    // With system apps shown, only entries whose APK lies under /data/app-private/
                    // are dropped.
                    if (r.activityInfo.applicationInfo.sourceDir.startsWith("/data/app-private/")) {
                        apps.remove(r);
                    }
                }

            } else {
                for (int i1 = 0; i1 < iSize; i1++) {
                    ResolveInfo r = appsCopy.get(i1);
                    ApplicationInfo aInfo = r.activityInfo.applicationInfo;
                    // Without system apps, isUserApp drops anything flagged as a system app or an
                    // updated system app.
                    if (!isUserApp(aInfo)) {
                        apps.remove(r);
                    }

                }
            }
            // Any sortType other than 1, 2 or 3 keeps the order in which the query returned the
            // apps.
            switch (sortType) {
                case 1:
                    Collections.sort(apps, dateComparator);
                    break;
                case 2:
                    Collections.sort(apps, nameComparator);
                    break;
                case 3:
                    Collections.sort(apps, sizeComparator);
                    break;

            }
            return apps;

        }

        protected void showResults(List<ResolveInfo> apps){
            super.onPostExecute(apps);
            // Runs on the UI thread. The new adapter replaces the old one, and the next search
            // query filters it.
            adapter = new ApkListAdapter(apps,context);
            listView.setAdapter(adapter);
            // Dismisses whatever dialog progressDialog holds at this point, normally the one
            // onPreExecute showed.
            progressDialog.dismiss();


        }

        @Override
        protected Object doInBackground(Object[] params) {
            return queryApps((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResults((List<ResolveInfo>) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(adapter!=null) {
                // Tells the list its current data is stale while the new list loads.
                adapter.notifyDataSetInvalidated();
            }
            // Cannot be cancelled, so the list cannot be used until showResults dismisses it.
            progressDialog=new ProgressDialog(MainActivity.this);
            progressDialog.setTitle("Sorting");
            progressDialog.setMessage("Sorting ");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
    }
}
