/*
 * Routes every write through one path: insert, bulkInsert, update and delete wrap their
 * *InTransaction call in a Work, write runs that Work through inTransaction, and applyBatch runs
 * its whole loop the same way. inTransaction looks up the thread's DatabaseSource. If one exists,
 * the work joins it; otherwise begin opens every registered helper's writable database and starts
 * a transaction with this provider as listener, and end commits or rolls back all of them
 * together. Batch operations call back into insert, update or delete, so they land in the batch's
 * transaction. A database must be registered before a transaction begins to be part of it.
 */
package cn.velvinor.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the app's SQLite providers. Every write runs the provider's *InTransaction method inside
 * one transaction over all databases registered with registerDatabase; the calling thread's
 * transaction is kept in getTransactionHolder(), so writes made inside a batch join the batch.
 * When the outermost transaction commits and something changed, notifyChange() is called once.
 */
public abstract class IydAbstractProvider extends ContentProvider implements SQLiteTransactionListener {

    private SQLiteOpenHelper openHelper;
    /**
     * Kept in registration order, which is the order begin opens databases and starts transactions
     * in; registering a name again replaces its helper. It is guarded by its own lock, so
     * registerDatabase and begin can run on different threads.
     */
    private final Map<String, SQLiteOpenHelper> registered = new LinkedHashMap<String, SQLiteOpenHelper>();

    protected abstract SQLiteOpenHelper createOpenHelper(Context context);

    /**
     * Must hand back the same ThreadLocal on every call; its value is the calling thread's open
     * DatabaseSource, or null between transactions.
     */
    protected abstract ThreadLocal getTransactionHolder();

    /**
     * Called before each batch operation after the first one that allows yielding; its result is
     * ignored.
     */
    protected abstract boolean yieldIfContended(DatabaseSource source);

    protected abstract void notifyChange();

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        // This helper joins a write's transaction only if the subclass also passes it to
        // registerDatabase.
        openHelper = createOpenHelper(getContext());
        return true;
    }

    public SQLiteOpenHelper getOpenHelper() {
        return openHelper;
    }

    protected void registerDatabase(SQLiteOpenHelper helper, String name) {
        synchronized (registered) {
            registered.put(name, helper);
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return write(new Work<Uri>() {
            public Uri run(DatabaseSource source) {
                Uri result = insertInTransaction(uri, values);
                // Or-ing keeps a change recorded by earlier work in the same transaction; a null
                // Uri counts as no change.
                source.changed |= result != null;
                return result;
            }
        });
    }

    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {
        return write(new Work<Integer>() {
            public Integer run(DatabaseSource source) {
                int count = 0;
                // Inserts run one by one in the same transaction, and only non-null results are
                // counted: three values with one null result return 2, and a throw rolls back all
                // three.
                for (ContentValues value : values) {
                    if (insertInTransaction(uri, value) != null) {
                        count++;
                    }
                }
                source.changed |= count > 0;
                return count;
            }
        });
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return write(new Work<Integer>() {
            public Integer run(DatabaseSource source) {
                int count = updateInTransaction(uri, values, selection, selectionArgs);
                // Zero affected rows leaves changed as it was, so an update that matches nothing
                // causes no notification unless other work in the transaction changed something.
                source.changed |= count > 0;
                return count;
            }
        });
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return write(new Work<Integer>() {
            public Integer run(DatabaseSource source) {
                int count = deleteInTransaction(uri, selection, selectionArgs);
                source.changed |= count > 0;
                return count;
            }
        });
    }

    /**
     * Runs all operations in one transaction: when one throws, none of them is kept.
     */
    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        return inTransaction(new Work<ContentProviderResult[]>() {
            public ContentProviderResult[] run(DatabaseSource source) throws OperationApplicationException {
                ContentProviderResult[] results = new ContentProviderResult[operations.size()];
                for (int i = 0; i < operations.size(); i++) {
                    ContentProviderOperation operation = operations.get(i);
                    // Never yields before the first operation: with three yield-allowed
                    // operations, yieldIfContended runs before the second and before the third.
                    if (i > 0 && operation.isYieldAllowed()) {
                        yieldIfContended(source);
                    }
                    // apply gets the results so far and the index, and back-references to earlier
                    // results resolve against them; any insert, update or delete it makes
                    // re-enters this provider and joins the open transaction.
                    results[i] = operation.apply(IydAbstractProvider.this, results, i);
                }
                return results;
            }
        });
    }

    private interface Work<T> {
        T run(DatabaseSource source) throws OperationApplicationException;
    }

    private <T> T write(Work<T> work) {
        try {
            // Wrapping keeps insert, update and delete free of the checked exception that Work
            // declares.
            return inTransaction(work);
        } catch (OperationApplicationException e) {
            // only a batch throws it
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the work in the calling thread's transaction, starting one when there is none; the
     * one that started it commits it, or rolls it back when the work throws.
     */
    private <T> T inTransaction(Work<T> work) throws OperationApplicationException {
        DatabaseSource source = (DatabaseSource) getTransactionHolder().get();
        // A nested call runs inside the outer transaction and neither commits nor ends it; an
        // exception it throws reaches the outer call, which rolls everything back.
        if (source != null) {
            return work.run(source);
        }
        source = begin();
        boolean successful = false;
        try {
            T result = work.run(source);
            // Set only after the work returns, so any exception or error leaves it false and end
            // rolls back.
            successful = true;
            return result;
        } finally {
            end(source, successful);
        }
    }

    private DatabaseSource begin() {
        DatabaseSource source = new DatabaseSource();
        Map<String, SQLiteOpenHelper> helpers;
        synchronized (registered) {
            // Copied under the lock so the databases are opened without holding it, and a
            // concurrent registerDatabase can't disturb the loop.
            helpers = new LinkedHashMap<String, SQLiteOpenHelper>(registered);
        }
        for (Map.Entry<String, SQLiteOpenHelper> entry : helpers.entrySet()) {
            SQLiteDatabase db = entry.getValue().getWritableDatabase();
            db.beginTransactionWithListener(this);
            source.databases.put(entry.getKey(), db);
        }
        // Published only after every transaction has begun, so later calls on this thread join a
        // fully opened source.
        getTransactionHolder().set(source);
        return source;
    }

    private void end(DatabaseSource source, boolean successful) {
        // Cleared first, so the thread never keeps a finished source even if endTransaction
        // throws, and so writes made from notifyChange start their own transaction.
        getTransactionHolder().set(null);
        for (SQLiteDatabase db : source.databases.values()) {
            // One flag serves every database, so they all commit or all roll back.
            if (successful) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
        }
        // Runs once per outermost transaction: a batch of ten inserts notifies once, and a
        // rolled-back batch never does. With no registered databases, the work still runs and can
        // still notify.
        if (successful && source.changed) {
            notifyChange();
        }
    }
}
