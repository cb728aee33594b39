/*
 * Opens the "Users" SQLite database at version 2 and passes creation and upgrades to UsersDb,
 * where the schema is defined.
 */
package com.elronix.softphonelib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UsersHelper extends SQLiteOpenHelper
{
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on databases created with an older
	 * version.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "Users";
	
	UsersHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(final SQLiteDatabase db)
	{
		UsersDb.onCreate(db);
	}
	
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) 
	{
		UsersDb.onUpgrade(db, oldVersion, newVersion);
	}
}
