/*
 * Starts ScreenSizeService on every broadcast it receives, without checking the intent's action.
 */
package ru.rentavex.clearonetouchlite.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
         Intent mIntent = new Intent(context, ScreenSizeService.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         // Calling startService on a service that is already running does not create a second
         // instance.
         context.startService(mIntent);
    }
}
