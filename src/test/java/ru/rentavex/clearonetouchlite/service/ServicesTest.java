/*
 * Tests the background side of the app: ScreenSizeService offers a clean on screen-off, the boot
 * broadcast starts that service, and SheduleTaskService frees caches on its ticks. Before each
 * test a 30 MB user app (31457280 = 30 × 1048576) and a 10 MB system app are installed, and the
 * DeviceSizes flags are reset. prefs commits all four settings at once, so the services read them
 * straight away.
 */
package ru.rentavex.clearonetouchlite.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.elrefen.clearonetouchlite.AppStart;
import ru.elrefen.clearonetouchlite.DeviceSizes;
import ru.elrefen.clearonetouchlite.StartActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSizes.class)
public class ServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void thirtyMegabytesOfCacheBesideASystemApp() throws Exception {
        AppStart.install("com.example.a:31457280,com.example.system:10485760:system");
        DeviceSizes.freed = false;
        DeviceSizes.refused = false;
    }

    /**
     * dialog sets pref_dialog, autoClear sets pref_auto_clear and notify sets pref_auto_notif;
     * size is the threshold in megabytes, stored as a string.
     */
    private void prefs(boolean dialog, boolean autoClear, boolean notify, String size) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_dialog", dialog)
                .putBoolean("pref_auto_clear", autoClear).putBoolean("pref_auto_notif", notify)
                .putString("pref_size_cache", size).commit();
    }

    private void screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOffOffersACleanOnlyOverTheThreshold() {
        Robolectric.buildService(ScreenSizeService.class).create();
        // Auto clear is off, so no dialog appears even though 30 MB is over 20.
        prefs(false, false, true, "20");
        screenOff();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 30 MB is not over a 30 MB threshold, so again no dialog appears.
        prefs(true, false, true, "30");
        screenOff();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Auto clear is on and 30 MB is over 20, so the dialog names both numbers.
        prefs(false, true, true, "20");
        screenOff();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Размер кэша превышает 20MB и составляет 30MB. Перейти в приложение для очистки памяти?",
                shadowOf(dialog).getMessage());
        // The positive button starts StartActivity from the application context.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootStartsTheScreenService() {
        // The boot broadcast goes to the app's registered receiver, which starts
        // ScreenSizeService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ScreenSizeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void scheduledTickFreesTheCachesOverTheThreshold() throws Exception {
        prefs(false, true, true, "20");
        // Creating the service schedules a tick that runs within 3 seconds; the size answer alone
        // takes 400 ms.
        Robolectric.buildService(SheduleTaskService.class).create();
        AppStart.idleUntil(() -> DeviceSizes.freed, 3000);
        assertTrue(DeviceSizes.freed);
        // The toast reports the freed size with one decimal.
        assertEquals("Очищено 30.0MB", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        DeviceSizes.freed = false;
        // With notify off, the caches are still freed, but no toast is shown.
        prefs(false, true, false, "20");
        Robolectric.buildService(SheduleTaskService.class).create();
        AppStart.idleUntil(() -> DeviceSizes.freed, 3000);
        assertTrue(DeviceSizes.freed);
        assertNull(ShadowToast.getLatestToast());

        DeviceSizes.freed = false;
        // With pref_dialog on, no freeing happens within the whole 1.5 seconds.
        prefs(true, true, true, "20");
        Robolectric.buildService(SheduleTaskService.class).create();
        // A condition that never holds makes idleUntil simply wait out the full time.
        AppStart.idleUntil(() -> false, 1500);
        assertFalse(DeviceSizes.freed);

        // A refused clean shows no toast.
        DeviceSizes.refused = true;
        prefs(false, true, true, "20");
        Robolectric.buildService(SheduleTaskService.class).create();
        AppStart.idleUntil(() -> false, 1500);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void destroyedScheduleTicksNoMore() throws Exception {
        prefs(false, true, true, "20");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_time", "300").commit();
        // The service is destroyed right after it is created.
        Robolectric.buildService(SheduleTaskService.class).create().destroy();
        // The first wait lets any tick that was already queued finish. freed is then cleared, so
        // the second window catches only ticks that come after destroy.
        AppStart.idleUntil(() -> false, 1500);
        DeviceSizes.freed = false;
        AppStart.idleUntil(() -> DeviceSizes.freed, 1500);
        assertFalse(DeviceSizes.freed);
    }
}
