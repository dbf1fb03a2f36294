/*
 * Serves two SQLite tables, bookcitybook and importbook, from the database named
 * LastReadBookDbHelper.DATABASE_NAME through one content authority. Every query and write first
 * calls ensureDatabase. When the thread's stored open helper differs from the current one,
 * ensureDatabase opens the writable database, stores it and its name in per-thread holders and
 * registers it. The switches then route the two bare table paths to SQLite, and yieldIfContended
 * finds the database by the name held for the calling thread.
 */
package cn.velvinor.provider.lastreadbook;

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

public class LastReadBookProvider extends IydAbstractProvider
{
	/**
	 * Per-thread record of the open helper last seen by ensureDatabase; a mismatch with
	 * getOpenHelper triggers reopening and re-registration.
	 */
	private final ThreadLocal helperHolder = new ThreadLocal();

	private final ThreadLocal databaseHolder = new ThreadLocal();
	/**
	 * Per-thread transaction slot returned to the base class by getTransactionHolder and not
	 * otherwise used here.
	 */
	private final ThreadLocal transactionHolder = new ThreadLocal();
	/**
	 * Per-thread database name, set in onCreate and ensureDatabase and read by yieldIfContended; a
	 * thread that has run neither holds null.
	 */
	private final ThreadLocal databaseNameHolder = new ThreadLocal();

	/**
	 * Besides the two bare table paths (1000, 2000) and their id paths, fixed subpaths are
	 * registered, e.g. bookcitybook/bookname as 1003; every code other than 1000 and 2000 hits no
	 * case in the switches below.
	 */
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "bookcitybook", 1000);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "bookcitybook/#", 1001);
		// The literal segment bookid is matched as text, while the # path above matches only
		// digits, so bookcitybook/bookid yields 1002, not 1001.
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "bookcitybook/bookid", 1002);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "bookcitybook/bookname", 1003);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "bookcitybook/bookauthor", 1004);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "bookcitybook/bookstatus", 1005);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "bookcitybook/bookcategory", 1006);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "bookcitybook/bookcategoryid", 1007);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "bookcitybook/starlevel", 1008);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "bookcitybook/url", 1009);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "bookcitybook/date", 1010);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "bookcitybook/userid", 1011);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "bookcitybook/pyname", 1012);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "bookcitybook/isread", 1013);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "bookcitybook/icon", 1014);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "bookcitybook/storid", 1015);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "bookcitybook/size", 1016);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "bookcitybook/tag", 1017);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "bookcitybook/comment", 1018);
		//导入书籍
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "importbook", 2000);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "importbook/#", 2001);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "importbook/bookid", 2002);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "importbook/bookname", 2003);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "importbook/bookauthor", 2004);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "importbook/bookstatus", 2005);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "importbook/bookcategory", 2006);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "importbook/bookcategoryid", 2007);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "importbook/starlevel", 2008);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "importbook/url", 2009);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "importbook/date", 2010);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "importbook/userid", 2011);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "importbook/pyname", 2012);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "importbook/isread", 2013);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "importbook/icon", 2014);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "importbook/storid", 2015);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "importbook/size", 2016);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "importbook/tag", 2017);
		uriMatcher.addURI("com.iyd.reader.book112043.lastReadBook", "importbook/comment", 2018);
	}

	// Re-opens and re-registers the database whenever the open helper changes for this thread
	private void ensureDatabase()
	{
		SQLiteOpenHelper helper = getOpenHelper();
		// getOpenHelper builds a helper on every call, so equals decides whether this thread's
		// stored database and name are still current; if so, nothing is reopened or re-registered.
		if (helper.equals(this.helperHolder.get()))
			return;
		helperHolder.set(helper);
		SQLiteDatabase database = helper.getWritableDatabase();
		databaseHolder.set(database);
		databaseNameHolder.set(LastReadBookDbHelper.DATABASE_NAME);
		// This runs on each thread's first call, even on the thread that registered in onCreate,
		// because onCreate never fills helperHolder.
		registerDatabase(helper, (String)this.databaseNameHolder.get());
	}

	@Override
	protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		ensureDatabase();
		// Unhandled codes, such as importbook/7 (2001), leave count at 0.
		int count = 0;
		int match = uriMatcher.match(uri);
		switch (match) {
			case 1000:
				count = ((SQLiteDatabase)this.databaseHolder.get()).update("bookcitybook", values, selection, selectionArgs);
				break;
			case 2000:
				count = ((SQLiteDatabase)this.databaseHolder.get()).update("importbook", values, selection, selectionArgs);
				break;
		}
		return count;
	}

	@Override
	protected Uri insertInTransaction(Uri uri, ContentValues values)
	{
		ensureDatabase();

		// -1 from insert means failure and maps to null. An unhandled URI keeps -1 and maps to
		// null too.
		long id = -1L;
		switch (uriMatcher.match(uri)) {
			case 1000:
				id = ((SQLiteDatabase)this.databaseHolder.get()).insert("bookcitybook", null, values);
				break;
			case 2000:
				id = ((SQLiteDatabase)this.databaseHolder.get()).insert("importbook", null, values);
				break;
		}
		if (id < 0L)
			return null;

		// For example, row id 12 inserted through importbook gives importbook/12.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs)
	{
		ensureDatabase();

		int count = 0;
		// Only the two bare table paths delete; any other URI deletes nothing and returns 0.
		switch (uriMatcher.match(uri)) {
			case 1000:
				count = ((SQLiteDatabase)this.databaseHolder.get()).delete("bookcitybook", selection, selectionArgs);
				break;
			case 2000:
				count = ((SQLiteDatabase)this.databaseHolder.get()).delete("importbook", selection, selectionArgs);
				break;
		}
		return count;
	}

	@Override
	protected boolean yieldIfContended(DatabaseSource databaseSource)
	{
		// If neither onCreate nor ensureDatabase ran on this thread, the holder gives null and
		// that null is passed as the name; a null database skips the yield and returns false.
		SQLiteDatabase database = databaseSource.getDatabase((String)this.databaseNameHolder.get());
		boolean yielded = false;
		if (database != null) {
			// Yields to a waiting thread and pauses up to 4000 ms before going on; true only if a
			// yield took place.
			yielded = database.yieldIfContendedSafely(4000L);
		}

		return yielded;
	}

	@Override
	protected SQLiteOpenHelper createOpenHelper(Context context)
	{
		return LastReadBookDbHelper.getInstance(context);
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	protected ThreadLocal getTransactionHolder()
	{
		return this.transactionHolder;
	}

	@Override
	protected void notifyChange()
	{
		// One notification on the root URI stands for a change to either table.
		getContext().getContentResolver().notifyChange(LastReadBookUris.CONTENT_URI, null);
	}

	@Override
	public SQLiteOpenHelper getOpenHelper()
	{
		// Calls createOpenHelper, and so LastReadBookDbHelper.getInstance, on each call instead of
		// keeping a helper; ensureDatabase compares the results with equals.
		return createOpenHelper(getContext());
	}

	@Override
	public void onBegin()
	{
	}

	@Override
	public void onCommit()
	{
	}

	@Override
	public boolean onCreate()
	{
		super.onCreate();

		boolean result = true;
		try
		{
			// Storing the name first lets yieldIfContended on this same thread find the database;
			// other threads get their own value from ensureDatabase.
			databaseNameHolder.set(LastReadBookDbHelper.DATABASE_NAME);
			registerDatabase(getOpenHelper(), (String)databaseNameHolder.get());
		}
		catch (Exception e)
		{
			// Any registration failure is logged and makes onCreate return false.
			Log.e("DbTestProvider", "Cannot start provider", e);
			result = false;
		}

		return result;
	}

	@Override
	public void onRollback()
	{
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		ensureDatabase();

		Cursor cursor = null;
		// Returns null for any URI other than the two bare table paths, e.g. bookcitybook/url
		// (1009).
		switch (uriMatcher.match(uri)) {
			case 1000:
				cursor = ((SQLiteDatabase)this.databaseHolder.get()).query("bookcitybook", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case 2000:
				cursor = ((SQLiteDatabase)this.databaseHolder.get()).query("importbook", projection, selection, selectionArgs, null, null, sortOrder);
				break;
		}
		return cursor;
	}
}
