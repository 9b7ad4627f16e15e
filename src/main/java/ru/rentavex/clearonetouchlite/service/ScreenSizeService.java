/*
 * Checks app cache each time the screen turns off, for as long as the service runs. onCreate
 * registers a ScreenLockReceiver for screen-off, and onDestroy unregisters it. On each event the
 * receiver reads the preferences and asks the system for each enabled non-system app's sizes by
 * reflection. It waits on its semaphore for the callbacks, sums the results and, above the
 * configured threshold, shows a system alert that can open StartActivity. The dialog field stops a
 * second alert from opening over one still showing.
 */
package ru.rentavex.clearonetouchlite.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import ru.elrefen.clearonetouchlite.PackageItem;
import ru.elrefen.clearonetouchlite.StartActivity;

public class ScreenSizeService extends Service {

    /**
     * Kept so that onDestroy can unregister the same instance that onCreate registered.
     */
    private ScreenLockReceiver receiver;
    Dialog dialog;

    @Override
    public IBinder onBind(Intent intent) {
        return null;

    }

    @Override
    public void onCreate() {
       receiver = new ScreenLockReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen-off broadcasts reach only receivers registered in code, which is why the receiver
        // is registered here.
        registerReceiver(receiver, filter);
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        receiver = null;
        super.onDestroy();
    }

 private class ScreenLockReceiver extends BroadcastReceiver {
    // Each size callback releases one permit, so that the check can wait for them.
    private final Semaphore sizes = new Semaphore(0);

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean notification = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_dialog", true);
        // Runs when pref_dialog is on, which is its default, or when pref_auto_clear is on; both
        // reads use the default preferences file.
        if (notification || PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_auto_clear", false)) {
            // 201 survives only when the stored text is not a number, e.g. "abc"; a missing
            // preference yields "20".
            int size = 201;
            try {
                size = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_size_cache", "20"));
            } catch(NumberFormatException e) {
            }
            PackageManager packageManager = getPackageManager();
            List<ApplicationInfo> listInfo = packageManager.getInstalledApplications(0);
            List<PackageItem> data = new ArrayList<PackageItem>();
            for (int index = 0; index < listInfo.size(); index++) {
                try {
                    ApplicationInfo content = listInfo.get(index);
                    if ((content.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && content.enabled) {
                        PackageItem item = new PackageItem();
                        item.setPackageName(listInfo.get(index).packageName);
                        getSizeApps(item);
                        data.add(item);
                    }
                } catch (Exception e) {
                }
            }

            try {
                // Waits for the size callbacks, which arrive on binder threads, as long as each one
                // comes within 700 ms of the last.
                int arrived = 0;
                // Example: with 12 items and every callback arriving in time, the loop stops after
                // 12 acquires, with no final timeout.
                while (arrived < data.size() && sizes.tryAcquire(700, TimeUnit.MILLISECONDS)) {
                    arrived++;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            float mTotalSizeCache = 0;
            DecimalFormat decimalFormat = null;
            String cache_size;
            for (PackageItem item : data) {
                mTotalSizeCache += item.getSize();
            }
            // Strictly greater: with the default threshold of 20, a total of exactly 20 shows
            // nothing and 20.01 shows the alert.
            if (mTotalSizeCache > size) {
                decimalFormat = new DecimalFormat("#.##");
                cache_size = decimalFormat.format(mTotalSizeCache);

                // The dialog is built on the receiver's context, which has no activity window.
                // That is why it gets a system alert window type below.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Кэш")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage("Размер кэша превышает " + String.valueOf(size) + "MB и составляет " + cache_size + "MB. Перейти в приложение для очистки памяти?");
                builder.setPositiveButton("Перейти", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // This calls the service's startActivity; since a service is not an
                        // activity, the intent needs FLAG_ACTIVITY_NEW_TASK.
                        startActivity(new Intent(context, StartActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                });
                builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                 // While the previous alert is still on screen, this event ends here and the
                 // builder just made is discarded.
                 if (dialog != null){
                     if (dialog.isShowing()) return;
                }
                dialog = builder.create();
                // A system alert window type needs the SYSTEM_ALERT_WINDOW permission, and setType
                // has to come before show.
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
            }
        }
    }

     /**
      * Looks up the hidden getPackageSizeInfo on the runtime PackageManager class and calls it
      * with an observer that stores cacheSize in item and releases one permit of this receiver's
      * semaphore. A failed lookup leaves the method null, so invoke throws a NullPointerException;
      * onReceive's loop catch takes it and drops that app.
      */
     private void getSizeApps(final PackageItem item) {
         Method getPackageSizeInfo = null;
         try {
             getPackageSizeInfo = getPackageManager().getClass().getMethod(
                     "getPackageSizeInfo", String.class,
                     IPackageStatsObserver.class);
         } catch (NoSuchMethodException e) {
             e.printStackTrace();
         }
         try {
             getPackageSizeInfo.invoke(getPackageManager(), item.getPackageName(), new IPackageStatsObserver.Stub() {
                 @Override
                 public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                     item.setSize(pStats.cacheSize);
                     sizes.release();
                 }

                 public void onRemoveCompleted(final String packageName, final boolean succeeded) throws RemoteException {
                 }
             });
         } catch (IllegalArgumentException e) {
             e.printStackTrace();
         } catch (IllegalAccessException e) {
             e.printStackTrace();
         } catch (InvocationTargetException e) {
             e.printStackTrace();
         }
     }
}

}
