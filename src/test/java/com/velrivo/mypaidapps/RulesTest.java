package com.velrivo.mypaidapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.velrivo.mypaidapps.activities.main.MainActivity;
import com.velrivo.mypaidapps.currency.CurrencyParser;
import com.velrivo.mypaidapps.db.App;
import com.velrivo.mypaidapps.db.DbHelper;
import com.velrivo.mypaidapps.fetchapps.AppsParser;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubs.HostRunner;
import stubs.StandIns;

/** The rules that the fetch and the list rest on, without a screen. */
@RunWith(HostRunner.class)
public class RulesTest {

    static final String USER = "user@example.com";

    Activity activity;
    DbHelper db;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        db = new DbHelper(activity);
        db.open();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * A purchase-history page as Play serves it; a row without a package is an in-app item, and a
     * null name or price leaves out that cell.
     */
    static String page(String... rows) {
        StringBuilder html = new StringBuilder("<html><body><div class=\"main-content purchase-history\">"
                + "<table class=\"list-table purchase\"><tbody>");
        for (int i = 0; i < rows.length; i += 5) {
            String name = rows[i], pkg = rows[i + 1];
            html.append("<tr class=\"purchase-row\"><td class=\"purchase-image\"><img src=\"//play.google.com/i.png\"></td>")
                    .append(name == null ? "" : pkg == null ? "<td class=\"purchase-name\">" + name + "</td>"
                            : "<td class=\"purchase-name\"><a href=\"/store/apps/details?id=" + pkg + "\">" + name + "</a></td>")
                    .append("<td class=\"purchase-date\">").append(rows[i + 2]).append("</td>")
                    .append(rows[i + 3] == null ? "" : "<td class=\"purchase-price\">" + rows[i + 3] + "</td>")
                    .append("<td class=\"purchase-cat\"><a>Android Apps</a><a>Games</a></td>")
                    .append("<td><div class=\"purchase-status\"><div>").append(rows[i + 4]).append("</div></div></td></tr>");
        }
        return html.append("</tbody></table></div></body></html>").toString();
    }

    List<String> stored(String user) {
        List<String> apps = new ArrayList<>();
        for (App app : db.getAllItems(user)) apps.add(app.name + " " + app.priceLocal);
        Collections.sort(apps);
        return apps;
    }

    @Test
    public void parseHtmlKeepsPaidPurchasesOnly() throws Exception {
        int rateRequests = StandIns.rates.rateRequests.get();
        AppsParser parser = new AppsParser(activity, USER);
        assertTrue(parser.parseHtml(page(
                "Orbit Notes", "com.example.orbitnotes", "March 5, 2015", "$2.99", "Complete",
                "Beam Light", "com.example.beamlight", "March 6, 2015", "Free", "Complete",
                "Zero Cost", "com.example.zerocost", "March 6, 2015", "$0.00", "Complete",
                "Sky Chart", "com.example.skychart", "March 7, 2015", "$3.99", "Refunded",
                "Tide Clock", "com.example.tideclock", "March 8, 2015", "$0.99", "Pending",
                "Word Forge", "com.example.wordforge", "March 9, 2015", "$1.49", "Canceled",
                "Gem Pack (Pixel Pond)", null, "May 2, 2015", "$1.99", "Complete",
                "Coin Bag (Pixel Pond)", null, "May 9, 2015", "$0.99", "Complete")));
        parser.close();

        assertEquals(Arrays.asList("Coin Bag (Pixel Pond) 0.99", "Gem Pack (Pixel Pond) 1.99", "Orbit Notes 2.99"), stored(USER));
        // Prices already in the display currency are not sent for conversion.
        assertEquals(rateRequests, StandIns.rates.rateRequests.get());

        App app = db.getApp("com.example.orbitnotes", "Orbit Notes", USER, new DateTime(2015, 3, 5, 0, 0));
        assertEquals("/store/apps/details?id=com.example.orbitnotes", app.url);
        assertEquals("Android Apps", app.category);
        assertEquals(Arrays.asList("Games"), app.secondaryCategories);
        assertEquals("$2.99", app.priceLocalText);
        for (App item : db.getInAppPurchases(USER)) assertEquals("Pixel Pond", item.paranthesis);
        assertEquals(2, db.getIap(USER, "IAP: Pixel Pond").size());
    }

    @Test
    public void rowsWithMissingCellsOrNoRateLeaveTheRestOfThePage() throws Exception {
        StandIns.start();
        AppsParser parser = new AppsParser(activity, USER);
        // The stand-in has no rate for CHF: its converter page answers 404.
        assertTrue(parser.parseHtml(page(
                "Star Map", "com.example.starmap", "June 1, 2015", null, "Complete",
                null, null, "June 2, 2015", "Free", "Complete",
                "Alp Guide", "com.example.alpguide", "June 3, 2015", "CHF 3.00", "Complete",
                "Orbit Notes", "com.example.orbitnotes", "March 5, 2015", "$2.99", "Complete")));
        parser.close();
        assertEquals(Arrays.asList("Alp Guide null", "Orbit Notes 2.99"), stored(USER));
        assertEquals(null, db.getApp("com.example.alpguide", "Alp Guide", USER, new DateTime(2015, 6, 3, 0, 0)).priceLocalText);
    }

    @Test
    public void eachDuplicatesStrategyKeepsItsRow() throws Exception {
        String[] strategies = {"first", "last", "lowest", "highest", "disable"};
        List<List<String>> kept = new ArrayList<>();
        // An app and an in-app item, each bought four times on one day, over two pages.
        for (String pkg : new String[] {"com.example.traillog", null})
            for (String strategy : strategies) {
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("duplicates", strategy).commit();
                AppsParser parser = new AppsParser(activity, strategy + pkg);
                for (String[] prices : new String[][] {{"$2.00"}, {"$1.00", "$4.00", "$3.00"}}) {
                    List<String> rows = new ArrayList<>();
                    for (String price : prices)
                        rows.addAll(Arrays.asList("Trail Log", pkg, "June 1, 2015", price, "Complete"));
                    parser.parseHtml(page(rows.toArray(new String[0])));
                }
                parser.close();
                kept.add(stored(strategy + pkg));
            }
        List<List<String>> expected = Arrays.asList(Arrays.asList("Trail Log 2.0"), Arrays.asList("Trail Log 3.0"),
                Arrays.asList("Trail Log 1.0"), Arrays.asList("Trail Log 4.0"),
                Arrays.asList("Trail Log 1.0", "Trail Log 2.0", "Trail Log 3.0", "Trail Log 4.0"));
        List<List<String>> both = new ArrayList<>(expected);
        both.addAll(expected);
        assertEquals(both, kept);
    }

    @Test
    public void aRepeatedOrEmptyPageEndsTheFetch() throws Exception {
        AppsParser parser = new AppsParser(activity, USER);
        String page = page("Orbit Notes", "com.example.orbitnotes", "March 5, 2015", "$2.99", "Complete");
        assertTrue(parser.parseHtml(page));
        assertFalse(parser.parseHtml(page));
        assertFalse(parser.parseHtml("<html><body><div class=\"main-content purchase-history\"></div></body></html>"));
        parser.close();
        assertEquals(Arrays.asList("Orbit Notes 2.99"), stored(USER));
    }

    @Test
    public void currencyParserReadsPlayPrices() {
        CurrencyParser parser = new CurrencyParser(Locale.US);
        String[][] prices = {{"$4.99", "USD", "4.99"}, {"4,99 \u20ac", "EUR", "4.99"}, {"\u20b9 250.00", "INR", "250.0"},
                {"\u00a5120", "JPY", "120.0"}, {"US$ 1,234.50", "USD", "1234.5"}, {"Rs. 50.00", "INR", "50.0"}};
        for (String[] price : prices) {
            assertEquals(price[0], price[1], parser.guessCurrency(price[0]));
            assertEquals(price[0], Double.valueOf(price[2]), parser.getNumberPart(price[0]));
        }
        // A price that starts with a digit and ends in a separator.
        assertEquals(Double.valueOf(12.0), parser.getNumberPart("12,00 kr."));
    }

    @Test
    public void dbHelperStoresReplacesAndGroupsCategories() throws Exception {
        App app = Purchases.app("Orbit Notes", "com.example.orbitnotes", "2015-03-05", 2.99);
        app.secondaryCategories = Arrays.asList("Productivity", "Tools");
        db.addApp(app, USER);
        App stored = db.getApp(app.pkg, app.name, USER, app.date);
        assertEquals(app.url, stored.url);
        assertEquals(app.date, stored.date);
        assertEquals(Arrays.asList("Productivity", "Tools"), stored.secondaryCategories);
        assertEquals(Double.valueOf(2.99), stored.priceLocal);

        app.priceLocal = 1.99;
        db.replaceApp(USER, app.name, app.pkg, app.date, app);
        assertEquals(Arrays.asList("Orbit Notes 1.99"), stored(USER));

        // In-app Purchases only once there is an in-app item; an "IAP:" group from two of one app.
        assertEquals(Arrays.asList("Android Apps"), db.getCategories(USER));
        App gem = Purchases.app("Gem Pack (Pixel Pond)", null, "2015-05-02", 1.99);
        gem.paranthesis = "Pixel Pond";
        db.addApp(gem, USER);
        assertEquals(Arrays.asList("Android Apps", "In-app Purchases"), db.getCategories(USER));
        gem.name = "Coin Bag (Pixel Pond)";
        db.addApp(gem, USER);
        assertEquals(Arrays.asList("Android Apps", "In-app Purchases", "IAP: Pixel Pond"), db.getCategories(USER));
        assertEquals(Collections.emptyList(), db.getCategories("other@example.com"));
    }

    @Test
    public void anAppIsACsvRow() {
        App app = Purchases.app("Say \"Hi\"", "com.example.hi", "2015-03-05T00:00:00.000Z", 2.99);
        app.secondaryCategories = Arrays.asList("Social", "Chat");
        app.username = USER;
        assertEquals("\"Say \"\"Hi\"\"\",\"/store/apps/details?id=com.example.hi\",\"null\",\"2015-03-05T00:00:00.000Z\","
                + "\"Android Apps\",\"Social; Chat\",\"$2.99\",\"2.99\",\"$2.99\",\"null\",\"" + USER + "\",\"null\"", app.toString());
    }

    @Test
    public void musicAllAccessOpensItsPlayPage() throws Exception {
        GlobalState.getGlobalState(activity).setVersion(activity, 362);
        AppsParser parser = new AppsParser(activity, USER);
        parser.parseHtml(page("Google Play Music All Access", null, "March 5, 2015", "$9.99", "Complete"));
        parser.close();
        stubs.Device.addGoogleAccount(USER, "oauth-login-token-user");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((ListView) main.findViewById(R.id.appslist)).performItemClick(1);
        assertEquals("https://play.google.com/music", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
