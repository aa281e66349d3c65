/*
 * Reads and writes the single apps table, converting between App objects and rows. open must run
 * before any query, since every method goes through the database it assigns; close releases it
 * through the open helper. Rows are scoped by username, and an item counts as an in-app purchase
 * when its url is null or empty. getCategories builds the labels that getAppsInCategory,
 * getInAppPurchases and getIap later answer, including the "IAP: " prefix that getIap strips.
 */
package com.velrivo.mypaidapps.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.jsoup.helper.StringUtil;

public class DbHelper {

    // Database fields
    private SQLiteDatabase database;
    private DbOpenHelper dbOpenHelper;
	/**
	 * cursorToApp reads columns by index in exactly this order, so adding, removing or moving an
	 * entry needs matching changes there.
	 */
	private String[] allColumns = { DbOpenHelper.COLUMN_ID,
			DbOpenHelper.COLUMN_NAME, DbOpenHelper.COLUMN_PACKAGE_NAME,
			DbOpenHelper.COLUMN_URL, DbOpenHelper.COLUMN_IMAGE,
			DbOpenHelper.COLUMN_DATE, DbOpenHelper.COLUMN_STATUS,
			DbOpenHelper.COLUMN_CATEGORY,
            DbOpenHelper.COLUMN_SECONDARY_CATEGORIES,
            DbOpenHelper.COLUMN_PRICE_TEXT,
            DbOpenHelper.COLUMN_PRICE_LOCAL,
            DbOpenHelper.COLUMN_PRICE_LOCAL_TEXT,
            DbOpenHelper.COLUMN_CREATED_ON,
            DbOpenHelper.COLUMN_USERNAME,
            DbOpenHelper.COLUMN_PARANTHESIS};

    private Activity context;

    public DbHelper(Activity context) {

		dbOpenHelper = new DbOpenHelper(context);
        this.context = context;
	}

	public void open() throws SQLException {
		// The database field stays null until this runs, so it must precede every other call
		// except close.
		database = dbOpenHelper.getWritableDatabase();
	}

	public void close() {
		dbOpenHelper.close();
	}

	public long addApp(App app, String user) {

		ContentValues values = new ContentValues();

        values.put(DbOpenHelper.COLUMN_NAME, app.name);
        values.put(DbOpenHelper.COLUMN_PACKAGE_NAME, app.pkg);
        values.put(DbOpenHelper.COLUMN_URL, app.url);
        values.put(DbOpenHelper.COLUMN_IMAGE, app.image);

        try {
            // A null date throws here and is stored as local midnight on 1980-01-01 instead, so
            // the date column is never null and cursorToApp can parse it without checking.
            values.put(DbOpenHelper.COLUMN_DATE, app.date.toInstant().getMillis());
        } catch (NullPointerException e) {
            values.put(DbOpenHelper.COLUMN_DATE, new DateTime(1980, 1, 1, 0, 0).getMillis());
        }

		values.put(DbOpenHelper.COLUMN_STATUS, app.status);
        values.put(DbOpenHelper.COLUMN_CATEGORY, app.category);

        // A null or empty list is stored as "", so the column is never null for rows written here,
        // and cursorToApp splits it without a check.
        if (app.secondaryCategories != null && app.secondaryCategories.size() > 0)
            values.put(DbOpenHelper.COLUMN_SECONDARY_CATEGORIES, StringUtil.join(app.secondaryCategories, "|"));
        else
            values.put(DbOpenHelper.COLUMN_SECONDARY_CATEGORIES, "");

        values.put(DbOpenHelper.COLUMN_PRICE_TEXT, app.priceText);
        values.put(DbOpenHelper.COLUMN_PRICE_LOCAL, app.priceLocal);
        values.put(DbOpenHelper.COLUMN_PRICE_LOCAL_TEXT, app.priceLocalText);
        // created_on always holds the insert time, never the App's own createdOn.
        values.put(DbOpenHelper.COLUMN_CREATED_ON, new Instant().getMillis());
        values.put(DbOpenHelper.COLUMN_USERNAME, user);
        values.put(DbOpenHelper.COLUMN_PARANTHESIS, app.paranthesis);

		// Returns the new row id, or -1 when the insert fails.
		long insertId = database.insert(DbOpenHelper.TABLE_NAME, null, values);

		return insertId;
	}

    public SQLiteDatabase getDatabase() {
        return this.database;
    }

    public App getApp(String packageName, String app, String user, DateTime appDate) {

        String selection = DbOpenHelper.COLUMN_USERNAME + " = ? and "
                + DbOpenHelper.COLUMN_NAME + " = ? and "
                + "ifnull(" + DbOpenHelper.COLUMN_PACKAGE_NAME + ", '') = ? and "
                + DbOpenHelper.COLUMN_DATE+ " = ?";

        // An in-app item has no package: it is matched as "", since a null argument can't be bound.
        String[] selectionArgs = { user, app, packageName == null ? "" : packageName, appDate.toInstant().getMillis() + "" };
        // Matches on all four values, with the date compared as its millisecond count; only the
        // first matching row is returned.
        Cursor cursor = database.query(DbOpenHelper.TABLE_NAME,
                allColumns, selection, selectionArgs, null, null, null);
        cursor.moveToFirst();

        // On an empty result moveToFirst leaves the cursor past the end, so this test sends it to
        // the null branch.
        if (!cursor.isAfterLast()) {
            App application = cursorToApp(cursor);
            cursor.close();
            return application;
        } else
            cursor.close();
        return null;
    }

    public void replaceApp(String user, String oldAppName, String packageName, DateTime originalDate, App updatedApp) {

        String selection = DbOpenHelper.COLUMN_USERNAME + " = ? and "
                + DbOpenHelper.COLUMN_NAME + " = ? and "
                + "ifnull(" + DbOpenHelper.COLUMN_PACKAGE_NAME + ", '') = ? and "
                + DbOpenHelper.COLUMN_DATE+ " = ?";

        // As in getApp, an in-app item's missing package is matched as "".
        String[] selectionArgs = { user, oldAppName, packageName == null ? "" : packageName, originalDate.toInstant().getMillis() + "" };

        // Delete then insert: the updated item gets a new _id and a fresh created_on. Every row
        // matching the four keys is removed, and the insert happens even when none matched.
        database.delete(DbOpenHelper.TABLE_NAME, selection, selectionArgs);
        addApp(updatedApp, user);
    }

	public List<App> getAllItems(String user) {

		List<App> apps = new ArrayList<>();

        String where = DbOpenHelper.COLUMN_USERNAME + " = ?";
        String[] whereArgs = { user };
		Cursor cursor = database.query(DbOpenHelper.TABLE_NAME,
                allColumns, where, whereArgs, null, null, null);
		// Same walk as the other lists: moveToFirst, then moveToNext until past the end; no rows
		// gives an empty list.
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
            App app = cursorToApp(cursor);
			apps.add(app);
			cursor.moveToNext();
		}
		cursor.close();
		return apps;
	}

    public List<App> getAllItems() {

        List<App> apps = new ArrayList<>();

        // No where clause, so rows of every user are returned.
        Cursor cursor = database.query(DbOpenHelper.TABLE_NAME,
                allColumns, null, null, null, null, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            App app = cursorToApp(cursor);
            apps.add(app);
            cursor.moveToNext();
        }
        cursor.close();
        return apps;
    }

    public List<App> getAppsInCategory(String user, String category) {

		List<App> apps = new ArrayList<>();
		
        // Only rows with a url, so in-app items, which have none, never appear under a category.
        String where = DbOpenHelper.COLUMN_USERNAME + " = ? and " + DbOpenHelper.COLUMN_CATEGORY + " = ? and url IS NOT null and url != \"\"";
        String[] whereArgs = { user, category };
        Cursor cursor = database.query(DbOpenHelper.TABLE_NAME,
				allColumns, where, whereArgs, null, null, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            App app = cursorToApp(cursor);
			apps.add(app);
			cursor.moveToNext();
		}
		cursor.close();
		return apps;
	}

    public List<App> getIap(String user, String category) {

        List<App> apps = new ArrayList<>();

        String where = DbOpenHelper.COLUMN_USERNAME + " = ? and " + DbOpenHelper.COLUMN_PARANTHESIS + " = ?";
        // Drops the five characters of the "IAP: " prefix that getCategories adds, so "IAP: Foo"
        // looks up paranthesis "Foo"; an argument shorter than five characters throws.
        String[] whereArgs = { user, category.substring(5) };
        Cursor cursor = database.query(DbOpenHelper.TABLE_NAME,
                allColumns, where, whereArgs, null, null, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            App app = cursorToApp(cursor);
            apps.add(app);
            cursor.moveToNext();
        }
        cursor.close();
        return apps;
    }

    public List<App> getInAppPurchases(String user) {

        List<App> apps = new ArrayList<>();

        // The same condition getCategories uses to decide whether to offer "In-app Purchases".
        String where = DbOpenHelper.COLUMN_USERNAME + " = ? and (url IS null OR url = \"\")";
        String[] whereArgs = { user };
        Cursor cursor = database.query(DbOpenHelper.TABLE_NAME,
                allColumns, where, whereArgs, null, null, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            App app = cursorToApp(cursor);
            apps.add(app);
            cursor.moveToNext();
        }
        cursor.close();
        return apps;
    }

    public List<String> getCategories(String user) {

        List<String> categories = new ArrayList<>();
        String[] columns = { DbOpenHelper.COLUMN_CATEGORY };

        String where = DbOpenHelper.COLUMN_USERNAME + " = ?";
        String[] whereArgs = { user };
        // Distinct query, so each category is listed once; a null category is skipped below.
        Cursor cursor =
                database.query(true,
                        DbOpenHelper.TABLE_NAME,
                        columns,
                        where, whereArgs,
                        null, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String category = cursor.getString(0);
            if (category != null)
                categories.add(category);
            cursor.moveToNext();
        }
        cursor.close();

        cursor = database.query(true,
                DbOpenHelper.TABLE_NAME, columns, DbOpenHelper.COLUMN_USERNAME + " = ? and (url IS null OR url = \"\")",
                whereArgs, null, null, null, null);
        if (cursor.getCount() > 0) {
            // Added when the user has any row that getInAppPurchases lists: url null or empty.
            categories.add("In-app Purchases");
        }
        cursor.close();


        // Not distinct, so every row counts once toward its paranthesis total below.
        cursor = database.query(false,
                DbOpenHelper.TABLE_NAME, new String[] { DbOpenHelper.COLUMN_PARANTHESIS },
                DbOpenHelper.COLUMN_USERNAME + " = ? AND " + DbOpenHelper.COLUMN_PARANTHESIS + " IS NOT NULL",
                whereArgs, null, null, null, null);

        Map<String, Integer> paranthesis = new HashMap<>();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String par = cursor.getString(0);
            if (par != null) {
                Integer existing = paranthesis.get(par);
                if (existing == null) paranthesis.put(par, 1);
                else paranthesis.put(par, existing + 1);
            }
            cursor.moveToNext();
        }
        cursor.close();

        // For each paranthesis...
        for (Map.Entry<String, Integer> entry : paranthesis.entrySet()) {
            String key = entry.getKey();
            Integer value = entry.getValue();

            // Take only the ones that occur at least twice
            if (value >= 2)
                categories.add("IAP: " + key);
        }

        return categories;
    }

    public void removeAllAppsForUser(String user) {
        String where = DbOpenHelper.COLUMN_USERNAME + " = ?";
        String[] whereArgs = { user };
        // Removes every row of this user; other users' rows stay.
        database.delete(DbOpenHelper.TABLE_NAME, where, whereArgs);
    }

	private App cursorToApp(Cursor cursor) {

        App app = new App();
        app.id = cursor.getLong(0);
        app.name = cursor.getString(1);
        app.pkg = cursor.getString(2);
        app.url = cursor.getString(3);
        app.image = cursor.getString(4);
        // date and created_on are stored as integers and read back through getString, which
        // Long.parseLong turns into milliseconds again.
        app.date = new DateTime(Long.parseLong(cursor.getString(5)));
        app.status = cursor.getString(6);
        app.category = cursor.getString(7);
        // Splits on a literal "|", so an empty stored value yields a one-element list holding "".
        // Arrays.asList returns a fixed-size list, so adding to it throws, unlike the ArrayList a
        // new App starts with.
        app.secondaryCategories = Arrays.asList(cursor.getString(8).split("\\|"));
        app.priceText = cursor.getString(9);
        // Checked first so that a missing local price stays null instead of being read as a
        // number.
        app.priceLocal = cursor.isNull(10) ? null : cursor.getDouble(10);
        app.priceLocalText = cursor.getString(11);
        app.createdOn = new DateTime(Long.parseLong(cursor.getString(12)));
        app.username = cursor.getString(13);
        app.paranthesis = cursor.getString(14);

		return app;
	}

    private boolean isInstalledPackage(PackageManager pm, String pkg) {

        boolean appInstalled = false;
        try {
            pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            appInstalled =   true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled =  false;
        }
        return appInstalled;
    }

}
