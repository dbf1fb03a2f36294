/*
 * Exposes nine SQLite tables of one database through a content provider built on
 * IydAbstractProvider. onCreate registers the open helper's database under the name Cloud.db,
 * which yieldIfContended uses to find it again. Each of insert, update, delete and query follows
 * the same path. First the calling thread gets a cached writable database. Then the static
 * UriMatcher turns the URI into a code, and a switch maps that code to a table whose name equals
 * the URI path. Writes announce changes on the single root URI in CloudUris, whatever table they
 * touched.
 */
package cn.velvinor.provider.cloud;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import cn.velvinor.provider.DatabaseSource;
import cn.velvinor.provider.IydAbstractProvider;

public class CloudProvider extends IydAbstractProvider {

    /**
     * Per-thread slot handed to the base class through getTransactionHolder; each thread sees only
     * its own value.
     */
    private final ThreadLocal transactionLocal = new ThreadLocal();
    /**
     * Per-thread cache of the writable SQLiteDatabase, set on a thread's first operation by
     * ensureWritableDatabase and reused afterwards.
     */
    private final ThreadLocal writableDbLocal = new ThreadLocal();

    /**
     * Shared by all instances. The thousands digit picks the table, from 1 for Cloud_auto_bookmark
     * to 9 for Cloud_version. A code ending in 000 is the table URI and one ending in 001 is that
     * URI plus a numeric id, so Cloud_setting/5 gives 6001. Anything else gives NO_MATCH (-1).
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(CloudUris.CONTENT_URI.getAuthority(), "Cloud_auto_bookmark",1000);

        // The # wildcard matches one numeric segment only, so Cloud_auto_bookmark/abc gives
        // NO_MATCH.
        uriMatcher.addURI(CloudUris.CONTENT_URI.getAuthority(), "Cloud_auto_bookmark/#",1001);

        uriMatcher.addURI(CloudUris.CONTENT_URI.getAuthority(), "Cloud_book_cover",2000);

        uriMatcher.addURI(CloudUris.CONTENT_URI.getAuthority(), "Cloud_book_cover/#",2001);

        uriMatcher.addURI(CloudUris.CONTENT_URI.getAuthority(), "Cloud_knowledge_favorite",3000);

        uriMatcher.addURI(CloudUris.CONTENT_URI.getAuthority(), "Cloud_knowledge_favorite/#",3001);

        uriMatcher.addURI(CloudUris.CONTENT_URI.getAuthority(), "Cloud_manual_bookmark",4000);

        uriMatcher.addURI(CloudUris.CONTENT_URI.getAuthority(), "Cloud_manual_bookmark/#",4001);

        uriMatcher.addURI(CloudUris.CONTENT_URI.getAuthority(), "Cloud_notes",5000);

        uriMatcher.addURI(CloudUris.CONTENT_URI.getAuthority(), "Cloud_notes/#",5001);

        uriMatcher.addURI(CloudUris.CONTENT_URI.getAuthority(), "Cloud_setting",6000);

        uriMatcher.addURI(CloudUris.CONTENT_URI.getAuthority(), "Cloud_setting/#",6001);

        uriMatcher.addURI(CloudUris.CONTENT_URI.getAuthority(), "Cloud_shelf_menu",7000);

        uriMatcher.addURI(CloudUris.CONTENT_URI.getAuthority(), "Cloud_shelf_menu/#",7001);

        uriMatcher.addURI(CloudUris.CONTENT_URI.getAuthority(), "Cloud_shelfdata",8000);

        uriMatcher.addURI(CloudUris.CONTENT_URI.getAuthority(), "Cloud_shelfdata/#",8001);

        uriMatcher.addURI(CloudUris.CONTENT_URI.getAuthority(), "Cloud_version",9000);

        // Nine tables give eighteen patterns; the switches below act only on the nine codes ending
        // in 000.
        uriMatcher.addURI(CloudUris.CONTENT_URI.getAuthority(), "Cloud_version/#",9001);
    }

    @Override
    public boolean onCreate() {
        super.onCreate();

        boolean isSuccess = true;
        try {

            // The name "Cloud.db" must match the one passed to getDatabase in yieldIfContended.
            registerDatabase(getOpenHelper(), "Cloud.db");
        } catch (Exception e) {
            Log.e(CloudProvider.class.getSimpleName(), "Cannot start provider", e);
            // The failure is logged instead of thrown; returning false reports that the provider
            // did not start.
            isSuccess = false;
            return isSuccess;
        }
        return isSuccess;
    }

    @Override
    protected boolean yieldIfContended(DatabaseSource delegate) {

        SQLiteDatabase db = delegate.getDatabase("Cloud.db");

        // Gives false without yielding when no database is registered under that name. Otherwise
        // yieldIfContendedSafely may end and restart the current transaction, sleeping 4000 ms
        // before restarting if it did yield.
        return (db != null) && db.yieldIfContendedSafely(4000L);
    }

    @Override
    protected SQLiteOpenHelper createOpenHelper(Context context) {

        // The provider obtains its open helper from CloudDatabaseHelper.getInstance with the given
        // context.
        return CloudDatabaseHelper.getInstance(context);
    }

    @Override
    public String getType(Uri uri) {

        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    protected ThreadLocal getTransactionHolder() {

        return transactionLocal;
    }

    private void ensureWritableDatabase() {

        // Only a thread's first call reaches getWritableDatabase; later calls find the stored
        // object.
        if (writableDbLocal.get() == null)
            writableDbLocal.set(getOpenHelper().getWritableDatabase());
    }

    @Override
    protected void notifyChange() {

        // Every table shares this root URI for notifications, so observers cannot tell which table
        // changed from the URI alone.
        getContext().getContentResolver().notifyChange(CloudUris.CONTENT_URI, null);
    }

    @Override
    public void onBegin() { }

    @Override
    public void onCommit() { }

    @Override
    public void onRollback() { }

    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        // Must run before the casts in the switch, which would otherwise read null on a thread's
        // first call.
        ensureWritableDatabase();

        int effectedRows = 0;

        // The code alone selects the table. Adding a table means adding its patterns to the static
        // block and a case to each of the four switches.
        int match = uriMatcher.match(uri);
        switch (match) {
            // Cloud_auto_bookmark; each case below repeats this call with the table named by its
            // code.
            case 1000:

                effectedRows = ((SQLiteDatabase) writableDbLocal.get()).update("Cloud_auto_bookmark",values, selection, selectionArgs);
                break;
            case 2000:

                effectedRows = ((SQLiteDatabase) writableDbLocal.get()).update("Cloud_book_cover",values, selection, selectionArgs);
                break;
            case 3000:

                effectedRows = ((SQLiteDatabase) writableDbLocal.get()).update("Cloud_knowledge_favorite",values, selection, selectionArgs);
                break;
            case 4000:

                effectedRows = ((SQLiteDatabase) writableDbLocal.get()).update("Cloud_manual_bookmark",values, selection, selectionArgs);
                break;
            case 5000:

                effectedRows = ((SQLiteDatabase) writableDbLocal.get()).update("Cloud_notes",values, selection, selectionArgs);
                break;
            case 6000:

                effectedRows = ((SQLiteDatabase) writableDbLocal.get()).update("Cloud_setting",values, selection, selectionArgs);
                break;
            case 7000:

                effectedRows = ((SQLiteDatabase) writableDbLocal.get()).update("Cloud_shelf_menu",values, selection, selectionArgs);
                break;
            case 8000:

                effectedRows = ((SQLiteDatabase) writableDbLocal.get()).update("Cloud_shelfdata",values, selection, selectionArgs);
                break;
            case 9000:

                effectedRows = ((SQLiteDatabase) writableDbLocal.get()).update("Cloud_version",values, selection, selectionArgs);
                break;
        }

        // 0 when the URI is a row URI, matches nothing, or the selection hits no rows.
        return effectedRows;
    }

    @Override
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {

        // Deletes also use the thread's cached writable handle.
        ensureWritableDatabase();

        int effectedRows = 0;

        // As in updateInTransaction, only codes ending in 000 reach the database.
        int match = uriMatcher.match(uri);
        switch (match) {
            case 1000:

                effectedRows = ((SQLiteDatabase) writableDbLocal.get()).delete("Cloud_auto_bookmark", selection, selectionArgs);
               break;
            case 2000:

                effectedRows = ((SQLiteDatabase) writableDbLocal.get()).delete("Cloud_book_cover", selection, selectionArgs);
               break;
            case 3000:

                effectedRows = ((SQLiteDatabase) writableDbLocal.get()).delete("Cloud_knowledge_favorite", selection, selectionArgs);
               break;
            case 4000:

                effectedRows = ((SQLiteDatabase) writableDbLocal.get()).delete("Cloud_manual_bookmark", selection, selectionArgs);
               break;
            case 5000:

                effectedRows = ((SQLiteDatabase) writableDbLocal.get()).delete("Cloud_notes", selection, selectionArgs);
               break;
            case 6000:

                effectedRows = ((SQLiteDatabase) writableDbLocal.get()).delete("Cloud_setting", selection, selectionArgs);
               break;
            case 7000:

                effectedRows = ((SQLiteDatabase) writableDbLocal.get()).delete("Cloud_shelf_menu", selection, selectionArgs);
               break;
            case 8000:

                effectedRows = ((SQLiteDatabase) writableDbLocal.get()).delete("Cloud_shelfdata", selection, selectionArgs);
               break;
            case 9000:

                effectedRows = ((SQLiteDatabase) writableDbLocal.get()).delete("Cloud_version", selection, selectionArgs);
               break;
        }

        // 0 for row URIs, unmatched URIs, or a selection that removes nothing.
        return effectedRows;
    }

    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {

        ensureWritableDatabase();

        // Stays -1 when no case runs, which turns into a null result below.
        long id = -1L;

        int match = uriMatcher.match(uri);
        // Same code-to-table mapping as update and delete, with no column named for empty-row
        // inserts.
        switch (match) {
            case 1000:

                id = ((SQLiteDatabase) writableDbLocal.get()).insert("Cloud_auto_bookmark", null, values);
                break;
            case 2000:

                id = ((SQLiteDatabase) writableDbLocal.get()).insert("Cloud_book_cover", null, values);
                break;
            case 3000:

                id = ((SQLiteDatabase) writableDbLocal.get()).insert("Cloud_knowledge_favorite", null, values);
                break;
            case 4000:

                id = ((SQLiteDatabase) writableDbLocal.get()).insert("Cloud_manual_bookmark", null, values);
                break;
            case 5000:

                id = ((SQLiteDatabase) writableDbLocal.get()).insert("Cloud_notes", null, values);
                break;
            case 6000:

                id = ((SQLiteDatabase) writableDbLocal.get()).insert("Cloud_setting", null, values);
                break;
            case 7000:

                id = ((SQLiteDatabase) writableDbLocal.get()).insert("Cloud_shelf_menu", null, values);
                break;
            case 8000:

                id = ((SQLiteDatabase) writableDbLocal.get()).insert("Cloud_shelfdata", null, values);
                break;
            case 9000:

                id = ((SQLiteDatabase) writableDbLocal.get()).insert("Cloud_version", null, values);
                break;
        }

        // -1 (SQLiteDatabase.insert's failure, or a URI that names no table) becomes null;
        // otherwise the row id is appended, e.g. .../Cloud_notes with id 3 gives .../Cloud_notes/3.
        return id < 0L ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Reads go through the same writable handle as writes, so each thread shares one object
        // for all operations.
        ensureWritableDatabase();

        Cursor cursor = null;

        // A row URI such as Cloud_notes/3 matches 5001, which has no case here.
        int match = uriMatcher.match(uri);
        switch (match) {
            case 1000:

                cursor = ((SQLiteDatabase) writableDbLocal.get()).query("Cloud_auto_bookmark", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 2000:

                cursor = ((SQLiteDatabase) writableDbLocal.get()).query("Cloud_book_cover", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 3000:

                cursor = ((SQLiteDatabase) writableDbLocal.get()).query("Cloud_knowledge_favorite", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 4000:

                cursor = ((SQLiteDatabase) writableDbLocal.get()).query("Cloud_manual_bookmark", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 5000:

                cursor = ((SQLiteDatabase) writableDbLocal.get()).query("Cloud_notes", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 6000:

                cursor = ((SQLiteDatabase) writableDbLocal.get()).query("Cloud_setting", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 7000:

                cursor = ((SQLiteDatabase) writableDbLocal.get()).query("Cloud_shelf_menu", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 8000:

                cursor = ((SQLiteDatabase) writableDbLocal.get()).query("Cloud_shelfdata", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 9000:

                cursor = ((SQLiteDatabase) writableDbLocal.get()).query("Cloud_version", projection, selection, selectionArgs, null, null, sortOrder);
                break;
        }

        // Null when the URI matched no table code.
        return cursor;
    }

}
