/*
 * Shows the active user's purchased items as a list. onActivityCreated reads them from DbHelper
 * for the active category in GlobalState, marks each as installed or not through PackageManager,
 * filters on that flag for the install-state categories, sorts by the chosen mode and hands the
 * list to AppsListAdapter. The adapter puts a summary row at position 0, so click positions are
 * shifted down by one before appItems is indexed. Clicking an item opens its Play Store page, or
 * shows a warning dialog when it has no URL. getYPos and scrollTo read and set the list's first
 * visible adapter position.
 */
package com.velrivo.mypaidapps.applist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velrivo.mypaidapps.GlobalState;
import com.velrivo.mypaidapps.R;
import com.velrivo.mypaidapps.activities.main.MainActivity;
import com.velrivo.mypaidapps.db.App;
import com.velrivo.mypaidapps.db.DbHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListFragment extends Fragment {

	ListView listView;
	/**
	 * Holds the loaded items; once this is set, onActivityCreated skips the database load for this
	 * fragment instance and binds the same list again.
	 */
	List<App> appItems;
	String user;
	int position;

	public AppListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_applist, container, false);
		listView = (ListView) rootView.findViewById(R.id.appslist);
		listView.setFastScrollEnabled(true);
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		GlobalState globalState = getGlobalState();

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("scrollpos")) {
			}

		}

		user = globalState.getActiveUser(getActivity());
		// Loading, filtering and sorting run only while appItems is still null.
		if (appItems == null) {
			DbHelper db = new DbHelper(getActivity());

			try {
				// A failed open is only printed; the queries below still run on the helper.
				db.open();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			String category = globalState.getActiveCategory(getActivity());
			// "all" and "In-app Purchases" have their own queries, the three install-state
			// categories all load "Android Apps", a value starting with "IAP:" is passed whole to
			// getIap, and any other value is used as the category name.
			if (category.equals("all")) {
				appItems = db.getAllItems(user);
			} else if (category.equals("In-app Purchases")) {
				appItems = db.getInAppPurchases(user);
			} else if (category.equals("installed_apps")) {
				appItems = db.getAppsInCategory(user, "Android Apps");
			} else if (category.equals("non_installed_apps")) {
				appItems = db.getAppsInCategory(user, "Android Apps");
			} else if (category.equals("all_apps")) {
				appItems = db.getAppsInCategory(user, "Android Apps");
			}
			else if (category.startsWith("IAP:")) {
				appItems = db.getIap(user, category);
			} else {
				appItems = db.getAppsInCategory(user, category);
			}

			// This must run before the install-state filter below, which reads isInstalled; the
			// adapter also uses the flag when highlighting is on.
			addPackageInstalledInfo(appItems);

			if (category.equals("installed_apps") || category.equals("non_installed_apps")) {// all apps are read from db, then filtered by install state
				List<App> filters = new ArrayList<App>();
				for (App app : appItems) {
					if (category.equals("installed_apps") && app.isInstalled) {
						filters.add(app);
					} else if (category.equals("non_installed_apps") && !app.isInstalled) {
						filters.add(app);
					}

				}
				appItems = filters;
			}

			// Sorting runs after filtering, so only the items that are shown get sorted; "date"
			// puts the newest first and "price" puts the highest local price first.
			String sortmode = globalState.getSortMode(getActivity());
			if (sortmode.equals("date"))
				Collections.sort(appItems, new AppItemDateComparator());
			else if (sortmode.equals("price"))
				Collections.sort(appItems, new AppItemPriceComparator());
			else // sort by name
				Collections.sort(appItems, new AppItemNameComparator());

			db.close();

			user = globalState.getActiveUser(getActivity());
		}

		// A null or empty result gets a plain one-line message adapter with no click listener, so
		// AppsListAdapter is only built for a non-empty list.
		if (appItems == null || appItems.size() == 0) {
			String[] values = new String[] { "Sorry - no paid apps found for this account. Please press update if this is not correct." };
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, values);
			listView.setAdapter(adapter);
		} else {
			AppsListAdapter adapter = new AppsListAdapter(getActivity(), appItems, "name", getGlobalState().getHighlightStrategy(getActivity()));
			listView.setAdapter(adapter);

			((MainActivity) getActivity()).onAdapterFullyLoaded();

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position1, long arg3) {
					// Position 0 is the adapter's summary row; for example, a click on row 3 maps
					// to appItems index 2.
					if (position1 == 0)
						return;

					{
						position1--;
						App app = appItems.get(position1);
						// url holds a path that is appended to the Play Store host; null or empty
						// means there is no page to open.
						if (app.url != null && !app.url.equals(""))
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com" + app.url)));
						else {

							showWarningDialog("App Unavailable",
									"Sorry, this item has no Play Store page. It may be an in-app purchase, or the app may have been moved or removed after you bought it.");
						}
					}
				}
			});
		}

	}

	/**
	 * The dialog cannot be cancelled, so only the OK button closes it.
	 */
	private void showWarningDialog(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title).setMessage(msg).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private GlobalState getGlobalState() {
		return (GlobalState) getActivity().getApplication();
	}

	/**
	 * If getPackageInfo throws NameNotFoundException, the package is not installed on this device;
	 * the flag is set on each App in place.
	 */
	private void addPackageInstalledInfo(List<App> appItems){
		PackageManager pm = getActivity().getPackageManager();
		for (App app : appItems){
			try {
				pm.getPackageInfo(app.pkg, PackageManager.GET_ACTIVITIES);
				app.isInstalled = true;
			} catch (final PackageManager.NameNotFoundException e) {
				app.isInstalled = false;
			}
		}
	}
	
	/**
	 * Returns an adapter position where 0 is the summary row, so the value can be passed back to
	 * scrollTo unchanged.
	 */
	public int getYPos() {
		return listView.getFirstVisiblePosition();
	}
	
	public void scrollTo(int pos) {
		listView.setSelection(pos);
	}
}
