/*
 * Exposes a single SQLite table, mybooks, through a content provider built on IydAbstractProvider.
 * onCreate registers the open helper's database under the name bookupdate, and yieldIfContended
 * looks it up again by that name. Every insert, update, delete and query first makes sure the
 * calling thread has a cached writable database. It then resolves the URI through the shared
 * static UriMatcher and touches mybooks only for the table URI. Change notifications always go to
 * the provider's root URI.
 */
package cn.velvinor.provider.bookupdate;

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

public class BookUpdateProvider extends IydAbstractProvider {
    
    /**
     * Per-thread slot handed to the base class through getTransactionHolder; each thread sees only
     * its own value.
     */
    private final ThreadLocal transactionLocal = new ThreadLocal();
    /**
     * Per-thread cache of the writable SQLiteDatabase, filled lazily by ensureWritableDatabase so
     * a thread asks the open helper only on its first operation.
     */
    private final ThreadLocal writableDbLocal = new ThreadLocal();
    
    /**
     * Shared by all instances: 1000 is the table URI, 1001 the table URI followed by a numeric id,
     * and anything else yields NO_MATCH (-1).
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    static {
        uriMatcher.addURI(BookUpdateUris.CONTENT_URI.getAuthority(), "mybooks", 1000);
        
        uriMatcher.addURI(BookUpdateUris.CONTENT_URI.getAuthority(), "mybooks/#", 1001);
    }
    
    @Override
    public boolean onCreate() {
        super.onCreate();
        boolean isSuccess = true;
        try {
            // The name "bookupdate" must match the one passed to getDatabase in yieldIfContended.
            registerDatabase(getOpenHelper(), "bookupdate");
        } catch (Exception e) {
            Log.e(BookUpdateProvider.class.getSimpleName(), "Cannot start provider", e);
            // A registration failure is logged rather than thrown, and the false return reports
            // that the provider did not start.
            isSuccess = false;
        }
        return isSuccess;
    }
    
    @Override
    protected boolean yieldIfContended(DatabaseSource delegate) {
        SQLiteDatabase db = delegate.getDatabase("bookupdate");
        // Gives false without yielding when no database is registered under that name. Otherwise
        // yieldIfContendedSafely may end and restart the current transaction, sleeping 4000 ms
        // before restarting if it yielded.
        return (db != null) && db.yieldIfContendedSafely(4000L);
    }
    
    @Override
    protected SQLiteOpenHelper createOpenHelper(Context context) {
        return BookUpdateDatabaseHelper.getInstance(context);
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
        if (writableDbLocal.get() == null)
            writableDbLocal.set(getOpenHelper().getWritableDatabase());
    }
    
    @Override
    protected void notifyChange() {
        // Observers are told about the root URI, not the specific URI that changed.
        getContext().getContentResolver().notifyChange(BookUpdateUris.CONTENT_URI, null);
    }
    
    /**
     * No extra work is done at transaction begin, commit or rollback.
     */
    @Override
    public void onBegin() {
    }
    
    @Override
    public void onCommit() {
    }
    
    @Override
    public void onRollback() {
    }
    
    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Must run before the cast below, which would otherwise read null on a thread's first
        // call.
        ensureWritableDatabase();
        
        int effectedRows = 0;
        
        int match = uriMatcher.match(uri);
        // Only code 1000 is acted on; a row URI (1001) or an unmatched URI leaves effectedRows at
        // 0 and the database untouched.
        switch (match) {
            case 1000:
                effectedRows = ((SQLiteDatabase) writableDbLocal.get()).update("mybooks",
                        values, selection, selectionArgs);
                break;
        }
        
        return effectedRows;
    }
    
    @Override
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        ensureWritableDatabase();

        int effectedRows = 0;

        int match = uriMatcher.match(uri);
        switch (match) {
            case 1000:
                effectedRows = ((SQLiteDatabase) writableDbLocal.get()).delete("mybooks", selection, selectionArgs);
                break;
        }
        return effectedRows;
    }
    
    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        ensureWritableDatabase();

        long id = -1L;

        int match = uriMatcher.match(uri);
        switch (match) {
            case 1000:
                id = ((SQLiteDatabase) writableDbLocal.get()).insert("mybooks", null, values);
                break;
        }
        // -1 (SQLiteDatabase.insert's failure, or a URI that names no table) becomes null;
        // otherwise the row id is appended, e.g. .../mybooks with id 7 gives .../mybooks/7.
        return id < 0L ? null : ContentUris.withAppendedId(uri, id);
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Reads use the same cached writable handle as writes.
        ensureWritableDatabase();

        Cursor cursor = null;

        int match = uriMatcher.match(uri);
        switch (match) {
            case 1000:
                cursor = ((SQLiteDatabase) writableDbLocal.get()).query("mybooks", projection, selection, selectionArgs, null, null, sortOrder);
                break;
        }
        
        // Null unless the URI matched 1000.
        return cursor;
    }
    
}
