/*
 * Runs a one-tap cleaner screen. The activity makes sure two background services are running,
 * places a fragment with seven checkboxes, and handles the menu, the back key and the store links.
 * Tapping the delete button starts DeleteCache, which walks seven numbered steps on a worker
 * thread, runs the action for each checked box and publishes each finished step so its tick
 * appears in a dialog. When it ends it starts CacheSizeReload, which asks the system for the cache
 * size of every enabled non-system app through hidden PackageManager methods, waits on a semaphore
 * for the answers and writes the total onto the delete button. Both tasks read and write the
 * fragment's view fields.
 */
package ru.elrefen.clearonetouchlite;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SearchRecentSuggestionsProvider;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Browser;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import ru.rentavex.clearonetouchlite.service.ScreenSizeService;
import ru.rentavex.clearonetouchlite.service.SheduleTaskService;

public class MainActivity extends ActionBarActivity {


	Menu menu;
	String totalSize;

	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar=getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar));
		setContentView(R.layout.activity_main);


	
		// Each service is started only when isMyServiceRunning finds no running instance of it, so
		// creating the activity again does not send a second start for a service that is already
		// up.
		if(!isMyServiceRunning(ScreenSizeService.class)){
			startService(new Intent(this, ScreenSizeService.class));
			
		}
		if(!isMyServiceRunning(SheduleTaskService.class)){
			startService(new Intent(this, SheduleTaskService.class));
		}
		// The fragment is added only on a fresh start. On recreation savedInstanceState is
		// non-null and the fragment manager restores the fragment tagged "fragment" by itself, so
		// adding it here as well would put a second copy in the container.
		if (savedInstanceState == null) {

			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.container, new PlaceholderFragment(), "fragment")
					.commit();
		}
	}

	/**
	 * Shows the checkbox screen and holds the views of the cleaning dialog. Its inner tasks
	 * DeleteCache and CacheSizeReload share these fields, and the img_* fields, ok, dialog and
	 * dialogProgressBar are set only once DeleteCache.onPreExecute has run.
	 */
	public static class PlaceholderFragment extends Fragment implements
			View.OnClickListener {
		ProgressBar dialogProgressBar;
		Button clear;
		Dialog dialog;
		Button ok;
		ImageView img_one, img_two, img_free, img_foo, img_faif, img_sex,
				img_seven;
		ProgressDialog progressDialog;
		CheckBox box_foo, box_one, box_two, box_free, box_seven, box_sex,
				box_faif;
		ImageButton check_all, time_enter;
		LinearLayout footer;
		LinearLayout linearLayout1;
		public PlaceholderFragment() {

		}


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);
			box_one = (CheckBox) rootView.findViewById(R.id.check_one);
			box_two = (CheckBox) rootView.findViewById(R.id.check_two);
			box_free = (CheckBox) rootView.findViewById(R.id.check_free);
			box_foo = (CheckBox) rootView.findViewById(R.id.check_foo);
			box_faif = (CheckBox) rootView.findViewById(R.id.check_faif);
			box_sex = (CheckBox) rootView.findViewById(R.id.check_sex);
			box_seven = (CheckBox) rootView.findViewById(R.id.check_seven);
			check_all = (ImageButton) rootView.findViewById(R.id.check_all);
			check_all.setOnClickListener(this);
			clear = (Button) rootView.findViewById(R.id.delete);
			clear.setOnClickListener(this);
			footer=(LinearLayout) rootView.findViewById(R.id.footer);
			footer.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#330000ff")));
			clear.setTextColor(Color.parseColor("#FF5C5C"));
			linearLayout1=(LinearLayout) rootView.findViewById(R.id.linearLayout1);
			// The launching intent may carry a "size" extra in megabytes. When it is present the
			// button shows the remove label plus that value, e.g. "12.5" gives "<remove> 12.5MB",
			// until a later CacheSizeReload overwrites the text.
			if (getActivity().getIntent().getStringExtra("size") != null) {
				clear.setText(getString(R.string.remove) + " "
						+ getActivity().getIntent().getStringExtra("size")
						+ "MB");
			}
			time_enter = (ImageButton) rootView
					.findViewById(R.id.time_button);
			time_enter.setOnClickListener(this);
			return rootView;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.time_button:
				((MainActivity) getActivity()).getDialogList();
				break;

			case R.id.delete:
				new DeleteCache().execute();

				break;
			// Toggles the boxes as a group. A tap clears them only when all seven are checked; any
			// mix, e.g. three of seven checked, becomes all checked.
			case R.id.check_all: {
				if (getCheckedAll()) {
					setCheckedAll(false);
				} else {
					setCheckedAll(true);
				}
			}
				break;
			default:
				break;
			}

		}

		public void setCheckedAll(boolean box) {
			box_one.setChecked(box);
			box_two.setChecked(box);
			box_free.setChecked(box);
			box_foo.setChecked(box);
			box_faif.setChecked(box);
			box_sex.setChecked(box);
			box_seven.setChecked(box);
		}

		/**
		 * True only if every one of the seven boxes is checked; a single unchecked box makes it
		 * false.
		 */
		public boolean getCheckedAll() {
			return box_one.isChecked() && box_two.isChecked()
					&& box_free.isChecked() && box_foo.isChecked()
					&& box_faif.isChecked() && box_sex.isChecked()
					&& box_seven.isChecked();
		}

		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void cleanClipboard(boolean box) {
			if (box || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				try {
					ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					// Setting a one-space text clip as the primary clip puts it in place of
					// whatever was copied before.
					ClipData clip = ClipData.newPlainText(" ", " ");
					clipboard.setPrimaryClip(clip);
				} catch (Exception e) {
					// Fall back to the pre-Honeycomb clipboard API
					try {
						android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

						clipboard.setText(" ");
					} catch (Exception e1) {
					}
				}
			}
		}

		/**
		 * Clears saved search queries under two suggestion-provider authorities, one after the
		 * other. Each clearHistory call reaches only the provider named by its own authority.
		 */
		public void clearGMail(boolean box) {
			if (box) {
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
						getActivity().getBaseContext(),
						"com.google.android.gmail.SuggestionProvider",
						SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
				suggestions.clearHistory();

				SearchRecentSuggestions suggestions1 = new SearchRecentSuggestions(
						getActivity().getBaseContext(),
						"com.google.android.gm.SuggestionsProvider",
						SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
				suggestions1.clearHistory();

			}
		}

		public void clearMaps(boolean box) {
			if (box) {
				SearchRecentSuggestions s = new SearchRecentSuggestions(
						getActivity().getBaseContext(),
						"com.google.android.maps.SearchHistoryProvider",
						SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
				s.clearHistory();
			}

		}

		/**
		 * Works the same way as clearGMail, with the two store search-suggestion authorities.
		 */
		public void cleanMarketHistory(boolean box) {
			if (box) {
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
						getActivity(),
						"com.android.vending.SuggestionsProvider",
						SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
				suggestions.clearHistory();

				SearchRecentSuggestions suggestions1 = new SearchRecentSuggestions(
						getActivity(),
						"com.google.android.finsky.RecentSuggestionsProvider",
						SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
				suggestions1.clearHistory();
			}

		}

		public void clearBrowserHistory(boolean box) {
			if (box) {
				// The history and the saved searches are cleared separately, both through the
				// activity's content resolver.
				Browser.clearHistory(getActivity().getContentResolver());
				Browser.clearSearches(getActivity().getContentResolver());
			}
		}

		// Frees all app caches through the hidden PackageManager.freeStorageAndNotify. Returns false
		// when the call fails or the system refuses it.
		public boolean cleanAll() {
			// Picks the hidden freeStorageAndNotify method by name from PackageManager's public
			// methods, taking the (long, observer) overload invoked below. If none exists, the invoke
			// throws and the catch below returns false.
			Method deleteAllMethod = null;
			Method[] methods = PackageManager.class.getMethods();
			for (Method m : methods) {
				if ("freeStorageAndNotify".equals(m.getName()) && m.getParameterTypes().length == 2)
					deleteAllMethod = m;
			}
			try {
				// Passing Long.MAX_VALUE as the number of bytes to free asks the system to free as
				// much cache as it can. The observer is the second argument.
				deleteAllMethod.invoke(getActivity().getPackageManager(), Long.MAX_VALUE,
						new CachePackageClear());
				// True only means that invoke returned. The system reports completion later to
				// CachePackageClear, so the caller does not wait for the freeing to finish.
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * rowView must contain a TextView with the given id; the text replaces whatever the view
		 * showed.
		 */
		public void setTextId(int id, View rowView, String text) {
			TextView v = (TextView) rowView.findViewById(id);
			v.setText(text);
		}

		/**
		 * Passed as the observer to freeStorageAndNotify. Its callback is empty, so the outcome of
		 * the free is not recorded anywhere.
		 */
		private class CachePackageClear extends IPackageDataObserver.Stub {
			@Override
			public void onRemoveCompleted(String packageName, boolean succeeded) {
			}
		};

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@SuppressLint("NewApi")
		public class DeleteCache extends AsyncTask<Void, Integer, String> {

			@Override
			protected void onPreExecute() {
				// Builds the dialog afresh for each run and stores its views in the fragment
				// fields that onProgressUpdate and onPostExecute then use.
				LayoutInflater m = (LayoutInflater) getActivity().getSystemService(LAYOUT_INFLATER_SERVICE);

				AlertDialog.Builder builder;
				// The Builder constructor that takes a theme exists only from API 11, so older
				// devices get the default style.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					builder = new AlertDialog.Builder(getActivity());
				} else {
					builder = new AlertDialog.Builder(getActivity(),
							R.style.CustomDialog);
				}
				View v = m.inflate(R.layout.dialog_remove, null, false);
				builder.setView(v);
				// The dialog cannot be cancelled and OK starts disabled, so it stays up until
				// onPostExecute makes OK clickable.
				builder.setCancelable(false);
				dialog = builder.create();
				ok = (Button) v.findViewById(R.id.ok);
				img_one = (ImageView) v.findViewById(R.id.img_one);
				img_two = (ImageView) v.findViewById(R.id.img_two);
				img_free = (ImageView) v.findViewById(R.id.img_free);
				img_foo = (ImageView) v.findViewById(R.id.img_foo);
				img_faif = (ImageView) v.findViewById(R.id.img_faif);
				img_sex = (ImageView) v.findViewById(R.id.img_sex);
				img_seven = (ImageView) v.findViewById(R.id.img_seven);
				dialogProgressBar = (ProgressBar) v
						.findViewById(R.id.dialog_progressbar);
				// All seven ticks start hidden, so only the steps that publish progress show one.
				setVisible(img_one, false);
				setVisible(img_two, false);
				setVisible(img_free, false);
				setVisible(img_foo, false);
				setVisible(img_faif, false);
				setVisible(img_sex, false);
				setVisible(img_seven, false);
				ok.setClickable(false);
				ok.setFocusable(false);
				dialog.show();
				super.onPreExecute();
			}

			/**
			 * Uses GONE rather than INVISIBLE, so hidden ticks take no space. A view that is not
			 * an ImageView is left unchanged.
			 */
			public void setVisible(View view, boolean b) {
				if (view instanceof ImageView) {
					if (b)
						view.setVisibility(View.VISIBLE);
					else
						view.setVisibility(View.GONE);
				}

			}

			@Override
			protected void onProgressUpdate(Integer... values) {

				// values[0] is the step number passed to publishProgress. Steps 1 through 7 map to
				// img_one through img_seven, e.g. 4 (the Gmail step) shows img_foo. Any other
				// number changes nothing.
				switch (values[0]) {
				case 1:
					setVisible(img_one, true);
					break;
				case 2:
					setVisible(img_two, true);
					break;
				case 3:
					setVisible(img_free, true);
					break;
				case 4:
					setVisible(img_foo, true);
					break;
				case 5:
					setVisible(img_faif, true);
					break;
				case 6:
					setVisible(img_sex, true);
					break;
				case 7:
					setVisible(img_seven, true);
					break;

				}

				super.onProgressUpdate(values);
			}

			@SuppressLint("NewApi")
			@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			@Override
			protected String doInBackground(Void... params) {
				// The result is always this empty string; onPostExecute only passes it on to
				// super.
				String message = "";
				// Steps 1 to 7 match the checkboxes in order and the cases in onProgressUpdate.
				// publishProgress(i) runs only after a checked step has run (step 1 only when the
				// system took the clean), and each step waits 300 ms first so the ticks appear one
				// at a time.
				for (int i = 1; i < 8; i++) {
					try {
						if ((i == 1)
								&& (box_one.isChecked())) {
							
							Thread.sleep(300);
							if (cleanAll())
								publishProgress(i);
						} else if ((i == 2)
								&& (box_two.isChecked())) {
							
							Thread.sleep(300);
							clearBrowserHistory(true);
							publishProgress(i);
						} else if ((i == 3)
								&& (box_free.isChecked())) {
							
							// Step 3 runs no cleaning action. A checked box only waits and then
							// ticks.
							Thread.sleep(300);
							publishProgress(i);
						} else if ((i == 4)
								&& (box_foo.isChecked())) {
							
							Thread.sleep(300);
							clearGMail(true);
							publishProgress(i);
						} else if ((i == 5)
								&& (box_faif.isChecked())) {
							Thread.sleep(300);
							cleanClipboard(true);
							publishProgress(i);
						} else if ((i == 6)
								&& (box_sex.isChecked())) {
							Thread.sleep(300);
							clearMaps(true);
							publishProgress(i);
						} else if ((i == 7)
								&& (box_seven
										.isChecked())) {
							Thread.sleep(300);
							cleanMarketHistory(true);
							publishProgress(i);
						}
					} catch (InterruptedException e) {
						// An interrupted sleep skips only that step's action and tick; the loop
						// goes on to the next step.
						e.printStackTrace();
					}

				}
				return message;
			}

			@Override
			protected void onPostExecute(String result) {
				// Runs on the main thread after all seven steps. It hides the spinner and turns OK
				// into a button that dismisses the dialog.
				dialogProgressBar.setVisibility(View.GONE);
				if (ok != null) {
					ok.setClickable(true);
					ok.setFocusable(true);
					ok.setText("Ok");
					ok.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							dialog.dismiss();

						}
					});
				}
				super.onPostExecute(result);
				// The reload starts at once, while the dialog may still be open, so the button is
				// updated with the size measured after cleaning.
				new CacheSizeReload().execute();
			}

		}
	

		public class CacheSizeReload extends
				AsyncTask<Void, Integer, List<PackageItem>> {
			// Each size callback releases one permit, so that the reload can wait for them.
			private final Semaphore sizes = new Semaphore(0);

			@SuppressLint("NewApi")
			@Override
			protected void onPreExecute() {
				
					progressDialog = new ProgressDialog(getActivity());
				
				super.onPreExecute();
			}

			@SuppressLint("NewApi")
			@Override
			protected List<PackageItem> doInBackground(Void... params) {
				
				// Each enabled app without FLAG_SYSTEM gets a PackageItem; system apps and
				// disabled apps are left out of the total.
				PackageManager packageManager = getActivity().getPackageManager();
				List<ApplicationInfo> listInfo = packageManager
						.getInstalledApplications(0);
				List<PackageItem> data = new ArrayList<PackageItem>();
				for (int i = 0; i < listInfo.size(); i++) {
					// An exception for one package is swallowed. If it is thrown before data.add,
					// that package is missing from the list and the loop goes on to the next app.
					try {
						ApplicationInfo info = listInfo.get(i);
						if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && info.enabled) {
							PackageItem pItem = new PackageItem();
							pItem.setPackageName(listInfo
									.get(i).packageName);

							// getSizeApps only starts the query. The item goes into data with size
							// 0 and is filled in when its callback arrives.
							getSizeApps(pItem);
							data.add(pItem);
							publishProgress(i);
						}
					} catch (Exception e) {
					}
				}
				
				try {
					// Waits for the pending size callbacks, as long as each one comes within 700 ms
					// of the last, before onPostExecute adds the sizes up.
					int arrived = 0;
					// Permits released before this loop starts stay in the semaphore, so early
					// callbacks are still counted. Example: with 40 queued items the loop ends
					// after 40 permits, or as soon as 700 ms pass without a new one, e.g. after
					// 37. In that case the 3 late items keep size 0 in the total.
					while (arrived < data.size() && sizes.tryAcquire(700, TimeUnit.MILLISECONDS)) {
						arrived++;
					}
					
					publishProgress(listInfo.size());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return data;
			};

			@Override
			protected void onPostExecute(List<PackageItem> result) {
				
				// Adds up each item's getSize, which is already in megabytes rounded up to two
				// places. Items of 1.44 and 0.11 give 1.55; "#.##" drops trailing zeros, so a
				// total of 3.0 prints as "3".
				float mTotalSizeCache = 0;
				for (PackageItem item : result) {
					mTotalSizeCache += item.getSize();
				}
				
				DecimalFormat formatter = new DecimalFormat("#.##");
				String totalCacheSize = formatter.format(mTotalSizeCache);
				// When all seven boxes are checked the button shows 0MB whatever total was
				// measured; otherwise it shows the sum.
				if (clear != null && getCheckedAll()) {
					clear.setText(getString(R.string.remove) + " 0MB");
					clear.invalidate();
				} else if (clear != null && !getCheckedAll()) {
					clear.setText(getString(R.string.remove) + " "
							+ totalCacheSize + "MB");
					clear.invalidate();
				}
			}

			// Queries the cache size through the hidden PackageManager.getPackageSizeInfo
			private void getSizeApps(final PackageItem item) {
				Method getPackageSizeInfo = null;
				try {
					// Looks the method up on the runtime class of the package manager, by name and
					// by the exact parameter types String and IPackageStatsObserver.
					getPackageSizeInfo = getActivity().getPackageManager().getClass()
							.getMethod("getPackageSizeInfo", String.class,
									IPackageStatsObserver.class);
				} catch (NoSuchMethodException e1) {
					e1.printStackTrace();
				}
				try {
					getPackageSizeInfo.invoke(getActivity().getPackageManager(),
							item.getPackageName(),
							new IPackageStatsObserver.Stub() {

								@Override
								public void onGetStatsCompleted(
										PackageStats pStats, boolean succeeded)
										throws RemoteException {
									// pStats.cacheSize is in bytes; PackageItem.getSize converts
									// it to megabytes. The system calls this apart from the
									// doInBackground thread. Releasing a permit after the write
									// lets the wait loop count this answer only once its size is
									// stored.
									item.setSize(pStats.cacheSize);
									sizes.release();

								}

								public void onRemoveCompleted(
										String packageName, boolean succeeded)
										throws RemoteException {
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
@SuppressLint("NewApi")
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Keeps the menu so that onOptionsItemSelected can remove items and onBackPressed can
        // inflate them again.
        this.menu=menu;
        return true;
    }

@Override
public boolean onOptionsItemSelected(MenuItem item) {
  boolean result;
  // Handle item selection
  switch (item.getItemId()) {
      case R.id.action_settings:
    	  Fragment newFragment = new Preference();
          // Replaces the main fragment and records the change on the back stack, so back returns
          // to the checkbox screen. The three menu items are removed while settings are shown, and
          // onBackPressed inflates them again.
          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          transaction.replace(R.id.container, newFragment);
          transaction.addToBackStack(null);
          getSupportActionBar().setTitle(getString(R.string.pref));
          transaction.commit(); 
          menu.removeItem(R.id.action_settings);
          menu.removeItem(R.id.rate);
          menu.removeItem(R.id.all_apps);
          result=true;
          break;
      case R.id.rate:
    	  // Opens this app's own store page, built from its package name. If no app handles
    	  // market: URIs, a toast appears instead.
    	  Uri uri = Uri.parse("market://details?id=" + getPackageName());
 		  Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
 		  try {
 			  startActivity(myAppLinkToMarket);
 			  
 		  } catch (ActivityNotFoundException e) {
 			  Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
 		  }
          result = super.onOptionsItemSelected(item);
          break;
      case R.id.all_apps:
    	  try {
  			  
  		      // Tries the store app's search first. If no app handles market: URIs, the listing
  		      // opens as a web page.
  		      startActivity(new Intent(
  		              Intent.ACTION_VIEW,
  		              Uri.parse("market://search?q=ru.elrefen")));
  		  } catch (android.content.ActivityNotFoundException anfe) {
  		      startActivity(
  		              new Intent(
  		                      Intent.ACTION_VIEW,
  		                      Uri.parse("http://play.google.com/store/apps/developer?id=ru.elrefen")));
  		  }
    	  result = super.onOptionsItemSelected(item);
    	  break;
      default:
          result = super.onOptionsItemSelected(item);
  } 
  return result;	
	
}
@Override
public void onBackPressed() {
	// A visible fragment at index 1 means the settings screen is on top. The title and menu items
	// are restored, and super then pops the back stack. The null check covers an empty slot at
	// that index.
	if(getSupportFragmentManager().getFragments().size()>1&& getSupportFragmentManager().getFragments().get(1)!=null&&getSupportFragmentManager().getFragments().get(1).isVisible()){
		getSupportActionBar().setTitle(getString(R.string.app_name));
		getMenuInflater().inflate(R.menu.main, menu);
		super.onBackPressed();
	}else{
	// "press_back" defaults to true, so back on the main screen shows the rate-or-exit dialog. The
	// flag turns false only after the store page has opened, and from then on back goes straight
	// to super.
	final SharedPreferences preferences = getApplicationContext().getSharedPreferences("press_back", Context.MODE_PRIVATE);
	if(preferences.getBoolean("press_back", true)) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.exit))
				.setIcon(R.drawable.ic_launcher)
				.setMessage(getString(R.string.exit_mess));
		builder.setPositiveButton(getString(R.string.rate),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Uri uri = Uri.parse("market://details?id=" + getPackageName());
		        		  Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
		        		  try {
		        			  startActivity(myAppLinkToMarket);
		        			  // The flag is written only after startActivity returns, so a failed
		        			  // launch leaves the dialog enabled for the next back press.
		        			  SharedPreferences.Editor editor=preferences.edit();
		        			  editor.putBoolean("press_back", false);
		        			  editor.commit();
		        		  } catch (ActivityNotFoundException e) {
		        			  Toast.makeText(MainActivity.this," unable to find market app", Toast.LENGTH_LONG).show();
		        		  }
					}
				});
		builder.setNegativeButton(getString(R.string.exit),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						 // Exit finishes the activity directly instead of going through
						 // super.onBackPressed.
						 MainActivity.this.finish();
					}
				});
		builder.show();
	}else{
		 super.onBackPressed();
	}
				
		 }
	
}

/**
 * Called from the fragment's time button. Yes opens the store page of the package in the URI,
 * falling back to a toast; No only closes the dialog.
 */
public void getDialogList() {

	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle(getString(R.string.notif_warning)).setIcon(R.drawable.ic_launcher).setMessage(getString(R.string.message_warning));
	builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Uri uri = Uri.parse("market://details?id=ru.elrefen.clearonetouch");
    		  Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
    		  try {
    			  startActivity(myAppLinkToMarket);
    			  
    		  } catch (ActivityNotFoundException e) {
    			  Toast.makeText(MainActivity.this, " unable to find market app", Toast.LENGTH_LONG).show();
    		  }
		}
	});
	builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			dialog.dismiss();
		}
	});
	
	builder.show();

}

/**
 * Maps a list position to an interval in milliseconds: 0 gives 1 h, 2 gives 4 h, 3 gives 24 h and
 * 4 gives 7 days. Seven days is 604,800,000 ms, which still fits in an int. Position 1 and any
 * other value keep the 2 h default.
 */
public int getValues(int pos) {
	int values = 2 * 60 * 60 * 1000;
	switch (pos) {

	case 0:
		values = 60 * 60 * 1000;
		break;
	case 2:
		values = 4 * 60 * 60 * 1000;
		break;
	case 3:
		values = 24 * 60 * 60 * 1000;
		break;
	case 4:
		values = 24 * 60 * 60 * 1000 * 7;
		break;
	}

	return values;
}

/**
 * Reverses getValues, e.g. 14,400,000 ms gives position 2. An interval not in the list also gives
 * 2, the 4 h position, while getValues falls back to 2 h at position 1.
 */
public int getPos(int pos) {
	int values = 2;
	switch (pos) {

	case 60 * 60 * 1000:
		values = 0;
		break;
	case 2 * 60 * 60 * 1000:
		values = 1;
		break;
	case 4 * 60 * 60 * 1000:
		values = 2;
		break;
	case 24 * 60 * 60 * 1000:
		values = 3;
		break;
	case 24 * 60 * 60 * 1000 * 7:
		values = 4;
		break;
	}

	return values;
}
/**
 * Compares full class names against every running service that ActivityManager reports;
 * Integer.MAX_VALUE lifts the cap on how many entries are returned.
 */
private boolean isMyServiceRunning(Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
        if (serviceClass.getName().equals(service.service.getClassName())) {
            return true;
        }
    }
    return false;
}
}
