/*
 * Runs cache cleaning on a timer. onCreate schedules AutoCleanTimerTask every pref_time
 * milliseconds. Each tick moves to the main thread through mHandler and, when automatic cleaning
 * is on and the dialog option is off, starts a CacheRemoveInService task. That task gathers each
 * enabled non-system app's cache size by reflection in the background, waiting on the service-wide
 * semaphore that the callbacks release. Back on the main thread it compares the total with
 * pref_size_cache and, above it, calls cleanAll and may show a toast.
 */
package ru.rentavex.clearonetouchlite.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.Timer;
import java.util.TimerTask;

import ru.elrefen.clearonetouchlite.PackageItem;

public class SheduleTaskService extends Service {
    public static final long NOTIFY_INTERVAL = 1 * 1000;
    /**
     * Created while the service is constructed on the main thread, so posted work runs there.
     */
    private Handler mHandler = new Handler();
    private Timer mTimer = null;
    /**
     * Timer period in milliseconds; the default "14400000" is 4 hours.
     */
    public int interval;
    // Each size callback releases one permit, so that a check can wait for them.
    private final Semaphore sizes = new Semaphore(0);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }




    @Override
    public void onCreate() {
        // A new service instance has no timer yet, so this creates one.
        if (mTimer != null) {
            mTimer.cancel();
        } else {
            mTimer = new Timer();
        }
        try {
            interval = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString("pref_time", "14400000"));
            // A delay of 0 makes the first check run at once. A non-numeric pref_time throws
            // before scheduling, which leaves the timer with no task.
            mTimer.scheduleAtFixedRate(new AutoCleanTimerTask(), 0,
                    interval);
        } catch(NumberFormatException e) {
        }
    }

    @Override
    public void onDestroy() {
        // The timer's thread would otherwise keep firing after the service is gone.
        mTimer.cancel();
        super.onDestroy();
    }

     class AutoCleanTimerTask extends TimerTask {
         @Override
         public void run() {
             // A TimerTask runs on the timer's own thread, but an AsyncTask has to be started from
             // the main thread, so the work is posted through mHandler.
             mHandler.post(new Runnable() {
                 @Override
                 public void run() {
                        // With the defaults (auto clear off, dialog on) nothing runs here; this
                        // path cleans only when the dialog option is off.
                        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_auto_clear", false) && !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_dialog", true)) {
                          try {
                             new CacheRemoveInService().execute();
                          } catch (Exception e) {
                          }
                          
                     }
                 }

             });
         }
     }

 public class CacheRemoveInService extends AsyncTask<Void, Void, List<PackageItem>> {

     @Override
     protected List<PackageItem> doInBackground(Void... params) {
         List<ApplicationInfo> listInfo;
         PackageManager packageManager = getPackageManager();
         listInfo = packageManager.getInstalledApplications(0);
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
             // Waits for the size callbacks, as long as each one comes within 700 ms of the last.
             int arrived = 0;
             // Example: with 20 items and callbacks stopping after 18, the loop ends after one 700
             // ms timeout with 18 counted.
             while (arrived < data.size() && sizes.tryAcquire(700, TimeUnit.MILLISECONDS)) {
                 arrived++;
             }
         } catch (InterruptedException e) {
             e.printStackTrace();
         }
         return data;
     }

     @Override
     protected void onPostExecute(List<PackageItem> packageItems) {
         float mTotalSizeCache = 0;
         for (PackageItem item : packageItems) {
             mTotalSizeCache += item.getSize();
         }
         // The threshold defaults to "20", and only a total strictly above it triggers cleaning.
         int size = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                 .getString("pref_size_cache", "20"));
         if (mTotalSizeCache > size) {
             // The toast reports the total measured before the clean, and only a clean that the
             // system took.
             if (cleanAll() && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_auto_notif", true))
             Toast.makeText(getApplicationContext(), "Очищено " + mTotalSizeCache + "MB", Toast.LENGTH_SHORT).show();
         }
     }

 }







    /**
     * Keeps the last two-parameter freeStorageAndNotify that it finds and invokes it with the
     * largest long as the amount to free. It returns true when the call itself does not throw,
     * before the observer reports anything. If no method matched, the null invoke throws and it
     * returns false.
     */
    public boolean cleanAll() {
        // freeStorageAndNotify is hidden, so it is found by name. Of its overloads, the one taking
        // (long, observer) is the one invoked below.
        Method[] methods = PackageManager.class.getMethods();
        Method deleteAllMethod = null;
        for (Method method : methods) {
            if ("freeStorageAndNotify".equals(method.getName()) && method.getParameterTypes().length == 2) {
                deleteAllMethod = method;
            }
        }
        try {
            deleteAllMethod.invoke(getPackageManager(), Long.MAX_VALUE, new CacheClear());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Ignores the completion report, so nothing waits for the clean to finish.
     */
    private class CacheClear extends IPackageDataObserver.Stub {
        public void onRemoveCompleted(final String packageName,
                                      final boolean succeeded) {
        }
    }


    /**
     * Looks up the hidden getPackageSizeInfo on the runtime PackageManager class and calls it with
     * an observer that stores cacheSize in item and releases one permit of the service's
     * semaphore. A failed lookup makes invoke throw a NullPointerException, which the task's loop
     * catch turns into a skipped app.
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
