/*
 * Serves the Users table of the database that UsersHelper opens. A URI ending in users addresses
 * the whole table and users/<number> a single row by _id; any other URI makes every method throw
 * IllegalArgumentException. insert accepts only the table URI and returns the new row's URI, while
 * query, update and delete add an _id condition for single-row URIs. Every write notifies
 * observers of the given URI and query cursors register for notification on it, so the
 * CursorLoaders in the list and details fragments reload after changes.
 */
package com.elronix.softphonelib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class UsersProvider extends ContentProvider
{
	private static final String AUTHORITY = "com.elronix.softphonelib.contentprovider.amibacom";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/users");

	private static final int ALL_USERS = 1;
	private static final int SINGLE_USER = 2;
	/**
	 * NO_MATCH is returned for any URI not added below, which sends it to the default branches.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		uriMatcher.addURI(AUTHORITY, "users", ALL_USERS);
		// # matches only a numeric segment, so a single-row URI always ends in digits.
		uriMatcher.addURI(AUTHORITY, "users/#", SINGLE_USER);
	}
	
	private UsersHelper dbHelper;

	@Override
	public boolean onCreate()
	{
		// Only builds the helper; the database file is opened on the first getWritableDatabase
		// call.
		dbHelper = new UsersHelper(getContext());
		return false;
	}

	@Override
	public String getType(final Uri uri)
	{
		switch (uriMatcher.match(uri))
		{
			case ALL_USERS:
				// Directory type for the whole table, item type for one row.
				return "vnd.android.cursor.dir/vnd." + AUTHORITY + "/users";

			case SINGLE_USER:
				return "vnd.android.cursor.item/vnd." + AUTHORITY + "/users";

			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values)
	{
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch (uriMatcher.match(uri))
		{
			case ALL_USERS:
				// db.insert returns the new row id, or -1 when the insert fails, and that value
				// ends the returned URI; an id of 42 gives CONTENT_URI followed by /42.
				final long id = db.insert("Users", null, values);
				getContext().getContentResolver().notifyChange(uri, null);
				return Uri.parse(CONTENT_URI + "/" + id);

			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder)
	{
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("Users");

		switch (uriMatcher.match(uri))
		{
			case ALL_USERS:
				break;

			case SINGLE_USER:
				// Segment 1 is the number after users, so users/7 adds _id=7, combined with AND
				// with any selection passed to query.
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;

			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		final Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Lets a CursorLoader holding this cursor reload when notifyChange is called for this URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}
	
	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs)
	{
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		String rowSelection = selection;

		switch (uriMatcher.match(uri))
		{
			case ALL_USERS:
				break;

			case SINGLE_USER:
				final String userId = uri.getPathSegments().get(1);
				// The caller's selection is wrapped in brackets after the id, for example "_id=7
				// AND (name LIKE ?)"; an empty selection leaves only "_id=7".
				rowSelection = "_id=" + userId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
				break;

			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// For the table URI with a null selection, SQLite deletes every row.
		final int deleteCount = db.delete("Users", rowSelection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);

		return deleteCount;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
	{
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		String rowSelection = selection;

		switch (uriMatcher.match(uri))
		{
			case ALL_USERS:
				break;

			case SINGLE_USER:
				final String userId = uri.getPathSegments().get(1);
				rowSelection = "_id=" + userId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
				break;

			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Same row selection as delete, so an update on the table URI with no selection changes
		// every row.
		final int updateCount = db.update("Users", values, rowSelection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);

		return updateCount;
	}

}
