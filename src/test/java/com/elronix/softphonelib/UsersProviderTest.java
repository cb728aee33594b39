/*
 * Uses UsersProvider only through the application's ContentResolver and the provider's
 * CONTENT_URI, with no activity started. One test inserts two rows and checks queries by
 * collection, item URI and selection, then an update and deletes. The other expects
 * IllegalArgumentException for unknown paths and for inserting at an item URI.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 21: the users content provider, through a ContentResolver on the manifest's authority. */
@RunWith(RobolectricTestRunner.class)
public class UsersProviderTest {
    /**
     * The resolver reaches the provider that is registered under the manifest's authority when the
     * application is created.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Fills all five columns, with an empty photo and type "3"; it returns the new row's item URI.
     */
    private Uri insert(String code, String name, String number) {
        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("name", name);
        values.put("number", number);
        values.put("photo", "");
        values.put("type", "3");
        return resolver.insert(UsersProvider.CONTENT_URI, values);
    }

    /**
     * Collects each name followed by ';' and closes the cursor; an empty cursor gives "".
     */
    private static String names(Cursor c) {
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getString(c.getColumnIndexOrThrow("name"))).append(';');
        c.close();
        return sb.toString();
    }

    @Test
    public void insertQueryUpdateDelete() {
        Uri alice = insert("0", "Alice", "201");
        insert("1", "bob", "202");
        // The item URI is the authority's users path plus the new row's id.
        assertTrue(alice.toString().startsWith("content://com.elronix.softphonelib.contentprovider.amibacom/users/"));

        // With NOCASE ordering, "Alice" sorts before "bob" whatever their case.
        assertEquals("Alice;bob;", names(resolver.query(UsersProvider.CONTENT_URI, null, null, null, "name COLLATE NOCASE")));
        // An item URI limits the query to that single row.
        assertEquals("Alice;", names(resolver.query(alice, null, null, null, null)));
        assertEquals("bob;", names(resolver.query(UsersProvider.CONTENT_URI, null, "code = ?", new String[]{"1"}, null)));

        ContentValues values = new ContentValues();
        values.put("name", "Alicia");
        assertEquals(1, resolver.update(alice, values, null, null));
        assertEquals("Alicia;", names(resolver.query(alice, new String[]{"name"}, null, null, null)));

        // The item URI combined with the selection finds no row, because the name is now "Alicia".
        assertEquals(0, resolver.delete(alice, "name = ?", new String[]{"Alice"}));
        assertEquals(1, resolver.delete(alice, null, null));
        // Deleting on the collection URI removes the one remaining row, "bob".
        assertEquals(1, resolver.delete(UsersProvider.CONTENT_URI, null, null));
        assertEquals("", names(resolver.query(UsersProvider.CONTENT_URI, null, null, null, null)));
    }

    @Test
    public void unknownUriIsRefused() {
        // The "groups" path is not one of the provider's paths.
        Uri other = Uri.parse("content://com.elronix.softphonelib.contentprovider.amibacom/groups");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(Uri.withAppendedPath(UsersProvider.CONTENT_URI, "7"), new ContentValues()));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(other));
    }
}
