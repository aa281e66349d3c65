package com.velrivo.mypaidapps;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Settings screen that fills its three locale lists at runtime from the locales available on the
 * device.
 */
public class SettingsActivity extends PreferenceActivity {


    private void tint() {

        // setStatusBarColor exists only from Lollipop on, so older devices keep the default status
        // bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            Window window = this.getWindow();

            // draw the status bar background and clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(Color.rgb(17, 84, 84));
        }


    }

    @Override
    protected void onResume(){
        super.onResume();
        this.tint();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        List<Locale> locale = new ArrayList<Locale>();

        for (Locale l : Locale.getAvailableLocales()) {
          // Drops locales without a country, display country or language. This way every value
          // built below has both parts of "COUNTRY|language".
          if (! (l.getCountry().trim().equals("") || l.getDisplayCountry().trim().equals("") || l.getLanguage().trim().equals("")) ) locale.add(l);
        }

        //Sort country list
        Collections.sort(locale, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                Locale p1 = (Locale) o1;
                Locale p2 = (Locale) o2;

                // Orders by country name in the device language. Collections.sort is stable, so
                // locales of the same country keep their original relative order.
                return p1.getDisplayCountry().compareTo(p2.getDisplayCountry());
            }
        });

        List<CharSequence> primaryCountryDescription = new ArrayList<CharSequence>();
        List<CharSequence> primaryCountrylanguageCodes = new ArrayList<CharSequence>();

        List<CharSequence> secondaryCountryDescription = new ArrayList<CharSequence>();
        List<CharSequence> secondaryCountrylanguageCodes = new ArrayList<CharSequence>();

        // Each description list and its code list must stay index-aligned, because a
        // ListPreference maps entry i to value i. The leading "None" and "Use Device Default"
        // items go into both lists of their pair.
        secondaryCountryDescription.add("None");
        secondaryCountrylanguageCodes.add("None");

        List<CharSequence> displayCountryDescription = new ArrayList<CharSequence>();
        List<CharSequence> displayCountrylanguageCodes = new ArrayList<CharSequence>();

        displayCountryDescription.add("Use Device Default");
        displayCountrylanguageCodes.add("LOCAL");

        //Populate supported languages
        for (int i1 =0; i1 < locale.size(); i1++) {

            try {
                // Called only for its exception; the returned Currency is not used.
                Currency.getInstance(locale.get(i1));
                primaryCountryDescription.add(locale.get(i1).getDisplayCountry()+" ("+locale.get(i1).getLanguage().toLowerCase()+"-"+locale.get(i1).getCountry().toLowerCase() +")");
                // Uses the same format as GlobalState.setLocale. For English in the US the value
                // is "US|en", shown as "United States (en-us)" on an English device.
                primaryCountrylanguageCodes.add(locale.get(i1).getCountry()+"|"+locale.get(i1).getLanguage());

                secondaryCountryDescription.add(locale.get(i1).getDisplayCountry()+" ("+locale.get(i1).getLanguage().toLowerCase()+"-"+locale.get(i1).getCountry().toLowerCase() +")");
                secondaryCountrylanguageCodes.add(locale.get(i1).getCountry()+"|"+locale.get(i1).getLanguage());

                displayCountryDescription.add(locale.get(i1).getDisplayCountry()+" ("+locale.get(i1).getLanguage().toLowerCase()+"-"+locale.get(i1).getCountry().toLowerCase() +")");
                displayCountrylanguageCodes.add(locale.get(i1).getCountry()+"|"+locale.get(i1).getLanguage());

            } catch (IllegalArgumentException e) {
                    //Skip locales whose country has no supported currency
                    Log.w("com.velrivo.mypaidapps",locale.get(i1).getDisplayCountry()+" ("+locale.get(i1).getLanguage().toLowerCase()+"-"+locale.get(i1).getCountry().toLowerCase() +") ignored due to :"+e.getMessage());
            }


        }

        CharSequence[] primaryCountryDescription_array = primaryCountryDescription.toArray(new CharSequence[primaryCountryDescription.size()]);
        CharSequence[] primaryCountrylanguageCodes_array = primaryCountrylanguageCodes.toArray(new CharSequence[primaryCountrylanguageCodes.size()]);

        CharSequence[] secondaryCountryDescription_array = secondaryCountryDescription.toArray(new CharSequence[secondaryCountryDescription.size()]);
        CharSequence[] secondaryCountrylanguageCodes_array = secondaryCountrylanguageCodes.toArray(new CharSequence[secondaryCountrylanguageCodes.size()]);

        CharSequence[] displayCountryDescription_array = displayCountryDescription.toArray(new CharSequence[displayCountryDescription.size()]);
        CharSequence[] displayCountrylanguageCodes_array = displayCountrylanguageCodes.toArray(new CharSequence[displayCountrylanguageCodes.size()]);


        //Populate primary country
        ListPreference listPrefs0 = (ListPreference) findPreference(GlobalState.PRIMARYLOCALE);
        // The key must name a ListPreference in R.xml.settings, or the cast or this call fails.
        listPrefs0.setEntries(primaryCountryDescription_array);
        listPrefs0.setEntryValues(primaryCountrylanguageCodes_array);

        //Populate secondary country
        ListPreference listPrefs1 = (ListPreference) findPreference(GlobalState.SECONDARYLOCALE);
        listPrefs1.setEntries(secondaryCountryDescription_array);
        listPrefs1.setEntryValues(secondaryCountrylanguageCodes_array);

        //Populate display currency
        ListPreference listPrefs2 = (ListPreference) findPreference("displaycurrency");
        listPrefs2.setEntries(displayCountryDescription_array);
        listPrefs2.setEntryValues(displayCountrylanguageCodes_array);



    }

    public static void setDefaultLocaleSettings(Activity activity) {

        GlobalState gs1 = GlobalState.getGlobalState(activity);

        // Set locale for first run if not already set
        Locale loc1 = Locale.getDefault();
        // The stored value is checked: getPrimaryLocale falls back to the default, never null.
        if (PreferenceManager.getDefaultSharedPreferences(activity).getString(GlobalState.PRIMARYLOCALE, null) == null){
            gs1.setPrimaryLocale(activity, loc1);
        }

    }




}
