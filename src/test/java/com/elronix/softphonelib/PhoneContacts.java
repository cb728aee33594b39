/*
 * Serves contacts to the app from an in-memory SQLite database with a contacts table and a data
 * table, joined by lookup key. Tests call install once, then add for each contact. query answers
 * phone-number lookups with a join, and takes any other path's first segment as the table name.
 * Every photo opened reads as the same solid 16 by 16 PNG, and inserts, deletes and updates from
 * the app are ignored.
 */
package com.elronix.softphonelib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The phone's contacts provider (ContactsContract) for the tests: contacts, their name and phone data rows, photos, number lookup. */
public class PhoneContacts extends ContentProvider {
    /**
     * Colour of every photo openFile serves, so tests can check a shown contact photo by its
     * pixels.
     */
    public static final int PHOTO_COLOUR = 0xFF00AA00;
    private SQLiteDatabase db;

    /** Registers the provider on the contacts authority, as the phone has it. */
    public static PhoneContacts install() {
        return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path makes SQLiteDatabase.create open an in-memory database, so each provider
        // starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup, display_name, photo_uri, photo_thumb_uri, has_phone_number INTEGER, starred INTEGER)");
        StringBuilder sb = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, lookup, mimetype");
        // Columns data1 to data15 match ContactsContract's data rows; this provider fills only
        // data1 to data3.
        for (int i = 1; i <= 15; i++) sb.append(", data").append(i).append(" TEXT");
        db.execSQL(sb.append(')').toString());
        return true;
    }

    /** A contact with a name row and, per {number, type, label} triple, a phone row. */
    public void add(String sName, boolean bStarred, boolean bPhoto, String... phones) {
        ContentValues v = new ContentValues();
        // The row is inserted empty first because the lookup key is built from its id; for id 1
        // and "Bob Baker" the key is "0r1-" followed by the name's hash code.
        long lId = db.insert("contacts", "lookup", v);
        String sKey = "0r" + lId + "-" + sName.hashCode();
        String sPhoto = bPhoto ? "content://com.android.contacts/contacts/" + lId : null;
        v.put("lookup", sKey); v.put("display_name", sName); v.put("starred", bStarred ? 1 : 0);
        v.put("has_phone_number", phones.length > 0 ? 1 : 0);
        v.put("photo_uri", sPhoto == null ? null : sPhoto + "/display_photo");
        v.put("photo_thumb_uri", sPhoto == null ? null : sPhoto + "/photo");
        db.update("contacts", v, "_id = ?", new String[]{String.valueOf(lId)});
        // "Dave Dunn" gives given name Dave in data2 and family name Dunn in data3; a one-word
        // name leaves data3 null.
        String[] parts = sName.split(" ", 2);
        data(sKey, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, sName, parts[0], parts.length > 1 ? parts[1] : null);
        // Phones come as triples of number, type and label; a trailing incomplete triple is
        // dropped, so five values make one phone row.
        for (int i = 0; i + 2 < phones.length; i += 3)
            data(sKey, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phones[i], phones[i + 1], phones[i + 2]);
    }

    private void data(String sKey, String sMime, String s1, String s2, String s3) {
        ContentValues v = new ContentValues();
        v.put("lookup", sKey); v.put("mimetype", sMime); v.put("data1", s1); v.put("data2", s2); v.put("data3", s3);
        db.insert("data", null, v);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Spaces are stripped from both the stored and the requested number, so "020 7000 0001"
        // matches "02070000001"; requested columns are read from the contacts row.
        if (uri.getPathSegments().get(0).equals("phone_lookup"))   // PhoneLookup: the contact of a number
            return db.rawQuery("SELECT c." + String.join(", c.", projection) + " FROM contacts c JOIN data d ON d.lookup = c.lookup WHERE d.mimetype = ? AND replace(d.data1, ' ', '') = ?",
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment().replace(" ", "")});
        return db.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return uri.getLastPathSegment().endsWith("photo") ? "image/png" : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // Every URI and mode gets a newly written temporary PNG with the same content.
        try {
            File file = File.createTempFile("photo", ".png");
            Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(PHOTO_COLOUR);
            try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
            return new ParcelFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
                @Override
                public void close() { }  // Android's close reflects into java.io, which the JVM's modules refuse
            };
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes from the app change nothing, so the contacts stay as add left them.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
