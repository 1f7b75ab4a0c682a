package com.fenrerex.apkextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** Installs a launcher app whose APK holds the given bytes. */
    private void install(String label, long lastUpdateTime, int flags, String sourceDir, byte[] apk) throws IOException {
        String packageName = "test." + label.toLowerCase();
        if (sourceDir == null) {
            File file = temp.newFile(label + ".apk");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(apk);
            }
            sourceDir = file.getPath();
        }
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.sourceDir = app.publicSourceDir = sourceDir;
        app.flags = flags;
        app.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.lastUpdateTime = lastUpdateTime;
        info.applicationInfo = app;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = packageName;
        resolveInfo.activityInfo.name = packageName + ".Main";
        resolveInfo.activityInfo.applicationInfo = app;
        Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            labels.add(((ResolveInfo) adapter.getItem(i)).loadLabel(list.getContext().getPackageManager()).toString());
        }
        return labels;
    }

    @Test
    public void startListsInstalledApps() throws Exception {
        install("alpha", 1000, 0, null, new byte[30]);
        install("Beta", 3000, 0, null, new byte[10]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // The app itself is a launcher app too, with no update date.
        assertEquals(Arrays.asList("Beta", "alpha", "Apk Extractor"), labels(list));
    }
}
