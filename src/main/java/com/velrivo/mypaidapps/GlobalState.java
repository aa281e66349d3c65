/*
 * Wraps the package's default SharedPreferences in typed getters and setters for the active user,
 * run version, category, sort mode, ads flag and three locales, each with its own fallback when
 * nothing is stored. It also lists the device's Google accounts through AccountManager and sets up
 * the global image loader. Activities reach the single instance through getGlobalState.
 * SettingsActivity writes the same locale keys through its list preferences, so values chosen
 * there are read back here.
 */
package com.velrivo.mypaidapps;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Locale;

public class GlobalState extends Application {


    /**
     * Preference keys. SettingsActivity also passes PRIMARYLOCALE and SECONDARYLOCALE to
     * findPreference, so these strings must equal the keys of those list preferences in the
     * settings resource.
     */
    public static String ACTIVEUSER = "ACTIVEUSER";
    public static String KNOWNUSERS = "KNOWNUSERS";
    public static String VERSION = "VERSION";
    public static String ACTIVECATEGORY="ACTIVECATEGORY";
    public static String SORTMODE = "SORTMODE";
    public static String PRIMARYLOCALE="PRIMARYLOCALE";
    public static String SECONDARYLOCALE="SECONDARYLOCALE";

    public void initImageLoader(){
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
        // ImageLoader is a process-wide singleton, so this configures it for every later
        // getInstance call. The builder is given the application context rather than an activity.
        ImageLoader.getInstance().init(config);
    }

        public Account[] getUsers(){

            // Only accounts of type "com.google" are returned, in AccountManager's order, and the
            // array is empty when there are none.
            Account[] accounts = AccountManager.get(GlobalState.this).getAccountsByType("com.google");

            return accounts;

        }

        public Account getAccount(Context context, String username){

            Account[] devAccounts = AccountManager.get(context).getAccountsByType("com.google");

            // Exact, case-sensitive name match against the same account type; the first match
            // wins, and null is returned when no account has that name.
            for (Account account: devAccounts ){
                if (account.name.equals(username)) return account;
            }
            return null;
        }

        public String[] getUserNames(){

            Account[] accounts = this.getUsers();

            // Names keep the index order of getUsers, so accountNames[i] belongs to accounts[i].
            String[] accountNames = new String[accounts.length];
        
            for (int i=0; i< accounts.length; i++){
                accountNames[i] = accounts[i].name;
            }

            return accountNames;
        }

        public void setActiveUser(Context context, String username){

            SharedPreferences.Editor edit = getPreferences(context).edit();
            edit.putString(GlobalState.ACTIVEUSER, username);
            // commit writes to disk before returning, unlike apply; every setter here follows the
            // same pattern.
            edit.commit();

        }

        //return the currently active user
        public String getActiveUser(Context context){
            // null until a user has been stored.
            return getPreferences(context).getString(GlobalState.ACTIVEUSER, null);
        }

        //return the version of MyPaidApps that was run
        public int getVersion(Context context){
            // 0 when no version has ever been stored.
            return getPreferences(context).getInt(GlobalState.VERSION, 0);
        }


    public void setVersion(Context context, int version){

        SharedPreferences.Editor edit = getPreferences(context).edit();
        edit.putInt(GlobalState.VERSION, version);
        edit.commit();

    }

    //store the selected category
    public void setActiveCategory(Context context, String category) {

        SharedPreferences.Editor edit = getPreferences(context).edit();
        edit.putString(GlobalState.ACTIVECATEGORY, category);
        edit.commit();

    }

    //return the last selected category
    public String getActiveCategory(Context context){
        return getPreferences(context).getString(GlobalState.ACTIVECATEGORY, null);
    }

    //store the selected sort mode
    public void setSortMode(Context context, String sortmode) {

        SharedPreferences.Editor edit = getPreferences(context).edit();
        edit.putString(GlobalState.SORTMODE, sortmode);
        edit.commit();

    }

    //return the last selected sort mode
    public String getSortMode(Context context){
        // Falls back to "price" when no sort mode is stored.
        return getPreferences(context).getString(GlobalState.SORTMODE, "price");
    }

    public String getDuplicatesStrategy(Context context){
        // Key "duplicates" has no constant here; "last" is returned when it is unset.
        return getPreferences(context).getString("duplicates","last");
    }

    public boolean adsEnabled(Context context){
        // Ads count as enabled until "pref_ads" is stored as false.
        return getPreferences(context).getBoolean("pref_ads",true);
    }

    public void setAdsEnabled(Context context, boolean enabled){
        SharedPreferences.Editor edit = getPreferences(context).edit();
        edit.putBoolean("pref_ads", enabled);
        edit.commit();
    }

    public boolean getHighlightStrategy(Context context){
        // The context is ignored and the result is fixed at true.
        return true;
    }

    public Locale getPrimaryLocale(Context context){

        Locale loc = this.getLocale(context,GlobalState.PRIMARYLOCALE);

        if (loc == null){
            loc = Locale.getDefault();
        }
        return loc;

    }

    public Locale getSecondaryLocale(Context context){

        Locale loc = this.getLocale(context,GlobalState.SECONDARYLOCALE);

        if (loc == null){
            // getLocale also yields null for the "None" choice that the settings screen offers for
            // this key, so choosing None still gives Locale.US.
            loc = Locale.US;
        }
        return loc;

    }



    public Locale getDisplayCurrencyLocale(Context context){

        // "displaycurrency" must match the key SettingsActivity looks up. Both the "LOCAL" entry
        // and a missing value end up as the device default.
        Locale loc = this.getLocale(context,"displaycurrency");

        if (loc == null){
            loc = Locale.getDefault();
        }
        return loc;

    }


    // Stored as "COUNTRY|language", "LOCAL" for the device default, or "None" for no locale
    private Locale getLocale(Context context, String preference){
        // Null and empty values both count as no locale.
        Locale loc = null;
        String countrylang = this.getPreferences(context).getString(preference, null);

        if (countrylang == null || countrylang.length() == 0 || countrylang.equals("None")){
            loc = null;
        } else if (countrylang.equals("LOCAL")){
            loc = Locale.getDefault();
        } else {
            // split takes a regex, so the pipe is escaped. Any stored value other than empty,
            // "None" or "LOCAL" must contain a pipe, or reading index 1 throws. Example: "US|en"
            // gives new Locale("en", "US").
            String[] countrylang_array = countrylang.split("\\|");
            String ctr = countrylang_array[0];
            String lang = countrylang_array[1];
            loc = new Locale(lang,ctr);
        }

        return loc;
    }

    public void setPrimaryLocale(Context context, Locale loc){
        this.setLocale(context,loc, GlobalState.PRIMARYLOCALE);
    }

    public void setSecondaryLocale(Context context, Locale loc){
        this.setLocale(context,loc, GlobalState.SECONDARYLOCALE);
    }

    private void setLocale(Context context, Locale loc, String locale_prefs){
        SharedPreferences.Editor edit = getPreferences(context).edit();
        // Stored as country then language, the reverse of the Locale constructor order. For
        // example, Locale("en", "US") is written as "US|en", which getLocale reads back into the
        // same locale. A null loc throws here.
        edit.putString(locale_prefs, loc.getCountry()+"|"+loc.getLanguage());
        edit.commit();
    }


    private SharedPreferences getPreferences(Context context){
        // Every method goes through the package's default preferences file, so values are shared
        // whichever Context the caller passes.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

	public static GlobalState getGlobalState(Activity activity) {
		// The cast throws ClassCastException unless the app's Application object is a GlobalState.
		return (GlobalState) activity.getApplication();
	}

}
