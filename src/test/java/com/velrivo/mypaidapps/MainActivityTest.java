package com.velrivo.mypaidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrivo.mypaidapps.activities.main.MainActivity;
import com.velrivo.mypaidapps.applist.AppListFragment;
import com.velrivo.mypaidapps.db.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import stubs.Device;
import stubs.HostRunner;

@RunWith(HostRunner.class)
public class MainActivityTest {

    static final String USER = "user@example.com";
    static final String OTHER = "other@example.com";

    GlobalState globalState;

    @Before
    public void setUp() {
        Device.addGoogleAccount(USER, "oauth-login-token-user");
        Device.addGoogleAccount(OTHER, "oauth-login-token-other");
        globalState = (GlobalState) RuntimeEnvironment.getApplication();
    }

    MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    void notFirstStart() {
        globalState.setVersion(globalState, 362);
    }

    ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.appslist);
    }

    @Test
    public void firstStartShowsWelcomeThenTheList() {
        MainActivity activity = launch();
        String welcome = ((TextView) activity.findViewById(R.id.section_label)).getText().toString();
        assertTrue(welcome.startsWith("Thanks for installing My Paid Apps!"));
        assertEquals(USER, globalState.getActiveUser(activity));
        assertEquals("all", globalState.getActiveCategory(activity));
        assertEquals("All Purchases / " + USER, Device.category(activity));

        MainActivity second = launch();
        assertNull(second.findViewById(R.id.section_label));
        assertEquals(Arrays.asList("Sorry - no paid apps found for this account. Please press update if this is not correct."),
                Device.rows(second));
    }

    @Test
    public void listShowsSummaryAndARowEach() throws Exception {
        notFirstStart();
        App unconverted = Purchases.app("Star Map", "com.example.starmap", "2015-06-01", 0);
        unconverted.priceText = "CHF 3.00";
        unconverted.priceLocal = null;
        unconverted.priceLocalText = null;
        Purchases.store(USER, Purchases.app("Orbit Notes", "com.example.orbitnotes", "2015-03-05", 3.00),
                Purchases.app("Gem Pack (Pixel Pond)", null, "2015-05-02", 1.50), unconverted);
        Purchases.store(OTHER, Purchases.app("Chess Clock", "com.example.chessclock", "2016-01-15", 9.00));
        install("com.example.orbitnotes");

        MainActivity activity = launch();
        List<String> rows = Device.rows(activity);
        assertEquals(Arrays.asList(USER + " | 3 | $4.50 | $1.50",
                "Orbit Notes | 3/5/15 | Installed | $3.00",
                "Gem Pack (Pixel Pond) | 5/2/15 | $1.50",
                "Star Map | 6/1/15 | CHF 3.00 (\u00A4?)"), rows);
        TextView inAppTitle = (TextView) list(activity).getAdapter().getView(2, null, list(activity)).findViewById(R.id.label);
        assertEquals(Color.GRAY, inAppTitle.getCurrentTextColor());
    }

    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void categoryAndSortModeChangeTheRows() throws Exception {
        notFirstStart();
        Purchases.store(USER, Purchases.app("Beta", "com.example.beta", "2015-01-01", 1.00),
                Purchases.app("Alpha", "com.example.alpha", "2014-01-01", 2.00),
                Purchases.app("Gamma (Alpha)", null, "2016-01-01", 3.00));
        MainActivity activity = launch();
        assertEquals(Arrays.asList("Gamma (Alpha)", "Alpha", "Beta"), names(activity));

        Spinner dropdown = Device.find(activity.getWindow().getDecorView(), Spinner.class);
        dropdown.setSelection(Arrays.asList("all", "all_apps", "installed_apps", "non_installed_apps", "Android Apps",
                "In-app Purchases").indexOf("In-app Purchases"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("In-app Purchases", globalState.getActiveCategory(activity));
        assertEquals(Arrays.asList("Gamma (Alpha)"), names(activity));

        install("com.example.alpha");
        dropdown.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Alpha"), names(activity));
        dropdown.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Beta"), names(activity));

        dropdown.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Alpha", "Beta"), names(activity));
        shadowOf(activity).clickMenuItem(MainActivity.MENU_SORT_NAME);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Alpha", "Beta"), names(activity));
        shadowOf(activity).clickMenuItem(MainActivity.MENU_SORT_DATE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Beta", "Alpha"), names(activity));

        // both are kept for the next start
        MainActivity next = launch();
        assertEquals("All Android Apps / " + USER, Device.category(next));
        assertEquals(Arrays.asList("Beta", "Alpha"), names(next));
    }

    static List<String> names(MainActivity activity) {
        List<String> rows = Device.rows(activity);
        String[] names = new String[rows.size() - 1];
        for (int i = 1; i < rows.size(); i++) names[i - 1] = rows.get(i).split(" \\| ")[0];
        return Arrays.asList(names);
    }

    @Test
    public void tappingARowOpensItsStorePage() throws Exception {
        notFirstStart();
        Purchases.store(USER, Purchases.app("Orbit Notes", "com.example.orbitnotes", "2015-03-05", 3.00),
                Purchases.app("Gem Pack (Pixel Pond)", null, "2015-05-02", 1.50));
        MainActivity activity = launch();

        shadowOf(list(activity)).performItemClick(0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(Device.dialog());

        shadowOf(list(activity)).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.orbitnotes", intent.getDataString());

        shadowOf(list(activity)).performItemClick(2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(Device.dialog().startsWith("App Unavailable: "));
    }

    @Test
    public void switchingAccountShowsThatAccountsPurchases() throws Exception {
        notFirstStart();
        Purchases.store(USER, Purchases.app("Orbit Notes", "com.example.orbitnotes", "2015-03-05", 3.00));
        Purchases.store(OTHER, Purchases.app("Chess Clock", "com.example.chessclock", "2016-01-15", 9.00));
        MainActivity activity = launch();
        assertEquals(Arrays.asList("Orbit Notes"), names(activity));

        shadowOf(activity).clickMenuItem(MainActivity.MENU_ACCOUNT + 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OTHER, globalState.getActiveUser(activity));
        assertEquals(OTHER + " | 1 | $9.00 | $9.00", Device.rows(activity).get(0));
        assertEquals(Arrays.asList("Chess Clock"), names(activity));
    }

    @Test
    public void theListKeepsItsPlaceWhenRecreated() throws Exception {
        notFirstStart();
        App[] apps = new App[40];
        for (int i = 0; i < apps.length; i++)
            apps[i] = Purchases.app("App " + i, "com.example.app" + i, "2015-01-01", 1.00 + i);
        Purchases.store(USER, apps);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        list(controller.get()).setSelection(17);
        shadowOf(Looper.getMainLooper()).idle();
        // The list's own saved state aside, the place comes back through "scrollpos" alone.
        list(controller.get()).setSaveEnabled(false);

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        AppListFragment fragment = (AppListFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        assertEquals(17, fragment.getYPos());
    }
}
