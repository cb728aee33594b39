package com.elronix.softphonelib;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema of the "Users" table that UsersProvider serves: the PBX directory that the contacts sync
 * writes (code = position in the directory lists, type "3" user, "4"/"5" group, "6" phonebook).
 */
public class UsersDb
{
	static void onCreate(final SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE Users (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, name TEXT, "
				+ "number TEXT, photo TEXT, type TEXT)");
	}

	/**
	 * The contents are rebuilt on every contacts sync, so an upgrade starts from an empty table.
	 */
	static void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS Users");
		onCreate(db);
	}
}
