package com.velrivo.mypaidapps;

import android.app.Activity;

import com.velrivo.mypaidapps.db.App;
import com.velrivo.mypaidapps.db.DbHelper;

import org.joda.time.DateTime;
import org.robolectric.Robolectric;

import java.text.NumberFormat;
import java.util.Locale;

/** Purchases as the fetch stores them, for tests that start from a filled database. */
final class Purchases {

    static App app(String name, String pkg, String date, double price) {
        App app = new App();
        app.name = name;
        app.pkg = pkg;
        app.url = pkg == null ? null : "/store/apps/details?id=" + pkg;
        app.date = DateTime.parse(date);
        app.status = "Complete";
        app.category = "Android Apps";
        app.priceText = "$" + price;
        app.priceLocal = price;
        app.priceLocalText = NumberFormat.getCurrencyInstance(Locale.US).format(price);
        return app;
    }

    static void store(String user, App... apps) throws Exception {
        DbHelper db = new DbHelper(Robolectric.setupActivity(Activity.class));
        db.open();
        for (App app : apps) db.addApp(app, user);
        db.close();
    }
}
