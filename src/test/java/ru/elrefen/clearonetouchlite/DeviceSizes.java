/*
 * Replaces the package manager's size and clearing calls for tests that name it in their
 * Robolectric config. A size query looks up the stats that AppStart.install stored, then answers
 * on one background thread after a 400 ms delay. A clear either records success in a static flag
 * or throws, depending on another flag that tests set.
 */
package ru.elrefen.clearonetouchlite;

import android.app.ApplicationPackageManager;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Package sizes as a device delivers them: on a binder thread of their own, one after another,
 * 400 ms apart. freeStorageAndNotify is recorded, or refused as a device refuses an app that may
 * not clear caches.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DeviceSizes extends ShadowApplicationPackageManager {
    /**
     * These flags are static, so they outlive a single test, and each test that reads them resets
     * them first.
     */
    public static boolean freed;
    public static boolean refused;
    /**
     * Because there is a single thread, answers queue up: three queries are answered at roughly
     * 400, 800 and 1200 ms.
     */
    private static final ExecutorService binder = Executors.newSingleThreadExecutor();

    @Implementation
    @SuppressWarnings("unchecked")
    protected void getPackageSizeInfoAsUser(String packageName, int userId, Object observer) {
        PackageStats stats;
        try {
            // Reads the private static map that addPackage fills; a package that was never
            // installed gives null stats to the observer.
            Field field = ShadowPackageManager.class.getDeclaredField("packageStatsMap");
            field.setAccessible(true);
            stats = ((Map<String, PackageStats>) field.get(null)).get(packageName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        binder.execute(() -> {
            try {
                // The observer is called off the main thread, so the app has to hand the result
                // back to its UI thread itself.
                Thread.sleep(400);
                ((IPackageStatsObserver) observer).onGetStatsCompleted(stats, true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Implementation
    protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
        if (refused) throw new SecurityException("no CLEAR_APP_CACHE");
        // The observer is never called back, so only this flag shows that a clear happened.
        freed = true;
    }
}
