/*
 * Opens or creates appslock.db at schema version 1; Android runs onCreate only when that file does
 * not exist yet.
 */
package com.jallenex.appslock;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The locked apps: one row per package name, in column lst of tableName.
 */
public class D extends SQLiteOpenHelper {
	public static final String tableName = "locked_apps";

	public D(Context context) {
		super(context, "appslock.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// There is no key or unique constraint, so the same package can be inserted twice.
		db.execSQL("CREATE TABLE " + tableName + " (lst TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
