/*
 * Opens the library database for the test application and reads its Collections table and version
 * through the open helper, without going through the content provider.
 */
package com.valreVel.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MediaDatabaseTest {
    /** A new library database gets the schema of version 27 and the three smart playlists. */
    @Test
    public void newDatabaseHoldsSmartPlaylists() {
        MediaDatabase db = MediaDatabase.companion.getDatabase(RuntimeEnvironment.getApplication());
        // Ordering by SortName puts Recently added first; its id -2 is the one NGMediaProviderTest
        // reads as the recently-added members list.
        try (Cursor c = db.getOpenHelper().getWritableDatabase().query("SELECT _id, Name, Type FROM Collections ORDER BY SortName")) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals(-2, c.getLong(0));
            assertEquals("Recently added", c.getString(1));
            assertEquals(1, c.getInt(2));
        }
        assertEquals(27, db.getOpenHelper().getWritableDatabase().getVersion());
    }
}
