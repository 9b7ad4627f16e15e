/*
 * Runs the app as a user would: it seeds the host with fake installed apps and cache sizes,
 * launches the launcher activity, and lets the splash scan finish. It then opens the main activity
 * from the intent the splash sent, saves both screens as PNG files and prints the label of the
 * delete button. install fills the shadow package manager and idleUntil keeps the main looper
 * running while work finishes on background threads. scan builds on idleUntil, and the other tests
 * reuse all three helpers, so their behaviour is shared.
 */
package ru.elrefen.clearonetouchlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * The app's start: runs it in Robolectric, its host, from its launcher. Not part of the test run;
 * README names the command. The host's installed apps and their cache bytes come from the
 * property "apps" as package:bytes pairs, comma-separated, with ":system" after a system app; the
 * app itself always has its stats.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Installs each package:bytes pair (:system marks a system app), and the app itself with 0 bytes, on the host. */
    public static void install(String apps) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The app's own package always comes first with 0 bytes, so an empty apps string still
        // installs the app. For example "com.example.a:1572864" gives the parts com.example.a and
        // 1572864, and a trailing comma leaves no empty pair after split.
        for (String pair : (RuntimeEnvironment.getApplication().getPackageName() + ":0," + apps).split(",")) {
            // An empty pair, as from ",," in the middle of the list, would otherwise give a
            // package with no name.
            if (pair.isEmpty()) continue;
            String[] parts = pair.split(":");
            PackageInfo info = new PackageInfo();
            try {
                // A package the host already knows, such as the app itself, keeps its real
                // PackageInfo with its components, so getLaunchIntentForPackage can still resolve
                // the launcher activity.
                info = pm.getPackageInfo(parts[0], PackageManager.GET_ACTIVITIES
                        | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
            } catch (PackageManager.NameNotFoundException e) {
                info.packageName = parts[0];
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = parts[0];
                // Any third field counts as the system mark, whatever its text.
                info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED
                        | (parts.length > 2 ? ApplicationInfo.FLAG_SYSTEM : 0);
            }
            PackageStats stats = new PackageStats(parts[0]);
            // Every pair needs a byte count: "pkg" alone throws ArrayIndexOutOfBoundsException,
            // and text that is not a number throws NumberFormatException.
            stats.cacheSize = Long.parseLong(parts[1]);
            // The stats are stored per package and are what DeviceSizes later reads back for size
            // queries.
            shadowOf(pm).addPackage(info, stats);
        }
    }

    /** Idles the main looper every 50 ms, while background work runs, until done holds or time is up. */
    public static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // done is checked before each round, so a condition that already holds returns at once. A
        // timeout returns quietly, and callers detect it with their own assertions.
        for (long end = System.currentTimeMillis() + millis;
                !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            // Runs messages posted to the main thread since the last round, such as results sent
            // by background or binder threads.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the splash scan to its end and returns the intent that it sends on. */
    public static Intent scan(Activity start) throws InterruptedException {
        // The splash activity finishing is the sign that the scan is over; this waits at most 30
        // seconds.
        idleUntil(start::isFinishing, 30000);
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void start() throws Exception {
        // With no property set, only the app itself is installed.
        install(System.getProperty("apps", ""));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity start = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Gives background work 300 ms to start before the posted results are run and the splash
        // is captured.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        save(start, "target/splash.png");
        Intent next = scan(start);
        // Building from the splash's intent carries its extras, such as the scanned size, into the
        // main activity.
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        System.out.println(((Button) main.findViewById(R.id.delete)).getText());
        save(main, "target/main.png");
    }

    private static void save(Activity activity, String file) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its target folder must already exist;
        // an existing file is overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
