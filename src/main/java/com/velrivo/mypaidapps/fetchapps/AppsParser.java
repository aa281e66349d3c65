/*
 * Turns a user's purchase-history HTML pages into App records stored in the local database under
 * that user. parseHtml selects each purchase row and has parseRow read it into an App with name,
 * package, date, status, categories and a price converted into the display currency. It then drops
 * free, canceled, pending and refunded rows and applies the configured duplicate strategy before
 * writing new and replacement rows. Hash sets kept on the instance carry over between parseHtml
 * calls, so duplicate rows and a repeated whole page are recognised across pages. The constructor
 * opens the database, so close must follow, and status toasts are shown on the UI thread of the
 * given activity.
 */
package com.velrivo.mypaidapps.fetchapps;

import android.app.Activity;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.velrivo.mypaidapps.GlobalState;
import com.velrivo.mypaidapps.currency.CurrencyConverter;
import com.velrivo.mypaidapps.currency.CurrencyParser;
import com.velrivo.mypaidapps.db.App;
import com.velrivo.mypaidapps.db.DbHelper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AppsParser {
    private String user;
    private Activity context;
    private DbHelper dbHelper;
    /**
     * Hashes of every row already queued for adding, kept across pages. A row whose hash is
     * already here is a duplicate.
     */
    private Set<String> appHashes = new TreeSet<String>();
    /**
     * Final chained hash of each parsed page, used to stop when a page comes back with identical
     * rows.
     */
    private Set<String> pageHashes = new HashSet<String>();
    /**
     * Read once from global state. parseHtml checks for "disable", "first", "last", "lowest" and
     * "highest", and any other value skips every duplicate.
     */
    private String duplicatesStrategy;

    /**
     * Number of parsed rows per package name across all pages, including rows later skipped as
     * free or canceled.
     */
    private Map<String, Integer> packageCounts;
    private CurrencyConverter currencyConverter;
    private NumberFormat numberFormat;
    private CurrencyParser primaryCurrencyParser;
    private CurrencyParser secondaryCurrencyParser;
    /**
     * Created on the UI thread by the constructor and reused by toast, which changes its text and
     * shows it again.
     */
    Toast statusToast;

    public AppsParser(final Activity context, String user) throws SQLException {
        this.user = user;
        this.context = context;
        packageCounts = new HashMap<String, Integer>();

        this.dbHelper = new DbHelper(context);

        GlobalState s = GlobalState.getGlobalState(context);
        Locale displayLocale = s.getDisplayCurrencyLocale(context);

        Currency displayCurrency = Currency.getInstance(displayLocale);

        this.duplicatesStrategy = s.getDuplicatesStrategy(this.context);
        Log.d("mypaidapps", "Duplicates strategy: "+duplicatesStrategy);

        // A failure here is logged and ends the fetch, which shows its error dialog, instead of
        // leaving null parsers that would mark every priced row free.
        try {
            this.currencyConverter = new CurrencyConverter(displayCurrency.getCurrencyCode());
            this.primaryCurrencyParser = new CurrencyParser(s.getPrimaryLocale(context));
            this.secondaryCurrencyParser = new CurrencyParser(s.getSecondaryLocale(context));

            this.numberFormat = NumberFormat.getCurrencyInstance(displayLocale);
        } catch (Exception e1) {
            Log.d("mypaidapps", "Error initialising Currency Converter & Parser");
            e1.printStackTrace();
            throw new IllegalStateException("Error initialising Currency Converter & Parser", e1);
        }

        // Opened only after the currency setup succeeds, so a failure above leaves no open
        // database. close releases it.
        this.dbHelper.open();

        // Built on the UI thread. toast() queues its updates to the same thread, so they run after
        // this creation in call order.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Deletes every stored app for this user, whatever pages have been parsed.
     */
    public void removeAll()
    {
        this.dbHelper.removeAllAppsForUser(this.user);
    }

    public void close() {
        this.dbHelper.close();
    }


    /**
     * Parses the OrderHistory html
     * @param html
     * @return True if new page should be fetched, false if not
     */
    public boolean parseHtml(String html) {
        Document doc = Jsoup.parse(html);
        // The purchase table is matched by class substrings inside the main content. No such table
        // means the history has ended, so the caller is told to stop fetching.
        Elements table = doc.select(".main-content table[class*=list-table][class*=purchase]");

        if(table.size() == 0) {
            Log.d("mypaidapps", "DONE FETCHING APP");
            return false;
        }

        Elements trs = table.select("tbody tr[class*=purchase-row]");

        // Insertion-ordered so rows reach the database in page order and the first entry is the
        // first new row, which the toast names.
        Map<String, App> appsAddQueue = new LinkedHashMap<String, App>();
        Map<String, App> appsReplaceQueue = new LinkedHashMap<String, App>();

        // Running page hash: after each row it becomes the MD5 of the previous hash plus that
        // row's hash, so two pages match only if they list the same rows in the same order.
        String pageHash = "";

        for(Element tr : trs) {
            App app = parseRow(tr);
            if(app == null) {
                Log.v("mypaidapps", "App is null, skipping");
                continue;
            }

            Log.v("mypaidapps", "Evaluating app: "+app.name);

            if(app.pkg != null) {
                if (!this.packageCounts.containsKey(app.pkg)) {
                    this.packageCounts.put(app.pkg, 1);
                } else {
                    int currentAppCount = this.packageCounts.get(app.pkg);
                    this.packageCounts.put(app.pkg, ++currentAppCount);
                }
            }



            // Row identity is package, status, name and date concatenated. A null date throws and
            // is left out, while a null package, status or name adds the text "null".
            String appHash = "";

            try {
                appHash += app.pkg;
            } catch (NullPointerException e) {
                Log.d("mypaidapps", "No pkg attribute");
            }

            try {
                appHash += app.status;
            } catch (NullPointerException e) {
                Log.d("mypaidapps", "No status attribute");
            }

            try {
                appHash += app.name;
            } catch (NullPointerException e) {
                Log.d("mypaidapps", "No name attribute");
            }

            try {
                appHash += app.date.toString();
            } catch (NullPointerException e) {
                Log.d("mypaidapps", "No date attribute");
            }

            // Folded in before the free, status and duplicate checks, so skipped rows still count
            // toward recognising a repeated page.
            pageHash += appHash;
            pageHash = getMd5Hash(pageHash);

            // Append a random suffix if duplicate heuristics are disabled
            // This makes it always unique
            if(duplicatesStrategy.equals("disable"))
            {
                appHash += UUID.randomUUID().toString();
            }


            // parseRow sets priceText to empty when the price cell is missing, so this never sees
            // null.
            String price = app.priceText.toLowerCase().trim();

            if(price.contains("free") || price.equals("") || app.isFree) {
                Log.v("mypaidapps", "Is free (price: "+app.priceText+"), skipping");
                continue;
            }

            // Status filters match substrings case-insensitively, so any status text containing
            // these words is excluded.
            if(app.status.toLowerCase().contains("canceled")) {
                Log.v("mypaidapps", "Is canceled, skipping");
                continue;
            }
            if(app.status.toLowerCase().contains("pending")) {
                Log.v("mypaidapps", "Is pending, skipping");
                continue;
            }
            if(app.status.toLowerCase().contains("refunded")) {
                Log.v("mypaidapps", "Is refunded, skipping");
                continue;
            }

            // Duplicate checks come after the filters, so free or canceled rows never enter
            // appHashes and cannot mark a later paid row as a duplicate.
            if(appHashes.contains(appHash))
            {
                // Keeps whichever copy was stored first.
                if(duplicatesStrategy.equals("first")) {
                    Log.v("mypaidapps", "Is duplicate, skipping.");
                    continue;
                }
                else if(duplicatesStrategy.equals("last"))
                {
                    Log.v("mypaidapps", "Is duplicate, replacing previous app.");
                    appsReplaceQueue.put(appHash, app);
                    continue;
                }
                else if(duplicatesStrategy.equals("lowest") || duplicatesStrategy.equals("highest"))
                {
                    App oldApp;

                    if(appsReplaceQueue.containsKey(appHash))
                    {
                        oldApp = appsReplaceQueue.get(appHash);
                        Log.v("mypaidapps", "Duplicate found in replace queue");
                    }
                    else if(appsAddQueue.containsKey(appHash))
                    {
                        oldApp = appsAddQueue.get(appHash);
                        Log.v("mypaidapps", "Duplicate found in add queue");
                    }
                    else
                    {
                        oldApp = dbHelper.getApp(app.pkg, app.name, this.user, app.date);
                        Log.v("mypaidapps", "Duplicate found in DB");
                    }

                    // Without both converted prices there is nothing to compare, so the new copy
                    // is dropped. Example with "highest": old 1.99 and new 2.49 give 2.49 > 1.99,
                    // so the new copy replaces the old. With "lowest" the same pair is not
                    // replaced, and equal prices never replace.
                    if(oldApp != null && oldApp.priceLocal != null && app.priceLocal != null)
                    {
                        if(app.priceLocal > oldApp.priceLocal && duplicatesStrategy.equals("highest"))
                        {
                            Log.v("mypaidapps", "Is duplicate, strategy: "+duplicatesStrategy+", old: "+oldApp.priceText +" ("+oldApp.priceLocal+" parsed), new: "+app.priceText+" ("+app.priceLocal+" parsed), replacing");
                            appsReplaceQueue.put(appHash, app);
                            continue;
                        }
                        else if(app.priceLocal < oldApp.priceLocal && duplicatesStrategy.equals("lowest"))
                        {
                            Log.v("mypaidapps", "Is duplicate, strategy: "+duplicatesStrategy+", old: "+oldApp.priceText +" ("+oldApp.priceLocal+" parsed), new: "+app.priceText+" ("+app.priceLocal+" parsed), replacing");
                            appsReplaceQueue.put(appHash, app);
                            continue;
                        }
                        else
                        {
                            Log.v("mypaidapps", "Is duplicate, strategy: "+duplicatesStrategy+", old: "+oldApp.priceText +" ("+oldApp.priceLocal+" parsed), new: "+app.priceText+" ("+app.priceLocal+" parsed), NOT replacing");
                            continue;
                        }
                    }
                    else
                    {
                        Log.v("mypaidapps", "Is duplicate, user set "+duplicatesStrategy+" strategy, but could not parse price, skipping.");
                        continue;
                    }
                }
                else
                {
                    // Any unrecognised strategy skips the duplicate.
                    continue;
                }
            }

            // Only rows not seen before reach here. Their hash is recorded so later copies, on
            // this or a later page, count as duplicates.
            appsAddQueue.put(appHash, app);

            appHashes.add(appHash);
        }

        // Checked only after every row is processed, so nothing from a repeated page is written to
        // the database.
        if(pageHashes.contains(pageHash))
        {
            Log.v("mypaidapps", "This seems to be a duplicate page, skipping all apps and stopping.");
            return false;
        }

        // Handles case where user has disabled duplicate fetching strategy, but is still fetching the orderhistory multiple times
        pageHashes.add(pageHash);

        Log.v("mypaidapps", "New apps: "+appsAddQueue.size()+", apps to replace: "+appsReplaceQueue.size());

        // Example: three new rows give "Found <first name> and 2 more."
        if(appsAddQueue != null && appsAddQueue.size() > 0) {
            App app = appsAddQueue.values().iterator().next();
            int numApps = appsAddQueue.size();
            if (numApps == 1)
                this.toast("Found " + app.name);
            else if (numApps > 1)
                this.toast("Found " + app.name + " and " + (numApps-1) + " more.");
        }

        // Additions run before replacements, so a replacement aimed at a row first queued on this
        // same page runs after that row is stored.
        for (App app : appsAddQueue.values()){
            dbHelper.addApp(app, this.user);
            Log.v("mypaidapps", "Added "+app.name+" to db");
        }

        for (App app : appsReplaceQueue.values()){
            dbHelper.replaceApp(this.user, app.name, app.pkg, app.date, app);
            Log.v("mypaidapps", "Replaced "+app.name+" in db");
        }

        // True means the page had a purchase table and was new, even if no row was stored.
        return true;
    }

    /**
     * Runs the update on the UI thread. statusToast must already have been set by the
     * constructor's queued runnable.
     */
    private void toast(final String msg) {
        this.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusToast.setText(msg);
                statusToast.show();
            }
        });
    }


    /**
     * Reads one purchase row into an App. Missing cells give null fields, a missing price an empty
     * price text, and the result is never null.
     */
    public App parseRow(Element row) {
        App app = new App();
        // The US-English month pattern is tried first. The default-locale pattern is the fallback
        // for month names in the device language.
        DateTimeFormatter usDateStringFormat = DateTimeFormat.forPattern("MMMM d, yyyy").withLocale(Locale.US);
        DateTimeFormatter localDateStringFormat = DateTimeFormat.forPattern("MMMM d, yyyy");

        // Extracts the thumbnail
        try {
            // first() returns null when nothing matches, and the exception that follows leaves the
            // field null; the same pattern is used throughout. A protocol-relative "//" source
            // gets "http:" prepended.
            app.image = row.select("td[class*=purchase-image] img").first().attr("src");
            if(app.image.startsWith("//")) {
                app.image = "http:" + app.image;
            }
        } catch (Exception e) {
            app.image = null;
        }

        // Name
        try {
            // Prefers the link text and falls back to the whole cell's text when the cell has no
            // link.
            app.name = row.select("td[class*=purchase-name] a").first().text();
        } catch (Exception e) {
            try {
                app.name = row.select("td[class*=purchase-name]").first().text();
            } catch (Exception e2) {
                app.name = null;
            }
        }

        try {
            app.url = row.select("td[class*=purchase-name] a").first().attr("href");
        } catch (Exception e) {
            app.url = null;
        }

        // Package name from the "id" parameter of the app url
        try {
            // getParametersFromUrl resolves the relative href against the store host, and the
            // package is its "id" parameter. A missing id leaves pkg null.
            app.pkg = this.getParametersFromUrl(app.url).get("id");
        } catch (Exception e) {
            app.pkg = null;
        }

        try {
            app.priceText = row.select("td[class*=purchase-price]").first().text();
        } catch (Exception e) {
            // Read as no price: parseHtml skips a row whose price text is empty.
            app.priceText = "";
        }

        try {
            // If neither format parses the date, it stays null and prices are converted without a
            // date.
            app.date = usDateStringFormat.parseDateTime(row.select("td[class*=purchase-date]").first().text());
        } catch (Exception e) {
            try {
                app.date = localDateStringFormat.parseDateTime(row.select("td[class*=purchase-date]").first().text()); // If locale is en_US, this is not executed
            } catch (Exception e2) {
                app.date = null;
            }
        }

        // Note, this only does the currency conversion. It does not care if the
        // status is canceled or pending (and shouldn't)
        if(app.priceText.toLowerCase().contains("free")) {
            Log.d("mypaidapps", "price contains \"free\", not converting to local currency.");
            app.priceLocal = null;
            app.isFree = true;
        } else {
            Double priceNumberPart = null;

            // Figure out the price if free
            try {
                // A price the primary parser cannot split into a number is marked free. It stays
                // free even if the conversion below succeeds, so parseHtml skips it.
                priceNumberPart = this.primaryCurrencyParser.getNumberPart(app.priceText);
            } catch (Exception e1) {
                app.isFree = true;
            }

            // Amounts below 0.0001 count as zero, e.g. a price of 0.00 in any currency.
            if(priceNumberPart != null && priceNumberPart < 0.0001) {
                Log.d("mypaidapps", "App is worth 0 \u00a4");
                app.priceLocal = null;
                app.isFree = true;
            }
            else {
                // Parse the currency
                try
                {
                    // The currency code is guessed from the text by the primary locale's parser.
                    // An unknown or null code makes Currency.getInstance throw, which sends the
                    // row to the secondary parser.
                    String primaryCurrencyCode = this.primaryCurrencyParser.guessCurrency(app.priceText);
                    Log.d("mypaidapps", "primary_locale:"+primaryCurrencyCode);

                    priceNumberPart = this.primaryCurrencyParser.getNumberPart(app.priceText);
                    // With a purchase date the date-taking convertNew is called, otherwise
                    // convert.
                    if(app.date == null)
                    {
                        app.priceLocal = this.currencyConverter.convert(priceNumberPart, Currency.getInstance(primaryCurrencyCode));
                    }
                    else
                    {
                        app.priceLocal = this.currencyConverter.convertNew(priceNumberPart, Currency.getInstance(primaryCurrencyCode), app.date);
                    }
                }
                //FIXME: broad exception catching
                catch (Exception e1) {
                    Log.d("mypaidapps", "Error parsing priceLocal using primary currency parser, trying secondary");
                    e1.printStackTrace();
                    try
                    {
                        String fallbackCurrencyCode = this.secondaryCurrencyParser.guessCurrency(app.priceText);
                        Log.d("mypaidapps", "fallback_locale:"+fallbackCurrencyCode);

                        priceNumberPart = this.secondaryCurrencyParser.getNumberPart(app.priceText);
                        if(app.date == null)
                        {
                            app.priceLocal = this.currencyConverter.convert(priceNumberPart, Currency.getInstance(fallbackCurrencyCode));
                        }
                        else
                        {
                            app.priceLocal = this.currencyConverter.convertNew(priceNumberPart, Currency.getInstance(fallbackCurrencyCode), app.date);
                        }
                    }
                    catch (Exception e2)
                    {
                        Log.d("mypaidapps", "Error parsing priceLocal using secondary currency parser, not parsing currency");
                        e2.printStackTrace();
                        app.priceLocal = null;
                    }
                }

                // A null priceLocal makes NumberFormat.format throw, which leaves the display text
                // null.
                try {
                    app.priceLocalText = this.numberFormat.format(app.priceLocal);
                } catch (Exception e1) {
                    Log.d("mypaidapps", "Error parsing priceLocalText");
                    app.priceLocalText = null;
                }
            }
        }

        // Get the paranthesis e.g. "(Pets & Animals category, SKU: ...)"
        if(app.pkg == null) {
            if(app.name != null && app.name.endsWith(")")) {
                int begin = app.name.lastIndexOf("(");
                int end = app.name.lastIndexOf(")");
                if(begin > 0 && end > 0) {
                    app.paranthesis = app.name.substring(begin+1, end);
                }
            }
        }

        // Parse the status
        try {
            // Status falls back through three sources: an inner div of the status cell, then the
            // status element's own text, then alternativeParseStatus. Status is therefore never
            // null afterwards.
            app.status = row.select("div[class*=purchase-status] div").first().text();
        } catch (Exception e) {
            try {
                // If the user has been doing multiple fetches and GPlay is returning
                // different HTML, this element might be found instead:
                app.status = row.select(".purchase-status").first().text();
            } catch (Exception e2) {
                // Passthrough, if it's not there, don't use it.
            }
        }


        // Fall back to the alternative status parsing
        if(app.status == null) {
            app.status = this.alternativeParseStatus(row);
        }

        Elements secondaryCategories = null;
        // Category
        try {
            // A null name throws here, which leaves both category and secondaryCategories null.
            if(app.name.toLowerCase().trim().equals("google play music all access")) {
                app.category = "Play Music Subscription";
                app.url = "/music";
            } else {
                secondaryCategories = row.select(".purchase-cat a");
                secondaryCategories = row.select("td[class*=purchase-cat] a");
                // Links in the purchase-cat cell; the first link is the primary category.
                app.category = secondaryCategories.first().text();
            }
        } catch (Exception e) {
            app.category = null;
        }

        // Secondary categories
        try {
            // A single link leaves an empty list. No links at all make remove throw, so the list
            // is null.
            secondaryCategories.remove(0); // We've already looked at this one as the primary category
            app.secondaryCategories = new ArrayList<String>();
            for(Element cat : secondaryCategories) {
                app.secondaryCategories.add(cat.text());
            }
        } catch (Exception e) {
            app.secondaryCategories = null;
        }

        // Time of parsing, not of purchase.
        app.createdOn = new DateTime();

        return app;
    }

    /**
     * Parses the status from a row in the Android Market "Order History"-page.
     *
     * Does not work for all statuses, but for the once that are being used
     * for money to be exchanged this works fine.
     *
     * @param row Row object (<tr> element)
     * @return String with the status
     */
    private String alternativeParseStatus(Element row) {
        // Default when the row has no account-history div.
        String status = "Complete";
        try {
            status = row.select("div[class*=account-history]").first().text();
        } catch (Exception e) {
            // Just use "Complete" as default
        }
        return status;
    }

    private Map<String, String> getParametersFromUrl(String url) {
        // The href is relative, so the store host is prefixed before validation. The result is
        // split on "&", "," or "?", and each piece is split on "=".
        url = "https://play.google.com" + url;

        Map<String, String> map = new HashMap<String, String>();
        if(url == null) {
            return map;
        }
        // is this a valid url?
        if(!URLUtil.isValidUrl(url)) {
            return map;
        }

        // Example: "/store/apps/details?id=com.example.game" gives the host-and-path piece, which
        // has no "=" so it throws and is skipped, and "id=com.example.game", which maps id to
        // com.example.game. A value that contains "=" keeps only the part before it.
        String[] params = url.split("[&,?]");
        for(String param : params) {
            try {
                String[] keyval = param.split("=");
                String name = keyval[0];
                String value = keyval[1];
                map.put(name, value);
            } catch (Exception e) {
                // Do not add the value
            }
        }
        return map;
    }

    /**
     * Returns the hex MD5 of the string's bytes in the platform default charset, always 32
     * characters long, or null if MD5 is unavailable.
     */
    public static String getMd5Hash(String s)
    {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(s.getBytes());
            // Signum 1 reads the digest as positive. toString(16) drops leading zeros, so a digest
            // starting with byte 0x0a gives 31 digits, and the loop pads it back to 32.
            BigInteger number = new BigInteger(1,messageDigest);
            String md5 = number.toString(16);

            while (md5.length() < 32)
                md5 = "0" + md5;

            return md5;

        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        }
    }

}
