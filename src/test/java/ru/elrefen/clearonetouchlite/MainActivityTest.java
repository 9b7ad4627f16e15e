package ru.elrefen.clearonetouchlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.rentavex.clearonetouchlite.service.ScreenSizeService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static List<String> startedServices(MainActivity main) {
        List<String> names = new ArrayList<String>();
        for (Intent intent; (intent = shadowOf(main).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void mainScreenStartsTheScreenServiceOnlyWhenNotRunning() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(startedServices(main).contains(ScreenSizeService.class.getName()));

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), ScreenSizeService.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(startedServices(main).contains(ScreenSizeService.class.getName()));
    }
}
