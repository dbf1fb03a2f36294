/*
 * Routes content-URI requests to five SQLite tables in one database. A static UriMatcher turns
 * each URI into an integer code, and each operation's switch picks the table from that code.
 * onCreate builds one shared SubscriptionDatabaseHelper and registers it under dbName. Insert,
 * update, delete and query then fetch a writable handle into a per-thread slot before touching a
 * table. Each successful insert, and each update or delete whatever its count, notifies observers
 * of the root URI in SubscriptionBookCityUris. The *InTransaction methods override
 * IydAbstractProvider, which also gets the helper through createOpenHelper and a per-thread slot
 * through getTransactionHolder.
 */
package cn.velvinor.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

/**
 * Content provider for the subscriptionBookcity database, which has five tables. Each table's
 * matcher codes share a thousands digit. Insert, update, delete and query act only on the bare
 * table codes (1000 to 5000); any other URI changes nothing and yields 0, a null cursor, or for
 * insert null.
 */
public class SubscriptionBookCityProvider extends IydAbstractProvider {

	//数据库名称
	private static String dbName = "subscriptionBookcity";
	/**
	 * Table names double as the first path segment of the matching URIs, so renaming one here also
	 * requires changing the matcher entries and the Uris classes.
	 */
	private static String tableMyBooks = "mybooks";
	private static String tableChapterList = "chapterlist";
	private static String tableMyList = "mylist";
	private static String tableRecommendList = "recommendList";
	private static String tableTagList = "tagList";

	/**
	 * Static and built once per class load, so every provider instance shares the same URI-to-code
	 * table.
	 */
	private static final UriMatcher uriMatcher;
	
	/**
	 * Created lazily by createDbHelper and then reused, so openDatabase and createOpenHelper both
	 * end up with this one instance.
	 */
	private SubscriptionDatabaseHelper dbHelper;

	/**
	 * Per-thread slots. writableDbHolder holds the writable handle once a thread first touches the
	 * provider. connectionHolder is handed to the base class through getTransactionHolder.
	 */
	private final ThreadLocal connectionHolder = new ThreadLocal();
	private final ThreadLocal writableDbHolder = new ThreadLocal();
	private final ThreadLocal helperHolder = new ThreadLocal();

	static {
		// With NO_MATCH, an unregistered URI makes match return -1, which falls through every
		// switch below.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mybooks", 1000);
		// "#" accepts only a numeric segment and "*" accepts any text. For example, mybooks/5
		// gives code 1001, but no operation has a case for 1001, so update and delete return 0 and
		// query returns null.
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mybooks/#", 1001);

		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mybooks/bookid/#", 1002);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mybooks/bookname/*", 1003);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mybooks/bookauthor/*", 1004);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mybooks/bookstatus/*", 1005);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mybooks/bookcategory/*", 1006);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mybooks/bookcategoryid/#", 1007);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mybooks/starlevel/#", 1008);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mybooks/url/*", 1009);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mybooks/date/*", 1010);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mybooks/userid/*", 1011);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mybooks/pyname/*", 1012);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mybooks/isread/#", 1013);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mybooks/icon/*", 1014);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mybooks/sortid/#", 1015);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mybooks/size/*", 1016);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mybooks/tag/*", 1017);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mybooks/comment/*", 1018);

		// Each table's sub-path codes run upward from its bare code (2000, 2001, ...), keeping the
		// thousands digit as the table key.
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "chapterlist", 2000);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "chapterlist/#", 2001);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "chapterlist/bookid/*", 2002);

		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "chapterlist/orderid/*", 2003);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "chapterlist/name/*", 2004);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "chapterlist/isdown/*", 2005);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "chapterlist/isfree/*", 2006);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "chapterlist/packorder/*", 2007);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "chapterlist/fee/*", 2008);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "chapterlist/userid/*", 2008);

		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mylist", 3000);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mylist/#", 3001);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mylist/listtype/*", 3002);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mylist/page/*", 3003);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mylist/data/*", 3004);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "mylist/date/*", 3005);

		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "recommendList", 4000);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "recommendList/#", 4001);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "recommendList/bookid/*", 4002);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "recommendList/bookName/*", 4003);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "recommendList/reason/*", 4004);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "recommendList/date/*", 4005);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "recommendList/userid/*", 4006);

		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "tagList", 5000);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "tagList/#", 5001);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "tagList/name/*", 5002);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "tagList/cDate/*", 5003);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "tagList/userid/*", 5004);
		uriMatcher.addURI("com.iyd.reader.book112043.subscriptionbookcity", "tagList/serverId/*", 5005);

	}

	/**
	 * Reuses the single helper from createDbHelper and registers it under dbName, the same name
	 * yieldIfContended looks up. Always returns true; failures surface as exceptions that onCreate
	 * catches. helperHolder is set only for the calling thread.
	 */
	private boolean openDatabase() {
        // A second call returns the helper already stored in dbHelper rather than constructing a
        // new one.
        dbHelper = createDbHelper(getContext());
		helperHolder.set(dbHelper);
        // The name must stay dbName, because yieldIfContended looks the database up by that same
        // string.
        registerDatabase(dbHelper, dbName);
		return true;
	}

	@Override
	protected int updateInTransaction(Uri uri, ContentValues values, String where, String[] selectionArgs) {
		int count = 0;
		// Lazily caches the writable handle per thread, so each thread calls getWritableDatabase
		// once and later calls reuse its slot; insert, delete and query repeat this check.
		if(writableDbHolder.get() == null) {
			writableDbHolder.set( dbHelper.getWritableDatabase());
		}
		// Only the five bare table codes act; values and where go straight to
		// SQLiteDatabase.update, so a null where updates every row of that table.
		switch(uriMatcher.match(uri)) {
			case 1000://mybooks
				count = ((SQLiteDatabase)writableDbHolder.get()).update(tableMyBooks, values, where, selectionArgs);
			break;
			case 2000://chapterlist
				count = ((SQLiteDatabase)writableDbHolder.get()).update(tableChapterList, values, where, selectionArgs);
			break;
			case 3000://mylist
				count = ((SQLiteDatabase)writableDbHolder.get()).update(tableMyList, values, where, selectionArgs);
			break;
			case 4000:
				count = ((SQLiteDatabase)writableDbHolder.get()).update(tableRecommendList, values, where, selectionArgs);
				break;
			case 5000:
				count = ((SQLiteDatabase)writableDbHolder.get()).update(tableTagList, values, where, selectionArgs);
				break;
		}
		// Runs even when count is 0 or the URI matched nothing, so observers are notified after a
		// write that changed no rows.
		notifyChange();
		return count;
	}


	@Override
	protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		if(writableDbHolder.get() == null) {
			writableDbHolder.set( dbHelper.getWritableDatabase());
		}

		// A null selection makes SQLiteDatabase.delete remove every row of the chosen table and
		// return the number deleted.
		switch (uriMatcher.match(uri))
		{
            case 1000:
				count = ((SQLiteDatabase)writableDbHolder.get()).delete(tableMyBooks, selection, selectionArgs);
                break;
            case 3000:
				count = ((SQLiteDatabase)writableDbHolder.get()).delete(tableMyList, selection, selectionArgs);
                break;
            case 2000:
				count = ((SQLiteDatabase)writableDbHolder.get()).delete(tableChapterList, selection, selectionArgs);
                break;
			case 4000:
				count = ((SQLiteDatabase)writableDbHolder.get()).delete(tableRecommendList, selection, selectionArgs);
				break;
			case 5000:
				count = ((SQLiteDatabase)writableDbHolder.get()).delete(tableTagList, selection, selectionArgs);
				break;
	    }
		// As in update, observers are notified regardless of how many rows were deleted.
		notifyChange();
        return count;
	}

	@Override
	protected Uri insertInTransaction(Uri uri, ContentValues values) {
		// rowID stays -1 for an unmatched URI, so that case is treated as a failure, as when
		// SQLiteDatabase.insert signals an error with -1.
		long rowID = -1;

		if(writableDbHolder.get() == null) {
			writableDbHolder.set( dbHelper.getWritableDatabase());
		}
		switch (uriMatcher.match(uri)) {
			case 1000:
				// Passing null as nullColumnHack means empty ContentValues leave nothing to
				// insert, and SQLite reports that as -1.
				rowID = ((SQLiteDatabase)writableDbHolder.get()).insert(tableMyBooks, null, values);
				break;
			case 2000:
				rowID = ((SQLiteDatabase)writableDbHolder.get()).insert(tableChapterList, null, values);
				break;
			case 3000:
				rowID = ((SQLiteDatabase)writableDbHolder.get()).insert(tableMyList, null, values);
				break;
			case 4000:
				rowID = ((SQLiteDatabase)writableDbHolder.get()).insert(tableRecommendList, null, values);
				break;
			case 5000:
				rowID = ((SQLiteDatabase)writableDbHolder.get()).insert(tableTagList, null, values);
				break;
		}
		//插入失败时返回 null
		if(rowID < 0)
			return null;
		else	{
			// Notification happens only on this success path, unlike update and delete.
			notifyChange();
			// The new row id is appended to the request URI: inserting through .../mybooks with
			// row id 7 returns .../mybooks/7, which the matcher maps to 1001.
			return ContentUris.withAppendedId(uri, rowID);
		}
	}

	@Override
	public String getType(Uri uri) {
		// Returns no MIME type for any URI, including the five table URIs.
		return null;
	}

	/**
	 * onBegin, onCommit and onRollback are overridden with empty bodies, so this provider adds no
	 * work at those points.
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
	protected boolean yieldIfContended(DatabaseSource source) {
		// Looks up the database registered under dbName; if nothing is registered it returns false
		// without yielding.
		SQLiteDatabase sqLiteDatabase = source.getDatabase(dbName);
		// The 4000L is the delay in milliseconds that yieldIfContendedSafely sleeps after
		// yielding.
		return sqLiteDatabase != null && sqLiteDatabase.yieldIfContendedSafely(4000L);
	}

	@Override
	protected SQLiteOpenHelper createOpenHelper(Context context) {
		// Delegates to createDbHelper, so the base class and this provider share the same helper
		// object.
		return createDbHelper(context);
	}

	protected SubscriptionDatabaseHelper createDbHelper(Context context) {
			if (dbHelper == null)
			{
				// Version 25 and a null cursor factory (the default) are fixed here, so raising
				// the schema version means changing this argument.
				dbHelper = new SubscriptionDatabaseHelper(context, dbName, null, 25);
			}
			return dbHelper;
	}

	@Override
	public boolean onCreate() {
		boolean result;
		// The base onCreate runs first, before openDatabase creates and registers the helper.
		super.onCreate();
		try
		{
			result = openDatabase();
		}
		catch (Exception ex) {
			// Any exception from openDatabase is logged and turned into a false return instead of
			// propagating.
			Log.e("DbTestProvider", "Cannot start provider", ex);
			result = false;
		}
		return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		Cursor cursor = null;
		// Queries also use the writable handle from the per-thread slot rather than a separate
		// readable one.
		if(writableDbHolder.get() == null) {
			writableDbHolder.set( dbHelper.getWritableDatabase());
		}
		switch(uriMatcher.match(uri))
		{
	    case 1000://查询全部
		// groupBy and having are always null; projection, selection and sortOrder are passed
		// through unchanged.
		cursor = ((SQLiteDatabase)writableDbHolder.get()).query(tableMyBooks, projection, selection, selectionArgs, null, null, sortOrder);
			break;

			case 2000://chapterlist
					cursor = ((SQLiteDatabase)writableDbHolder.get()).query(tableChapterList, projection, selection, selectionArgs, null, null, sortOrder);
			break;

			case 3000://mylist
					cursor = ((SQLiteDatabase)writableDbHolder.get()).query(tableMyList, projection, selection, selectionArgs, null, null, sortOrder);
			break;
			case 4000://recommendList
				cursor = ((SQLiteDatabase)writableDbHolder.get()).query(tableRecommendList, projection, selection, selectionArgs, null, null, sortOrder);
				break;

			case 5000://tagList
				cursor = ((SQLiteDatabase)writableDbHolder.get()).query(tableTagList, projection, selection, selectionArgs, null, null, sortOrder);
				break;
    	}
		// Null for any code other than the five bare table codes, so callers must check for a null
		// cursor.
		return cursor;
	}
	
	@Override
	protected ThreadLocal getTransactionHolder() {
		// Returns the field instance itself, so the base class and this provider share the same
		// per-thread slot.
		return connectionHolder;
	}

	@Override
	protected void notifyChange() {
		// Notifies only the root URI, and the null observer argument excludes no registered
		// observer from the notification.
		getContext().getContentResolver().notifyChange(SubscriptionBookCityUris.CONTENT_URI, null);
	}

}
