/*
 * Tests the main screen under Robolectric: the check-all toggle, the clean dialog and its ticks,
 * re-measuring after a clean, the store links, the settings fragment, back handling and the
 * services the screen starts. Most tests call start, which installs a 1.5 MB user app and a system
 * app and builds MainActivity. Tests that use DeviceSizes get size answers late and on another
 * thread, so they wait with settle or AppStart.idleUntil rather than a single idle.
 */
package ru.elrefen.clearonetouchlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.rentavex.clearonetouchlite.service.ScreenSizeService;
import ru.rentavex.clearonetouchlite.service.SheduleTaskService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static List<String> startedServices(MainActivity main) {
        List<String> names = new ArrayList<String>();
        // Each call takes one intent off the queue of started services, so a second call returns
        // only services started after the first.
        for (Intent intent; (intent = shadowOf(main).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    private static MainActivity start() throws Exception {
        // 1572864 bytes are the 1.5 MB that the re-measure test expects to see again.
        AppStart.install("com.example.a:1572864,com.example.system:1048576:system");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work that creating and resuming the activity posted.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static CheckBox[] boxes(MainActivity main) {
        // This relies on the first seven children of linearLayout1 being the step checkboxes, in
        // order; any other child there would throw ClassCastException.
        CheckBox[] boxes = new CheckBox[7];
        ViewGroup list = (ViewGroup) main.findViewById(R.id.linearLayout1);
        for (int i = 0; i < 7; i++) {
            boxes[i] = (CheckBox) list.getChildAt(i);
        }
        return boxes;
    }

    /**
     * Returns true only when every box matches the given state.
     */
    private static boolean allChecked(MainActivity main, boolean checked) {
        for (CheckBox box : boxes(main)) {
            if (box.isChecked() != checked) return false;
        }
        return true;
    }

    /** Idles the main looper until the clean dialog's bar is gone, as it is when the clean ends. */
    static void settle(Dialog dialog) throws InterruptedException {
        View bar = dialog.findViewById(R.id.dialog_progressbar);
        // After 10 seconds it gives up without an error, and the assertions that follow then fail.
        AppStart.idleUntil(() -> bar.getVisibility() == View.GONE, 10000);
    }

    @Test
    public void checkAllChecksEveryBoxOrClearsThemWhenAllAreChecked() throws Exception {
        MainActivity main = start();
        View checkAll = main.findViewById(R.id.check_all);
        // When not every box is checked, a click checks them all; when every box is checked, a
        // click clears them all.
        checkAll.performClick();
        assertTrue(allChecked(main, true));
        checkAll.performClick();
        assertTrue(allChecked(main, false));
        // One box out of seven is not "all", so the next click checks every box instead of
        // clearing them.
        boxes(main)[3].setChecked(true);
        checkAll.performClick();
        assertTrue(allChecked(main, true));
        // Six boxes out of seven are still not all, so the next click checks every box again.
        boxes(main)[6].setChecked(false);
        checkAll.performClick();
        assertTrue(allChecked(main, true));
    }

    @Test
    @Config(shadows = DeviceSizes.class)
    public void cleanTicksTheCheckedStepsAndOkClosesOnlyWhenDone() throws Exception {
        MainActivity main = start();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // A non-empty clip makes the clipboard step visible, since a clean leaves a single space
        // in the clipboard.
        clipboard.setPrimaryClip(ClipData.newPlainText("secret", "secret"));
        // Boxes 0, 1, 4 and 6 are checked, and the tick check below expects exactly those four
        // ticks.
        boolean[] checked = {true, true, false, false, true, false, true};
        for (int i = 0; i < 7; i++) boxes(main)[i].setChecked(checked[i]);

        main.findViewById(R.id.delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be cancelled while the clean runs.
        assertFalse(shadowOf(dialog).isCancelable());
        Button ok = (Button) dialog.findViewById(R.id.ok);
        ok.performClick();
        // OK is ignored while the clean is still running.
        assertTrue(dialog.isShowing());

        settle(dialog);
        // The tick images are listed in the same order as the boxes, so index i pairs box i with
        // its tick.
        int[] ticks = {R.id.img_one, R.id.img_two, R.id.img_free, R.id.img_foo, R.id.img_faif,
                R.id.img_sex, R.id.img_seven};
        for (int i = 0; i < 7; i++) {
            assertEquals(checked[i] ? View.VISIBLE : View.GONE, dialog.findViewById(ticks[i]).getVisibility());
        }
        assertEquals(" ", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ok.isClickable());
        ok.performClick();
        assertFalse(dialog.isShowing());

        // A clean of the app caches that the system refuses gets no tick.
        DeviceSizes.refused = true;
        main.findViewById(R.id.delete).performClick();
        dialog = ShadowDialog.getLatestDialog();
        settle(dialog);
        // Reset right after waiting, so that later tests in the same JVM see the default.
        DeviceSizes.refused = false;
        assertEquals(View.GONE, dialog.findViewById(R.id.img_one).getVisibility());
    }

    private static Uri startedUri(MainActivity main) {
        // Takes the intent off the queue; if no activity was started this throws
        // NullPointerException.
        return shadowOf(main).getNextStartedActivity().getData();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work that the button's handler posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void noStoreApp() {
        // From here on, startActivity throws ActivityNotFoundException for any intent that no
        // activity resolves, which is how a device with no store app behaves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /**
     * Returns the delete button's label once it differs from its label before the clean; if it
     * never changes within 5 seconds, the old label comes back.
     */
    private static String cleanAndReload(MainActivity main) throws Exception {
        Button remove = (Button) main.findViewById(R.id.delete);
        String before = remove.getText().toString();
        remove.performClick();
        settle(ShadowDialog.getLatestDialog());
        AppStart.idleUntil(() -> !remove.getText().toString().equals(before), 5000);
        return remove.getText().toString();
    }

    @Test
    @Config(shadows = DeviceSizes.class)
    public void cleanRemeasuresTheCachesOrShowsZeroWhenAllWereChecked() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.check_all).performClick();
        // With every step checked, the label shows 0MB directly.
        assertEquals(main.getString(R.string.remove) + " 0MB", cleanAndReload(main));
        boxes(main)[2].setChecked(false);
        // The fake clear leaves the stored stats unchanged, so re-measuring finds the user app's
        // 1.5 MB again. The label must also change from "0MB" for cleanAndReload to return it.
        assertEquals(main.getString(R.string.remove) + " 1.5MB", cleanAndReload(main));
    }

    @Test
    public void scheduleButtonOffersTheStorePage() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.time_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.message_warning), shadowOf(dialog).getMessage());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=ru.elrefen.clearonetouch", startedUri(main).toString());

        noStoreApp();
        // The positive button leaves the dialog open, so the same dialog is clicked again, this
        // time with no store app.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void menuOpensSettingsAndTheStore() throws Exception {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.rate);
        assertEquals("market://details?id=" + main.getPackageName(), startedUri(main).toString());
        shadowOf(main).clickMenuItem(R.id.all_apps);
        assertEquals("market://search?q=ru.elrefen", startedUri(main).toString());
        noStoreApp();
        // Registering a browser for the web URL makes the fallback intent resolvable even while
        // unresolved activities throw.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/developer?id=ru.elrefen"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(main).clickMenuItem(R.id.all_apps);
        assertEquals(web.getData(), startedUri(main));

        shadowOf(main).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        // Opening settings swaps in the Preference fragment, changes the title and empties the
        // options menu.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Preference);
        assertEquals(main.getString(R.string.pref), main.getSupportActionBar().getTitle());
        assertEquals(0, main.menu.size());
    }

    @Test
    public void backLeavesSettingsThenAsksBeforeExit() throws Exception {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        // The first back only leaves settings and restores the title and the three menu items; the
        // activity stays open.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle());
        assertEquals(3, main.menu.size());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof MainActivity.PlaceholderFragment);
        assertFalse(main.isFinishing());

        // The second back asks first. Its positive button opens the store page and stores
        // press_back as false.
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + main.getPackageName(), startedUri(main).toString());
        assertFalse(main.getSharedPreferences("press_back", 0).getBoolean("press_back", true));
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());

        // The stored press_back is still false here, so this back finishes the activity with no
        // dialog. The reset before it makes null prove that no dialog was shown.
        main = start();
        ShadowAlertDialog.reset();
        main.onBackPressed();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsListShowsThePreferencesAndSavesThem() throws Exception {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        Preference settings = (Preference) main.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView list = settings.getListView();
        // Five items are expected, and position 1 is expected to toggle pref_auto_clear from false
        // to true.
        assertEquals(5, list.getAdapter().getCount());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertFalse(prefs.getBoolean("pref_auto_clear", false));
        list.performItemClick(null, 1, 1);
        assertTrue(prefs.getBoolean("pref_auto_clear", false));
    }

    @Test
    public void mainScreenStartsTheServicesOnlyWhenNotRunningAndIsRecreated() throws Exception {
        // recreate destroys and rebuilds the activity, so the delete button must survive that
        // cycle.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        assertTrue(main.findViewById(R.id.delete) instanceof Button);
        List<String> started = startedServices(main);
        assertTrue(started.contains(ScreenSizeService.class.getName()));
        assertTrue(started.contains(SheduleTaskService.class.getName()));

        // Listing ScreenSizeService as running makes the next main screen skip starting it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), ScreenSizeService.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(startedServices(main).contains(ScreenSizeService.class.getName()));
    }
}
