/*
 * Checks that choices made on the settings screen are stored, read back through GlobalState and
 * applied to the purchase list. The test signs in and fetches once to get a baseline in dollars,
 * then opens settings from the main menu and picks list entries by their shown labels. It then
 * hands a result back to the main activity and fetches again to check currency conversion, number
 * formatting and duplicate handling.
 */
package com.velrivo.mypaidapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;

import com.velrivo.mypaidapps.activities.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Locale;

import stubs.Device;
import stubs.HostRunner;
import stubs.StandIns;

@RunWith(HostRunner.class)
public class SettingsTest {

    @Before
    public void startStandIns() throws Exception {
        StandIns.start();
        StandIns.signIn.acceptToken(FetchTest.USER, FetchTest.TOKEN);
    }

    static void choose(SettingsActivity settings, String key, String entry) {
        ListPreference list = (ListPreference) settings.findPreference(key);
        // Looks up the entry by its visible label, so the stored value is whatever the entry
        // values hold at that index.
        int index = Arrays.asList(list.getEntries()).indexOf(entry);
        list.setValueIndex(index);
    }

    @Test
    public void chosenSettingsAreReadBackAndUsedByTheNextFetch() throws Exception {
        MainActivity main = FetchTest.refresh(FetchTest.USER, FetchTest.TOKEN);
        // Baseline before any setting changes: the count of purchases, then two amounts in
        // dollars.
        assertEquals(FetchTest.USER + " | 7 | $26.83 | $3.83", Device.rows(main).get(0));

        shadowOf(main).clickMenuItem(MainActivity.MENU_SETTINGS);
        // The same intent is handed back in receiveResult below, so the main activity sees the
        // answer to the request it made.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        choose(settings, GlobalState.PRIMARYLOCALE, "United States (en-us)");
        choose(settings, GlobalState.SECONDARYLOCALE, "Germany (de-de)");
        choose(settings, "displaycurrency", "Germany (de-de)");
        choose(settings, "duplicates", "Keep the first");

        GlobalState globalState = GlobalState.getGlobalState(settings);
        assertEquals(Locale.US, globalState.getPrimaryLocale(settings));
        assertEquals(Locale.GERMANY, globalState.getSecondaryLocale(settings));
        assertEquals(Locale.GERMANY, globalState.getDisplayCurrencyLocale(settings));
        // The label "Keep the first" is stored as the value "first".
        assertEquals("first", globalState.getDuplicatesStrategy(settings));
        choose(settings, GlobalState.SECONDARYLOCALE, "None");
        // With the secondary locale set to "None", the getter gives the primary locale, here
        // Locale.US.
        assertEquals(Locale.US, globalState.getSecondaryLocale(settings));

        // Back on the list, the totals show in the new currency.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        // Idles the main looper until the euro sign appears; Device.waitFor fails after 30
        // seconds.
        Device.waitFor(() -> Device.rows(main).get(0).contains("\u20ac"));

        // The next fetch converts into euros and keeps the first of the two Trail Log rows.
        FetchTest.refresh(main);
        // Amounts take German form, with a decimal comma and a non-breaking space before the euro
        // sign, while dates stay in US form because the primary locale is still United States.
        assertEquals(Arrays.asList(FetchTest.USER + " | 7 | 22,01\u00a0\u20ac | 3,14\u00a0\u20ac",
                "Night Drive | 9/14/15 | 6,66\u00a0\u20ac",
                "Pixel Pond | 4/12/15 | 4,99\u00a0\u20ac",
                "The Quiet Harbour | 2/20/16 | 3,47\u00a0\u20ac",
                "Orbit Notes | 3/5/15 | 2,49\u00a0\u20ac",
                "Trail Log | 6/1/15 | 1,91\u00a0\u20ac",
                "Gem Pack (Pixel Pond) | 5/2/15 | 1,66\u00a0\u20ac",
                "Coin Bag (Pixel Pond) | 5/9/15 | 0,82\u00a0\u20ac"), Device.rows(main));
    }
}
