/*
 * Creates and versions the SQLite file that holds the single apps table, whose column names
 * DbHelper uses in all its queries. SQLiteOpenHelper runs onCreate when the file does not exist
 * yet and onUpgrade when its stored version is lower than DATABASE_VERSION. The upgrade drops the
 * table and recreates it, so every stored row is lost.
 */
package com.velrivo.mypaidapps.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbOpenHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "apps";

	public static final String COLUMN_ID = "_id";

	public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PACKAGE_NAME = "pkg";
    public static final String COLUMN_URL = "url";
	public static final String COLUMN_IMAGE = "image";
	public static final String COLUMN_DATE = "date";
    public static final String COLUMN_CREATED_ON = "created_on";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_SECONDARY_CATEGORIES = "secondary_categories";
    public static final String COLUMN_PRICE_TEXT = "price_txt";
    public static final String COLUMN_PRICE_LOCAL = "price_local";
    public static final String COLUMN_PRICE_LOCAL_TEXT = "price_localtxt";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_PARANTHESIS = "paranthesis";

    private static final String DATABASE_NAME = "mypaidapps.db";
	/**
	 * Any change to DATABASE_CREATE needs this raised, since an existing file only gets the new
	 * schema through onUpgrade.
	 */
	private static final int DATABASE_VERSION = 13;

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_NAME + " ( " + COLUMN_ID
			+ " integer primary key autoincrement, " + " " + COLUMN_NAME
			+ " text, " + COLUMN_PACKAGE_NAME + " text, " + COLUMN_URL + " text, " + COLUMN_IMAGE
			+ " text, " + COLUMN_DATE + " long, " + COLUMN_STATUS
			+ " text, " + COLUMN_CATEGORY + " text, "
            + COLUMN_SECONDARY_CATEGORIES + " text, " + COLUMN_PRICE_TEXT + " text, "
            + COLUMN_PRICE_LOCAL + " real, " + COLUMN_PRICE_LOCAL_TEXT + " text, " + COLUMN_CREATED_ON + " long, "
            + COLUMN_USERNAME + " text, " + COLUMN_PARANTHESIS + " text" + ");";

	public DbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.d("mypaidapps", "Upgrading database from version " + oldVersion + " to " + newVersion + ". All data will be removed.");
		// IF EXISTS lets the drop succeed even when the table is missing, so the recreate below
		// always runs.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
}
