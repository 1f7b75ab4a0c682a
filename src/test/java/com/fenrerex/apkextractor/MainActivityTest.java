/*
 * Drives MainActivity, the settings screen, DirectoryActivity and the folder chooser under
 * Robolectric, against a shadow PackageManager filled with fake launcher apps. Before each test,
 * installApps mounts storage and installs three user apps whose APKs are real temp files of known
 * bytes. Their dates and sizes run in opposite orders, so each sort gives a different list. start
 * builds the activity and waits until the list has an adapter. waitFor, labels and assertListShows
 * poll the main looper until the list or a toast reaches the expected state. Unless a test picks a
 * folder, extracted files are looked for in "ApKExtractor" under external storage.
 */
package com.fenrerex.apkextractor;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Holds the fake APK files; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Taken from the application so that the packages installed below are seen by the activities
     * under test.
     */
    private final PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;

    @Before
    public void installApps() throws IOException {
        // Sets the state that Environment.getExternalStorageState reports to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Dates run alpha < gamma < Beta and sizes Beta < gamma < alpha. Newest first gives Beta,
        // gamma, alpha, and largest first gives alpha, gamma, Beta.
        install("alpha", 1000, 0, null, 3000);
        install("Beta", 3000, 0, null, 1000);
        install("gamma", 2000, 0, null, 2000);
    }

    /**
     * Byte i is i*31 plus the label's length, cut to 8 bits, so copies can be compared byte for
     * byte; byte 1 of "Beta" is 31 + 4 = 35.
     */
    private static byte[] apk(String label, int size) {
        byte[] apk = new byte[size];
        for (int i = 0; i < size; i++) {
            apk[i] = (byte) (i * 31 + label.length());
        }
        return apk;
    }

    /** Installs a launcher app whose APK, unless sourceDir is given, holds size bytes. */
    private void install(String label, long lastUpdateTime, int flags, String sourceDir, int size) throws IOException {
        // The package name is "test." plus the lower-cased label, such as "test.beta", which the
        // app-info and run tests expect.
        String packageName = "test." + label.toLowerCase();
        // A given sourceDir is used as is, even if no file exists there, so a test can install an
        // app whose APK cannot be read.
        if (sourceDir == null) {
            File file = temp.newFile(label + ".apk");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(apk(label, size));
            }
            sourceDir = file.getPath();
        }
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        // Both source paths point at the same APK.
        app.sourceDir = app.publicSourceDir = sourceDir;
        app.flags = flags;
        // Set so that loadLabel returns the label as given, case included.
        app.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Every app has version "1.0"; the tests expect extracted files named label_1.0.apk.
        info.versionName = "1.0";
        info.lastUpdateTime = lastUpdateTime;
        info.applicationInfo = app;
        // The PackageInfo carries the date and source path; the ResolveInfo below makes the app
        // show up in a launcher query.
        shadowOf(packageManager).installPackage(info);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = packageName;
        resolveInfo.activityInfo.name = packageName + ".Main";
        resolveInfo.activityInfo.applicationInfo = app;
        // Registered for the MAIN intent with the LAUNCHER category, so a query for launcher
        // activities returns this app.
        Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addResolveInfoForIntent(launcher, resolveInfo);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 1000 times, 10 ms apart (about ten seconds), running queued main-looper
        // work each round. On timeout it returns quietly, so callers assert afterwards.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void start() throws InterruptedException {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.list);
        // The adapter can be set after setup returns, so start waits for it.
        waitFor(() -> list.getAdapter() != null);
    }

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A missing adapter counts as an empty list rather than an error, so waitFor can poll
        // before loading ends.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            labels.add(((ResolveInfo) adapter.getItem(i)).loadLabel(packageManager).toString());
        }
        return labels;
    }

    private void assertListShows(String... expected) throws InterruptedException {
        // Waits first so a reload can finish, then asserts so that a failure shows both lists.
        waitFor(() -> labels().equals(asList(expected)));
        assertEquals(asList(expected), labels());
    }

    /**
     * Calls onContextItemSelected as a long press on a row would, with the row position in the
     * menu info. In these tests, ids 100 to 103 are extract, send, app info and run.
     */
    private void contextItem(int itemId, final int position) {
        activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
    }

    private static File extracted(String name) {
        // "ApKExtractor", with this mix of cases, is the default folder the tests expect.
        return new File(Environment.getExternalStorageDirectory(), "ApKExtractor/" + name);
    }

    /** Clicks a dialog's button; the dialog handles it on the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialogTitled(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The title is compared as a String because the shadow returns a CharSequence.
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        // Fails the test when no shown alert dialog has this title.
        throw new AssertionError("no dialog " + title);
    }

    @Test
    public void startListsUserAppsNewestFirstAndExplainsThePermission() throws Exception {
        // Apps with FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP must be left out of the default list.
        install("system", 4000, ApplicationInfo.FLAG_SYSTEM, null, 10);
        install("updated", 5000, ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, null, 10);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Looked up right after setup while the "Sorting" dialog is registered, then checked to be
        // closed once the list shows.
        Dialog sorting = dialogTitled("Sorting");
        list = controller.get().findViewById(R.id.list);
        // The app itself is a launcher app too, with no update date.
        assertListShows("Beta", "gamma", "alpha", "Apk Extractor");
        assertFalse(sorting.isShowing());
        // Builds row 0 directly to check that getView fills in the label and the icon.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Beta", ((TextView) row.findViewById(R.id.label)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());

        // Even the negative button of the explanation dialog leads to a permission request, as the
        // next assert checks.
        click(dialogTitled("Permissions Required"), DialogInterface.BUTTON_NEGATIVE);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void sortOrderIsChosenFromTheMenuAndKeptForTheNextStart() throws Exception {
        start();
        // Each menu choice re-sorts the list; the last choice, name, is checked again after a
        // fresh start.
        shadowOf(activity).clickMenuItem(R.id.sort_size);
        // The app's own APK, the test's resources, is the largest.
        assertListShows("Apk Extractor", "alpha", "gamma", "Beta");
        shadowOf(activity).clickMenuItem(R.id.sort_date);
        assertListShows("Beta", "gamma", "alpha", "Apk Extractor");
        shadowOf(activity).clickMenuItem(R.id.sort_name);
        // The name order ignores case, so "Apk Extractor" falls between "alpha" and "Beta".
        assertListShows("alpha", "Apk Extractor", "Beta", "gamma");

        // A new activity reads the order that the previous one stored.
        start();
        assertListShows("alpha", "Apk Extractor", "Beta", "gamma");
    }

    @Test
    public void appsWithEqualDatesAndSizesAreSortedWithoutError() throws Exception {
        // Enough apps for the sort to merge runs, where a comparator that never gives 0 fails.
        for (int i = 0; i < 60; i++) {
            // i % 3 gives only three distinct dates and sizes, so many apps tie. The 60 apps, the
            // three from installApps and the app itself make 64.
            install("same" + i, i % 3, 0, null, i % 3);
        }
        start();
        assertEquals(64, list.getAdapter().getCount());
        ListAdapter byDate = list.getAdapter();
        shadowOf(activity).clickMenuItem(R.id.sort_size);
        // The sort sets a new adapter, which marks the moment it ends.
        waitFor(() -> list.getAdapter() != byDate);
        assertNotSame(byDate, list.getAdapter());
        assertEquals(64, list.getAdapter().getCount());
    }

    @Test
    public void searchKeepsMatchingLabelsAndClearingRestoresTheList() throws Exception {
        install("system", 4000, ApplicationInfo.FLAG_SYSTEM, null, 10);
        start();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The query is typed without submitting; the upper-case "GAM" still matches "gamma".
        search.setQuery("GAM", false);
        assertListShows("gamma");
        // Each query filters the whole list, not the apps the last one kept.
        search.setQuery("ta", false);
        assertListShows("Beta");
        // The empty query brings back the full date-ordered list, still without the system app.
        search.setQuery("", false);
        assertListShows("Beta", "gamma", "alpha", "Apk Extractor");
    }

    @Test
    public void tappingAnAppExtractsItsApkOnceAndOnlyWithThePermission() throws Exception {
        start();
        File apk = extracted("Beta_1.0.apk");
        // Row 0 is Beta, the newest. Without the permission, the tap asks for it with request code
        // 1 and writes nothing.
        list.performItemClick(null, 0, 0);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(apk.exists());

        grant();
        list.performItemClick(null, 0, 0);
        // The toast text is the path of the finished copy.
        waitFor(() -> apk.getAbsolutePath().equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(apk.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(apk("Beta", 1000), Files.readAllBytes(apk.toPath()));

        // Overwrites the copy with one byte. Extracting again must keep that byte, so an existing
        // file of the same version is not replaced.
        Files.write(apk.toPath(), new byte[] {1});
        contextItem(100, 0);
        waitFor(() -> "This version Already Extracted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("This version Already Extracted", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void aFailedCopyLeavesNoFileAndIsNotSent() throws Exception {
        // The source path names a file that is never made, so each copy fails; with the newest
        // date, "gone" is row 0.
        install("gone", 4000, 0, temp.getRoot() + "/gone.apk", 0);
        grant();
        start();
        File apk = extracted("gone_1.0.apk");
        // Two taps in a row: the second must also end with its progress dialog closed and no file
        // left.
        for (int tap = 0; tap < 2; tap++) {
            list.performItemClick(null, 0, 0);
            Dialog progress = ShadowDialog.getLatestDialog();
            waitFor(() -> !progress.isShowing());
            assertFalse(apk.exists());
        }
        // Sending an app whose copy failed starts no activity.
        contextItem(101, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(apk.exists());
    }

    @Test
    public void extractAllAsksFirstThenCopiesEveryApp() throws Exception {
        grant();
        start();
        shadowOf(activity).clickMenuItem(R.id.extract_all);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure? It may take couple of minutes.", shadowOf(confirm).getMessage());
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        // extracted("") is the folder itself; after a negative answer it is not even created.
        assertFalse(extracted("").exists());

        shadowOf(activity).clickMenuItem(R.id.extract_all);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The maximum of 4 is the three test apps plus the app itself.
        assertEquals(4, progress.getMax());
        waitFor(() -> !progress.isShowing());
        assertFalse(progress.isShowing());
        for (String label : asList("alpha", "Beta", "gamma")) {
            assertTrue(label, extracted(label + "_1.0.apk").exists());
        }
    }

    @Test
    public void sendApkSharesTheExtractedFile() throws Exception {
        start();
        // Send extracts the APK when needed: afterwards the file holds Beta's bytes.
        contextItem(101, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.android.package-archive", send.getType());
        // The subject is the label plus " Apk ", trailing space included.
        assertEquals("Beta Apk ", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(extracted("Beta_1.0.apk")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(apk("Beta", 1000), Files.readAllBytes(extracted("Beta_1.0.apk").toPath()));
    }

    @Test
    public void appInfoOpensTheDetailsScreen() throws Exception {
        start();
        contextItem(102, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:test.beta"), details.getData());
    }

    @Test
    public void runAppStartsItsLauncherActivity() throws Exception {
        start();
        contextItem(103, 0);
        Intent run = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, run.getAction());
        assertEquals("test.beta.Main", run.getComponent().getClassName());
        assertEquals("test.beta", run.getComponent().getPackageName());
    }

    /** Opens the store link of the menu item, then checks that a phone with no store app copes. */
    private void assertMenuOpensStore(int itemId, String uri) {
        // The first click records the store intent.
        shadowOf(activity).clickMenuItem(itemId);
        assertEquals(Uri.parse(uri), shadowOf(activity).getNextStartedActivity().getData());
        // From here, startActivity fails when no activity can handle the intent, so the second
        // click must cope with that and start nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(itemId);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rateOpensThisAppInTheStore() throws Exception {
        start();
        assertMenuOpensStore(R.id.action_rate, "market://details?id=com.fenrerex.apkextractor");
    }

    @Test
    public void moreAppsOpensTheMakersAppsInTheStore() throws Exception {
        start();
        assertMenuOpensStore(R.id.action_more, "market://search?q=pub:Fenrerex");
    }

    @Test
    public void systemAppsSettingReloadsTheListOnce() throws Exception {
        install("system", 4000, ApplicationInfo.FLAG_SYSTEM, null, 10);
        // A system app under /data/app-private, whose file is never made; it stays out of the list
        // even when system apps are shown.
        install("private", 5000, ApplicationInfo.FLAG_SYSTEM, "/data/app-private/private.apk", 0);
        start();
        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent toSettings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetttingActivity.class.getName(), toSettings.getComponent().getClassName());
        SetttingActivity settings = Robolectric.buildActivity(SetttingActivity.class, toSettings).setup().get();

        // Turning the preference on and then pausing and resuming reloads the list with system
        // apps; "system", dated 4000, comes first.
        settings.findPreference("system_app").performClick(settings.getPreferenceScreen());
        controller.pause().resume();
        assertListShows("system", "Beta", "gamma", "alpha", "Apk Extractor");
        Dialog reload = ShadowDialog.getLatestDialog();
        // A second resume with no change shows no new dialog, so the list is reloaded only after
        // the setting changes.
        controller.pause().resume();
        assertSame(reload, ShadowDialog.getLatestDialog());

        settings.findPreference("system_app").performClick(settings.getPreferenceScreen());
        controller.pause().resume();
        assertListShows("Beta", "gamma", "alpha", "Apk Extractor");
    }

    @Test
    public void chosenFolderIsWhereAppsAreExtractedAndSent() throws Exception {
        // Goes from the preference to DirectoryActivity and then to the chooser, handing the
        // chooser's result back by hand because Robolectric starts none of these activities
        // itself.
        SetttingActivity settings = Robolectric.buildActivity(SetttingActivity.class).setup().get();
        settings.findPreference("extract_folder").performClick(settings.getPreferenceScreen());
        ActivityController<DirectoryActivity> directory =
                Robolectric.buildActivity(DirectoryActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        Intent toChooser = shadowOf(directory.get()).getNextStartedActivityForResult().intent;
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, toChooser).setup().get();
        // The new folder is named by DirectoryActivity's intent; the test expects "ApkExtractor"
        // at the storage root.
        chooser.findViewById(R.id.new_folder).performClick();
        chooser.findViewById(R.id.select).performClick();
        File folder = new File(Environment.getExternalStorageDirectory(), "ApkExtractor");
        assertTrue(folder.isDirectory());
        // Handing back the result makes DirectoryActivity store the path as "extract_path" and
        // finish.
        shadowOf(directory.get()).receiveResult(toChooser, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertTrue(directory.get().isFinishing());
        assertEquals(folder.getAbsolutePath(),
                PreferenceManager.getDefaultSharedPreferences(directory.get()).getString("extract_path", null));

        grant();
        start();
        list.performItemClick(null, 0, 0);
        File apk = new File(folder, "Beta_1.0.apk");
        waitFor(() -> apk.getAbsolutePath().equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(apk.exists());
        // Row 1 is gamma, which Send copies into the chosen folder.
        contextItem(101, 1);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(folder, "gamma_1.0.apk")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(folder, "gamma_1.0.apk").exists());
    }

    @Test
    public void folderChooserWalksFoldersAndCancelStoresNothing() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // Creates Music and Music/Rock, so that each click has exactly one child folder to open.
        assertTrue(new File(storage, "Music/Rock").mkdirs());
        ActivityController<DirectoryActivity> directory = Robolectric.buildActivity(DirectoryActivity.class).setup();
        Intent toChooser = shadowOf(directory.get()).getNextStartedActivityForResult().intent;
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, toChooser).setup().get();
        ListView folders = chooser.findViewById(R.id.folders);
        TextView path = chooser.findViewById(R.id.path);
        assertEquals(storage.getAbsolutePath(), path.getText().toString());
        // Row 0 is "..", because the storage folder has a parent, so Music is row 1.
        assertEquals("Music", folders.getAdapter().getItem(1));
        folders.performItemClick(null, 1, 1);
        // The first click opens Music and the second opens Rock, which is row 1 below Music's
        // "..".
        folders.performItemClick(null, 1, 1);
        assertEquals(new File(storage, "Music/Rock").getAbsolutePath(), path.getText().toString());
        // Row 0, "..", steps back up to Music.
        folders.performItemClick(null, 0, 0);
        assertEquals(new File(storage, "Music").getAbsolutePath(), path.getText().toString());

        chooser.findViewById(R.id.cancel).performClick();
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        shadowOf(directory.get()).receiveResult(toChooser, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertTrue(directory.get().isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(directory.get()).contains("extract_path"));
    }

    @Test
    public void permissionRefusedForGoodOffersTheSettingsScreen() throws Exception {
        start();
        String[] permissions = {WRITE_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        Dialog before = ShadowDialog.getLatestDialog();
        // While the rationale may still be shown, a denial opens no new dialog.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(1, permissions, denied);
        assertSame(before, ShadowDialog.getLatestDialog());

        // Once the rationale may no longer be shown, the refusal is final, and a dialog offers the
        // settings screen.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        activity.onRequestPermissionsResult(1, permissions, denied);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permissions Required", shadowOf(refused).getTitle());
        click(refused, DialogInterface.BUTTON_POSITIVE);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details screen opens for the app's own package.
        assertEquals(Uri.parse("package:com.fenrerex.apkextractor"), details.getData());
    }
}
