/*
 * Serves the bookNoteEdit and bookNoteEditAction tables through a provider built on
 * IydAbstractProvider, with the helper from EditDatabaseHelpers. Each entry point first calls
 * prepareDatabase, which caches the helper and its writable database for the calling thread.
 * uriMatcher then picks the table by code: 1000 for bookNoteEdit and 2000 for the Action table.
 * Row URIs and unmatched URIs reach no table and give 0 or null. onCreate and prepareDatabase
 * build the same user-prefixed name, so yieldIfContended looks up that form of name either way.
 */
package cn.velvinor.provider.webreader;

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

public class WebReaderEditProvider extends IydAbstractProvider{
    /**
     * Passed to the base class by getTransactionHolder; nothing else here uses it.
     */
    private final ThreadLocal transactionHolder = new ThreadLocal();

    /**
     * Writable database that prepareDatabase opened for the current thread; every table operation
     * reads it after prepareDatabase returns true.
     */
    private final ThreadLocal databaseHolder = new ThreadLocal();

    /**
     * The helper this thread last opened; if createOpenHelper returns an unequal helper,
     * prepareDatabase reopens and re-registers.
     */
    private final ThreadLocal helperHolder = new ThreadLocal();

    /**
     * This is the key yieldIfContended passes to getDatabase. Each thread gets its own value, and
     * it is set by onCreate or by prepareDatabase.
     */
    private final ThreadLocal dbNameHolder = new ThreadLocal();

    /**
     * The Action paths reuse the bookNoteEdit name with an "Action" suffix, so
     * bookNoteEditAction/4 matches 2001. No switch below handles 1001 or 2001.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(WebReaderEditContract.AUTHORITY, WebReaderEditContract.bookNoteEdit.TABLE_NAME, 1000);
        uriMatcher.addURI(WebReaderEditContract.AUTHORITY, WebReaderEditContract.bookNoteEdit.TABLE_NAME + "/#", 1001);
        uriMatcher.addURI(WebReaderEditContract.AUTHORITY, WebReaderEditContract.bookNoteEdit.TABLE_NAME + "Action", 2000);
        uriMatcher.addURI(WebReaderEditContract.AUTHORITY, WebReaderEditContract.bookNoteEdit.TABLE_NAME + "Action" + "/#", 2001);
    }

    /**
     * Returns the number of rows changed in the table the URI selects, or 0 when there is no
     * helper or the URI is not 1000 or 2000.
     */
    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String where, String[] params) {
        int result = 0;
        if(prepareDatabase()) {
            switch(uriMatcher.match(uri)) {
            case 1000:
                result = ((SQLiteDatabase)databaseHolder.get()).update(WebReaderEditContract.bookNoteEdit.TABLE_NAME, values, where, params);
                break;
            case 2000:
                result = ((SQLiteDatabase)databaseHolder.get()).update(WebReaderEditContract.bookNoteEdit.TABLE_NAME + "Action", values, where, params);
            	break;
            }
        }
        return result;
    }

    @Override
    protected int deleteInTransaction(Uri uri, String where, String[] params) {
        int result = 0;
        if(prepareDatabase()) {
            switch(uriMatcher.match(uri)) {
            case 1000:
                result = ((SQLiteDatabase)databaseHolder.get()).delete(WebReaderEditContract.bookNoteEdit.TABLE_NAME, where, params);
                break;
                case 2000:
                    result = ((SQLiteDatabase)databaseHolder.get()).delete(WebReaderEditContract.bookNoteEdit.TABLE_NAME + "Action", where, params);
                    break;
            }
        }
        return result;
    }

    // Opens the writable database and registers it whenever the helper for this thread changes.
    private boolean prepareDatabase() {
        boolean result;
        SQLiteOpenHelper helper = getOpenHelper();
        if(helper == null) {
            result = false;
        } else {
            // The database is reopened only when this thread has no helper yet or createOpenHelper
            // returns an unequal one; otherwise the cached database is reused.
            if(!helper.equals(helperHolder.get())) {
                helperHolder.set(helper);
                databaseHolder.set(helper.getWritableDatabase());
                // Builds the same form of name as onCreate, with the user read from UserSession
                // again at reopen time.
                dbNameHolder.set(UserSession.getUSER() + "webreaderedit.db");
                registerDatabase(helper, (String)dbNameHolder.get());
            }
            result = true;
        }
        return result;
    }

    @Override
    protected boolean yieldIfContended(DatabaseSource source) {
        // A thread that ran neither onCreate nor prepareDatabase has no name here and passes null.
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
                ret = ((SQLiteDatabase)databaseHolder.get()).insert(WebReaderEditContract.bookNoteEdit.TABLE_NAME, null, values);
                break;                
                case 2000:
                    ret = ((SQLiteDatabase)databaseHolder.get()).insert(WebReaderEditContract.bookNoteEdit.TABLE_NAME + "Action", null, values);
                    break;
            }
            // -1 (insert's failure, or a URI that names no table) becomes null. Otherwise the new
            // id is appended to the caller's URI, e.g. .../bookNoteEditAction/12.
            if(ret < 0)
                result = null;
            else
                result = ContentUris.withAppendedId(uri, ret);
        }
        return result;
    }

    @Override
    protected SQLiteOpenHelper createOpenHelper(Context context){
        return EditDatabaseHelpers.getInstance(context);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    protected ThreadLocal getTransactionHolder() {
        return transactionHolder;
    }

    /**
     * Observers are notified on the base URI, whichever of the two tables changed.
     */
    @Override
    protected void notifyChange() {
        getContext().getContentResolver().notifyChange(WebReaderEditContract.CONTENT_URI, null);
    }

    /**
     * Calls createOpenHelper anew each time; onCreate and every prepareDatabase call go through
     * here.
     */
    @Override
    public SQLiteOpenHelper getOpenHelper() {
        return createOpenHelper(getContext());
    }

    /**
     * The transaction callbacks are empty: nothing is done on begin, commit or rollback.
     */
    @Override
    public void onBegin() {
    }

    @Override
    public void onCommit() {
    }

    /**
     * Registers the helper under a per-user name, so user u1 gives u1webreaderedit.db. The name is
     * kept only for the thread running onCreate. Any exception is logged and makes the result
     * false.
     */
    @Override
    public boolean onCreate() {
        super.onCreate();
        boolean result;
        try {
            String dbName = UserSession.getUSER() + "webreaderedit.db";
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
     * Returns a cursor over the table the URI selects, with no grouping, or null when there is no
     * helper or the URI is not 1000 or 2000.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        if(prepareDatabase()){
            switch (uriMatcher.match(uri)) {
            case 1000:
                cursor = ((SQLiteDatabase)databaseHolder.get()).query(WebReaderEditContract.bookNoteEdit.TABLE_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case 2000:
                cursor = ((SQLiteDatabase)databaseHolder.get()).query(WebReaderEditContract.bookNoteEdit.TABLE_NAME + "Action", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            }
        }
        return cursor;
    }
}
