/*
 * Serves the web_bookmark table through a provider built on IydAbstractProvider. Each entry point
 * first calls prepareDatabase, which gets the helper from createOpenHelper and caches that helper
 * and its writable database for the calling thread. uriMatcher then routes the call. Only the
 * table URI (code 1000) reaches the database; row URIs and unmatched URIs give 0 or null. Once
 * prepareDatabase reopens on a thread, that thread's database name becomes
 * DatabaseHelpers.databaseName instead of the user-prefixed name set by onCreate.
 */
package cn.velvinor.provider.subscriptionwebreader;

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
import cn.velvinor.user.UserSession;

public class SubscriptionWebReaderProvider extends IydAbstractProvider {

    /**
     * Passed to the base class through getTransactionHolder; no method in this class reads or
     * writes it.
     */
    private final ThreadLocal transactionHolder = new ThreadLocal();

    /**
     * Writable database for the current thread, set by prepareDatabase; table operations read it
     * only after prepareDatabase has returned true.
     */
    private final ThreadLocal databaseHolder = new ThreadLocal();

    /**
     * The helper this thread last opened; prepareDatabase compares the current helper with it to
     * decide whether to reopen.
     */
    private final ThreadLocal helperHolder = new ThreadLocal();

    /**
     * Holds the name used to register this thread's database. yieldIfContended looks the database
     * up by it, so it must be set on a thread before that thread can yield.
     */
    private final ThreadLocal dbNameHolder = new ThreadLocal();

    /**
     * Code 1000 is the whole table and 1001 a numeric row such as web_bookmark/5. The switches
     * below act only on 1000, so a row URI is treated like an unmatched one.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(SubscriptionWebReaderContract.AUTHORITY, "web_bookmark", 1000);
        uriMatcher.addURI(SubscriptionWebReaderContract.AUTHORITY, "web_bookmark/#", 1001);
    }

    /**
     * Returns the number of rows changed, or 0 when there is no helper or the URI is not the table
     * URI.
     */
    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String where, String[] params) {
        int result = 0;
        if(prepareDatabase()) {
            switch(uriMatcher.match(uri)) {
                case 1000:
                    result = ((SQLiteDatabase)databaseHolder.get()).update(SubscriptionWebReaderContract.web_bookmark.TABLE_NAME, values, where, params);
                    break;
            }
        }
        return result;
    }

    /**
     * Returns the number of rows deleted, or 0 as in update; as with SQLiteDatabase.delete, a null
     * where removes every row of the table.
     */
    @Override
    protected int deleteInTransaction(Uri uri, String where, String[] params) {
        int result = 0;
        if(prepareDatabase()) {
            switch(uriMatcher.match(uri)) {
                case 1000:
                    result = ((SQLiteDatabase)databaseHolder.get()).delete(SubscriptionWebReaderContract.web_bookmark.TABLE_NAME, where, params);
                    break;
            }
        }
        return result;
    }

    // Opens the writable database and registers it whenever the helper for this thread changes.
    private boolean prepareDatabase() {
        boolean result;
        // getOpenHelper calls createOpenHelper every time, so a helper is fetched on each call
        // even when the cached database is reused.
        SQLiteOpenHelper helper = getOpenHelper();
        if(helper == null) {
            result = false;
        } else {
            // The database is reopened and re-registered only when this thread has no helper yet
            // or createOpenHelper returns a different instance. Otherwise the cached writable
            // database is reused.
            if(!helper.equals(helperHolder.get())) {
                helperHolder.set(helper);
                databaseHolder.set(helper.getWritableDatabase());
                // For this thread, this name replaces the user-prefixed one set in onCreate, and
                // it is the key yieldIfContended uses.
                dbNameHolder.set(DatabaseHelpers.databaseName);
                registerDatabase(helper, (String)dbNameHolder.get());
            }
            result = true;
        }
        return result;
    }

    @Override
    protected boolean yieldIfContended(DatabaseSource source) {
        // dbNameHolder is per thread, so a thread that ran neither onCreate nor prepareDatabase
        // passes null here.
        SQLiteDatabase database = source.getDatabase((String)dbNameHolder.get());
        // Returns false when nothing is registered under the name. Otherwise it returns true only
        // if the thread yielded to a contending one, sleeping 4000 ms after yielding.
        return database != null && database.yieldIfContendedSafely(4000L);
    }

    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        Uri result;
        if (!prepareDatabase()) {
            result = null;
        } else {
            long ret = -1;
            switch(uriMatcher.match(uri)) {
                case 1000:
                    ret = ((SQLiteDatabase)databaseHolder.get()).insert(SubscriptionWebReaderContract.web_bookmark.TABLE_NAME, null, values);
                    break;
            }
            // -1 (SQLiteDatabase.insert's failure, or a URI that names no table) becomes a null
            // result. Otherwise the row id is appended, e.g. id 7 gives .../web_bookmark/7.
            if(ret < 0)
                result = null;
            else
                result = ContentUris.withAppendedId(uri, ret);
        }
        return result;
    }

    @Override
    protected SQLiteOpenHelper createOpenHelper(Context context){
        return DatabaseHelpers.getInstance(context);
    }

    /**
     * Reports no MIME type for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    protected ThreadLocal getTransactionHolder() {
        return transactionHolder;
    }

    /**
     * Always notifies the base content URI, not the URI of the changed table or row.
     */
    @Override
    protected void notifyChange() {
        getContext().getContentResolver().notifyChange(SubscriptionWebReaderContract.CONTENT_URI, null);
    }

    @Override
    public SQLiteOpenHelper getOpenHelper() {
        return createOpenHelper(getContext());
    }

    /**
     * The begin, commit and rollback callbacks are empty; the provider does no work of its own
     * around transactions.
     */
    @Override
    public void onBegin() {
    }

    @Override
    public void onCommit() {
    }

    /**
     * Registers the helper under a per-user name; for example, user u1 gives
     * u1subscriptionWebreader.db. The name is stored only for the thread running onCreate. Any
     * exception is logged and makes the result false.
     */
    @Override
    public boolean onCreate() {
        super.onCreate();
        boolean result;
        try {
            String dbName = UserSession.getUSER() + "subscriptionWebreader.db";
            dbNameHolder.set(dbName);
            registerDatabase(getOpenHelper(), (String)dbNameHolder.get());
            result = true;
        } catch (Exception ex) {
            Log.e("DbTestProvider", "Cannot start provider", ex);
            result = false;
        }
        return result;
    }

    @Override
    public void onRollback() {
    }

    /**
     * Returns a cursor over web_bookmark with no grouping, or null when there is no helper or the
     * URI is not the table URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        if (prepareDatabase()) {
            switch (uriMatcher.match(uri)) {
                case 1000:
                    cursor = ((SQLiteDatabase) databaseHolder.get()).query(
                            SubscriptionWebReaderContract.web_bookmark.TABLE_NAME, projection, selection,
                            selectionArgs, null, null, sortOrder);
                    break;
            }
        }
        return cursor;
    }
}
