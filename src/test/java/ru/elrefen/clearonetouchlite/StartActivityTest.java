/*
 * Runs the splash scan against the delayed size answers of DeviceSizes, then checks the intent it
 * sends on and the label the main screen shows for it.
 */
package ru.elrefen.clearonetouchlite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    @Config(shadows = DeviceSizes.class)
    public void scanHandsTheSummedCacheToTheMainScreen() throws Exception {
        // 1,572,864 bytes are 1.5 MB and 1,000,000 bytes round up to 0.96 MB; a system app's cache
        // is not counted.
        AppStart.install("com.example.a:1572864,com.example.b:1000000,com.example.system:5000000:system");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Answers come 400 ms apart on one thread, so scan polls until the splash finishes instead
        // of idling only once.
        Intent next = AppStart.scan(start);

        ProgressBar bar = start.findViewById(R.id.progressBar1);
        // The progress bar is full once the scan has ended.
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The total travels as a string extra named size, already formatted with two decimals.
        assertEquals("2.46", next.getStringExtra("size"));
        // The splash leaves with the fadeout animation as its pending enter animation.
        assertEquals(R.anim.fadeout, shadowOf(start).getPendingTransitionEnterAnimationResourceId());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Button remove = (Button) main.findViewById(R.id.delete);
        // The main screen shows the size from the extra, followed by MB, in its delete label.
        assertEquals(main.getString(R.string.remove) + " 2.46MB", remove.getText().toString());
    }
}
