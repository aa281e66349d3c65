/*
 * Builds the settings screen from the settings resource and fills three locale list preferences at
 * run time from the available locales. A locale is kept only when its country, display name and
 * language are non-blank and its country has a Currency. The kept locales are sorted by country
 * display name. Each choice is stored as "COUNTRY|language", the format GlobalState.getLocale
 * parses. The static setDefaultLocaleSettings seeds the primary locale on first run, and tint
 * recolours the status bar whenever the screen resumes.
 */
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

public class SettingsActivity extends PreferenceActivity {


    private void tint() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            Window window = this.getWindow();

            // draw the status bar background and clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The status bar colour only takes effect with system bar backgrounds drawn and
            // translucency cleared. Versions before Lollipop skip the whole block and keep their
            // default bar.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(Color.rgb(17, 84, 84));
        }


    }

    @Override
    protected void onResume(){
        super.onResume();
        // Runs on every resume, after the superclass call, so the colour is reapplied each time
        // the screen returns to the foreground.
        this.tint();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the findPreference calls below; without it they find no preferences and
        // return null.
        addPreferencesFromResource(R.xml.settings);

        List<Locale> locales = new ArrayList<Locale>();

        for (Locale l : Locale.getAvailableLocales()) {
          // Dropping locales with a blank country or language ensures each stored value has text
          // on both sides of the pipe, which getLocale's split relies on.
          if (! (l.getCountry().trim().equals("") || l.getDisplayCountry().trim().equals("") || l.getLanguage().trim().equals("")) ) locales.add(l);
        }

        //Sort country list
        Collections.sort(locales, new Comparator<Locale>() {

            @Override
            public int compare(Locale p1, Locale p2) {

                // Plain String.compareTo, so ordering is by UTF-16 code units and case-sensitive,
                // not collated. Collections.sort is stable, so locales sharing a country name keep
                // their available-locales order.
                return p1.getDisplayCountry().compareTo(p2.getDisplayCountry());
            }
        });

        List<CharSequence> primaryCountryDescription = new ArrayList<CharSequence>();
        List<CharSequence> primaryCountrylanguageCodes = new ArrayList<CharSequence>();

        List<CharSequence> secondaryCountryDescription = new ArrayList<CharSequence>();
        List<CharSequence> secondaryCountrylanguageCodes = new ArrayList<CharSequence>();

        // "None" is both label and value; GlobalState.getLocale maps it to null.
        secondaryCountryDescription.add("None");
        secondaryCountrylanguageCodes.add("None");

        List<CharSequence> displayCountryDescription = new ArrayList<CharSequence>();
        List<CharSequence> displayCountrylanguageCodes = new ArrayList<CharSequence>();

        // "LOCAL" is the value GlobalState.getLocale turns into the device default.
        displayCountryDescription.add("Use Device Default");
        displayCountrylanguageCodes.add("LOCAL");

        //Populate supported languages
        for (int i =0; i < locales.size(); i++) {

            // Currency.getInstance throws IllegalArgumentException for a country it has no
            // currency for. The throw comes before any add, so such a locale is left out of all
            // three lists together.
            try {
                Currency.getInstance(locales.get(i));
                // For an English-US locale the label is "United States (en-us)" and the value is
                // "US|en".
                primaryCountryDescription.add(locales.get(i).getDisplayCountry()+" ("+locales.get(i).getLanguage().toLowerCase()+"-"+locales.get(i).getCountry().toLowerCase() +")");
                primaryCountrylanguageCodes.add(locales.get(i).getCountry()+"|"+locales.get(i).getLanguage());

                secondaryCountryDescription.add(locales.get(i).getDisplayCountry()+" ("+locales.get(i).getLanguage().toLowerCase()+"-"+locales.get(i).getCountry().toLowerCase() +")");
                secondaryCountrylanguageCodes.add(locales.get(i).getCountry()+"|"+locales.get(i).getLanguage());

                displayCountryDescription.add(locales.get(i).getDisplayCountry()+" ("+locales.get(i).getLanguage().toLowerCase()+"-"+locales.get(i).getCountry().toLowerCase() +")");
                displayCountrylanguageCodes.add(locales.get(i).getCountry()+"|"+locales.get(i).getLanguage());

            } catch (IllegalArgumentException e) {
                    //Skip locales whose country has no supported currency
                    Log.w("com.velrivo.mypaidapps",locales.get(i).getDisplayCountry()+" ("+locales.get(i).getLanguage().toLowerCase()+"-"+locales.get(i).getCountry().toLowerCase() +") ignored due to :"+e.getMessage());
            }


        }

        // ListPreference pairs entries with entry values by index, so each description array must
        // keep the same length and order as its code array, including the leading None and
        // device-default items.
        CharSequence[] primaryCountryDescription_array = primaryCountryDescription.toArray(new CharSequence[primaryCountryDescription.size()]);
        CharSequence[] primaryCountrylanguageCodes_array = primaryCountrylanguageCodes.toArray(new CharSequence[primaryCountrylanguageCodes.size()]);

        CharSequence[] secondaryCountryDescription_array = secondaryCountryDescription.toArray(new CharSequence[secondaryCountryDescription.size()]);
        CharSequence[] secondaryCountrylanguageCodes_array = secondaryCountrylanguageCodes.toArray(new CharSequence[secondaryCountrylanguageCodes.size()]);

        CharSequence[] displayCountryDescription_array = displayCountryDescription.toArray(new CharSequence[displayCountryDescription.size()]);
        CharSequence[] displayCountrylanguageCodes_array = displayCountrylanguageCodes.toArray(new CharSequence[displayCountrylanguageCodes.size()]);


        //Populate primary country
        ListPreference primaryLocalePreference = (ListPreference) findPreference(GlobalState.PRIMARYLOCALE);
        // The primary list has no None or default entry, so picking here always stores a concrete
        // country and language.
        primaryLocalePreference.setEntries(primaryCountryDescription_array);
        primaryLocalePreference.setEntryValues(primaryCountrylanguageCodes_array);

        //Populate secondary country
        ListPreference secondaryLocalePreference = (ListPreference) findPreference(GlobalState.SECONDARYLOCALE);
        secondaryLocalePreference.setEntries(secondaryCountryDescription_array);
        secondaryLocalePreference.setEntryValues(secondaryCountrylanguageCodes_array);

        //Populate display currency
        ListPreference displayCurrencyPreference = (ListPreference) findPreference("displaycurrency");
        displayCurrencyPreference.setEntries(displayCountryDescription_array);
        displayCurrencyPreference.setEntryValues(displayCountrylanguageCodes_array);



    }

    public static void setDefaultLocaleSettings(Activity activity) {

        GlobalState globalState = GlobalState.getGlobalState(activity);

        // Set locale for first run if not already set
        Locale defaultLocale = Locale.getDefault();
        // The stored value is checked: getPrimaryLocale falls back to the default, never null.
        if (PreferenceManager.getDefaultSharedPreferences(activity).getString(GlobalState.PRIMARYLOCALE, null) == null){
            // Writes the device default as "COUNTRY|language" only when nothing is stored; a
            // stored choice is left untouched.
            globalState.setPrimaryLocale(activity, defaultLocale);
        }

    }




}
