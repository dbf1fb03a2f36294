/*
 * Runs the same insert, query, update and delete cycle over every table of every provider, with
 * one test per provider. Each test names its tables as table.column strings. roundTrip turns each
 * string into the table URI under the provider's root and one text column to write. It then checks
 * the row id, the selection arguments, the row counts and the change notifications. The column
 * differs per table because it must exist in that table.
 */
package cn.velvinor.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import cn.velvinor.provider.bookupdate.BookUpdateUris;
import cn.velvinor.provider.cloud.CloudUris;
import cn.velvinor.provider.knowledge.KnowledgeUris;
import cn.velvinor.provider.lastreadbook.LastReadBookUris;
import cn.velvinor.provider.subscriptionwebreader.SubscriptionWebReaderContract;
import cn.velvinor.provider.webreader.WebReaderContract;
import cn.velvinor.provider.webreader.WebReaderEditContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each provider, each of its tables, through the app's ContentResolver: insert, query by a
 * selection with arguments, update, delete, and the observer on the provider's root URI.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** Each table is given as "table.column". */
    private void roundTrip(Uri root, String... tables) {
        // For "mybooks.bookname" the URI is root/mybooks and the column is bookname; the dot is
        // escaped because split takes a regular expression, and a spec without a dot would fail
        // with an index error.
        for (String table : tables) {
            Uri uri = Uri.withAppendedPath(root, table.split("\\.")[0]);
            String column = table.split("\\.")[1];
            // A fresh counter and observer per table keep each table's notifications separate; the
            // observer is unregistered at the end so that it stops counting before the next table.
            final int[] changes = {0};
            ContentObserver observer = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    changes[0]++;
                }
            };
            // Registered on the provider root with descendants, so notifications for the table URI
            // or any row under it count.
            resolver.registerContentObserver(root, true, observer);
            ContentValues values = new ContentValues();
            values.put(column, "first");
            Uri row = resolver.insert(uri, values);
            // The returned URI must be the table URI with the new row id appended, and that id
            // must be positive.
            long id = ContentUris.parseId(row);
            assertTrue(table, id > 0);
            assertEquals(ContentUris.withAppendedId(uri, id), row);
            // A selection with an argument must find exactly the new row, matched back by its _id.
            try (Cursor cursor = resolver.query(uri, null, column + "=?", new String[] {"first"}, null)) {
                assertEquals(table, 1, cursor.getCount());
                cursor.moveToFirst();
                assertEquals(id, cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            }
            // Reusing values replaces the column's value, so the update writes "second" into the
            // one row holding "first".
            values.put(column, "second");
            assertEquals(table, 1, resolver.update(uri, values, column + "=?", new String[] {"first"}));
            // After the update no row holds "first", so this delete removes nothing, and the next
            // one removes the renamed row.
            assertEquals(table, 0, resolver.delete(uri, column + "=?", new String[] {"first"}));
            assertEquals(table, 1, resolver.delete(uri, column + "=?", new String[] {"second"}));
            // The insert, the update and the second delete each change a row, giving at least
            // three notifications; the empty delete may or may not add one, hence at least rather
            // than exactly.
            assertTrue(table, changes[0] >= 3);
            resolver.unregisterContentObserver(observer);
        }
    }

    @Test
    public void bookCity() {
        roundTrip(BookCityUris.CONTENT_URI, "mybooks.bookname", "chapterlist.name", "mylist.data",
                "recommendList.reason", "tagList.name", "cmreaderList.data");
    }

    @Test
    public void subscriptionBookCity() {
        roundTrip(SubscriptionBookCityUris.CONTENT_URI, "mybooks.bookauthor", "chapterlist.fee", "mylist.listtype",
                "recommendList.bookName", "tagList.serverId");
    }

    @Test
    public void bookUpdate() {
        roundTrip(BookUpdateUris.CONTENT_URI, "mybooks.sortid");
    }

    @Test
    public void cloud() {
        roundTrip(CloudUris.CONTENT_URI, "Cloud_auto_bookmark.data", "Cloud_book_cover.data",
                "Cloud_knowledge_favorite.data", "Cloud_manual_bookmark.data", "Cloud_notes.data", "Cloud_setting.data",
                "Cloud_shelf_menu.data", "Cloud_shelfdata.data", "Cloud_version.data");
    }

    @Test
    public void knowledge() {
        roundTrip(KnowledgeUris.CONTENT_URI, "knowledgeAttention.data", "knowledgeFavorite.data", "knowledgeHot.data",
                "knowledgeLatest.data", "knowledgeTag.data");
    }

    @Test
    public void lastReadBook() {
        roundTrip(LastReadBookUris.CONTENT_URI, "bookcitybook.storid", "importbook.bookname");
    }

    @Test
    public void subscriptionWebReader() {
        roundTrip(SubscriptionWebReaderContract.CONTENT_URI, "web_bookmark.data");
    }

    @Test
    public void webReader() {
        roundTrip(WebReaderContract.CONTENT_URI, "web_bookmark.data", "web_bookmark_image.data");
    }

    @Test
    public void webReaderEdit() {
        roundTrip(WebReaderEditContract.CONTENT_URI, "bookNoteEdit.data", "bookNoteEditAction.data");
    }
}
