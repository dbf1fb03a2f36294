/*
 * Checks the providers' shared behaviour through the application's ContentResolver, writing a
 * single column named data that every table touched here is expected to have. The changes counter
 * is bumped by an observer whose null handler makes onChange run on the notifying thread, so
 * counts can be read right after each call. count queries a whole table and closes the cursor, and
 * it expects a cursor back, unlike the unrouted cases that assert null. signIn switches the
 * current user by writing USER to the readingjoy preferences.
 */
package cn.velvinor.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import cn.velvinor.provider.cloud.CloudUris;
import cn.velvinor.provider.knowledge.KnowledgeUris;
import cn.velvinor.provider.subscriptionwebreader.SubscriptionWebReaderContract;
import cn.velvinor.provider.webreader.WebReaderContract;
import cn.velvinor.provider.webreader.WebReaderEditContract;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The base's rules: a batch is one transaction, observers hear once per committed change, a URI
 * that routes to no table changes nothing, and the web reader databases are kept per user.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderRulesTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private int changes;
    private final ContentObserver observer = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            changes++;
        }
    };

    private static ContentValues data(String value) {
        ContentValues values = new ContentValues();
        values.put("data", value);
        return values;
    }

    private int count(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void batchIsAllOrNothingAndNotifiesOnce() throws Exception {
        // Registered on the cloud root with descendants, so a notification for any cloud table,
        // notes included, counts.
        resolver.registerContentObserver(CloudUris.CONTENT_URI, true, observer);
        ArrayList<ContentProviderOperation> failing = new ArrayList<ContentProviderOperation>();
        failing.add(ContentProviderOperation.newInsert(CloudUris.NOTES_URI).withValues(data("kept?")).build());
        // The update has no selection, so it touches the one row just inserted; one is not the
        // expected five, so applyBatch throws and the insert before it must be undone.
        failing.add(ContentProviderOperation.newUpdate(CloudUris.NOTES_URI).withValues(data("x")).withExpectedCount(5).build());
        try {
            resolver.applyBatch(CloudUris.CONTENT_URI.getAuthority(), failing);
            fail("the batch should throw");
        } catch (OperationApplicationException expected) {
        }
        // Zero rows and zero notifications show that the failed batch left nothing behind and
        // announced nothing.
        assertEquals(0, count(CloudUris.NOTES_URI));
        assertEquals(0, changes);

        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        for (int i = 0; i < 3; i++) {
            // Even with a yield point allowed after each insert, the three rows must give just one
            // notification for the whole batch.
            batch.add(ContentProviderOperation.newInsert(CloudUris.NOTES_URI).withValues(data("n" + i)).withYieldAllowed(true).build());
        }
        resolver.applyBatch(CloudUris.CONTENT_URI.getAuthority(), batch);
        assertEquals(3, count(CloudUris.NOTES_URI));
        assertEquals(1, changes);

        // An update matching no row returns 0 and must not notify, so the count stays at 1.
        assertEquals(0, resolver.update(CloudUris.NOTES_URI, data("y"), "data=?", new String[] {"none"}));
        assertEquals(1, changes);
    }

    @Test
    public void unroutedUrisChangeNothing() {
        // One real row in the hot table, which the calls below must leave in place.
        resolver.insert(KnowledgeUris.HOT_URI, data("hot"));
        // A row id appended to HOT_URI routes to no table, so update and delete change 0 rows and
        // query gives null rather than a cursor.
        Uri row = Uri.withAppendedPath(KnowledgeUris.HOT_URI, "1");
        assertEquals(0, resolver.update(row, data("cold"), null, null));
        assertEquals(0, resolver.delete(row, null, null));
        assertNull(resolver.query(row, null, null, null, null));
        // Unknown paths under the book city and cloud roots are ignored in the same way.
        assertEquals(0, resolver.delete(Uri.withAppendedPath(BookCityUris.CONTENT_URI, "unknown"), null, null));
        assertNull(resolver.query(Uri.withAppendedPath(CloudUris.CONTENT_URI, "unknown"), null, null, null, null));
        assertEquals(1, count(KnowledgeUris.HOT_URI));
    }

    private void signIn(String user) {
        // commit writes the preference before returning, so the provider sees the new user on its
        // next call.
        RuntimeEnvironment.getApplication().getSharedPreferences("readingjoy", 0).edit().putString("USER", user).commit();
    }

    @Test
    public void webReaderDatabasesArePerUser() {
        // One table from each web reader provider, including the bookmark image and note edit
        // tables.
        Uri[] tables = {WebReaderContract.bookmarkUri, WebReaderContract.bookmarkImageUri,
                SubscriptionWebReaderContract.bookmarkUri, WebReaderEditContract.bookNoteEditUri};
        signIn("alice");
        for (Uri table : tables) {
            resolver.insert(table, data("alice's"));
        }
        signIn("bob");
        // The second user starts with empty tables even though the first user has a row in each;
        // the table URI in the message names the table that failed.
        for (Uri table : tables) {
            assertEquals(table.toString(), 0, count(table));
            resolver.insert(table, data("bob's"));
            assertEquals(table.toString(), 1, count(table));
        }
        signIn("alice");
        // After switching back, each table holds only the first user's row, so the second user's
        // inserts went to a separate database and the first user's rows survived the switch.
        for (Uri table : tables) {
            try (Cursor cursor = resolver.query(table, new String[] {"data"}, null, null, null)) {
                cursor.moveToFirst();
                assertEquals(1, cursor.getCount());
                assertEquals("alice's", cursor.getString(0));
            }
        }
    }
}
