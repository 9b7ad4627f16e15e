/*
 * Measures app cache behind a progress bar. onCreate loads every installed app into listInfo and
 * starts a CacheSize task. The task's background pass asks the system, by reflection, for each
 * kept app's sizes. The answers come back on other threads into shared PackageItem objects, and
 * each answer releases a semaphore permit. The task waits for those permits, then its UI-thread
 * step sums the items, formats the total and hands it on.
 */
package ru.elrefen.clearonetouchlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Window;
import android.widget.ProgressBar;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Splash screen that adds up the cache of every enabled installed app that is not a system app. It
 * passes the formatted total to MainActivity as the "size" extra and then closes itself.
 */
public class StartActivity extends Activity {

    List<ApplicationInfo> listInfo;
    ProgressBar progressBar1;
    ProgressDialog progressDialog;
    String totalCacheSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to run before setContentView, or the platform throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.start_layout);
        PackageManager packageManager = getPackageManager();
        listInfo = packageManager.getInstalledApplications(0);
        new CacheSize().execute();
    }

    public class CacheSize extends AsyncTask<Void, Integer, List<PackageItem>> {
        // Each size callback releases one permit, so that the scan can wait for them.
        private final Semaphore sizes = new Semaphore(0);

        @Override
        protected void onPreExecute() {
            progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
            // The maximum counts every installed app, including the ones the loop skips, because
            // progress is reported as a listInfo index.
            progressBar1.setMax(listInfo.size());
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar1.setProgress(values[0]);
            progressBar1.invalidate();
            super.onProgressUpdate(values);
        }

        @Override
        protected List<PackageItem> doInBackground(Void... params) {
            List<PackageItem> data = new ArrayList<PackageItem>();
            for (int index = 0; index < listInfo.size(); index++) {
                try {
                    ApplicationInfo content = listInfo.get(index);
                    // Keeps an app only if its FLAG_SYSTEM bit is clear and it is enabled; a
                    // skipped app publishes no progress, so the bar jumps past it.
                    if ((content.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && content.enabled) {
                        PackageItem item = new PackageItem();
                        item.setPackageName(listInfo.get(index).packageName);
                        getSizeApps(item);
                        data.add(item);
                        publishProgress(index);
                        // Paces the loop by 15 ms per kept app, so 40 kept apps add at least 600
                        // ms.
                        Thread.sleep(15);
                    }
                } catch (Exception e) {
                }
            }
            try {
                // Waits for the size callbacks, as long as each one comes within 700 ms of the last.
                int arrived = 0;
                // Example: with 30 items and callbacks stopping after 25, the 26th wait times out
                // after 700 ms and the loop ends with 25 counted; the other items are summed as
                // they stand.
                while (arrived < data.size() && sizes.tryAcquire(700, TimeUnit.MILLISECONDS)) {
                    arrived++;
                }
                publishProgress(listInfo.size());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        protected void onPostExecute(List<PackageItem> packageItems) {
            float mTotalSizeCache = 0;
            DecimalFormat decimalFormat;
            for (PackageItem item : packageItems) {
                mTotalSizeCache += item.getSize();
            }
            // The pattern keeps at most two decimals and drops trailing zeros: 3.14159 formats as
            // "3.14" and 12.5 as "12.5".
            decimalFormat = new DecimalFormat("#.##");
            totalCacheSize = decimalFormat.format(mTotalSizeCache);
            // Finishing first takes this screen out of the back stack, so Back from MainActivity
            // does not return here.
            finish();
            startActivity(new Intent(StartActivity.this, MainActivity.class).putExtra("size", totalCacheSize));
            overridePendingTransition(R.anim.fadeout, R.anim.fadein);
        }

        /**
         * Looks up the hidden getPackageSizeInfo on the runtime PackageManager class and calls it
         * with an observer that writes cacheSize into item and releases one permit. If the lookup
         * fails the method stays null, and invoke throws a NullPointerException that is not caught
         * here. The caller's catch then drops the app, because data.add comes after this call.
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
