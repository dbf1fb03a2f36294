/*
 * Content provider for the bookcity SQLite database, which has six tables. Incoming URIs are
 * matched by the static UriMatcher, but insert, update, delete and query act only on the
 * whole-table codes 1000 through 6000; the more specific patterns match yet fall through to an
 * empty result. Writes arrive through the InTransaction methods of IydAbstractProvider, which uses
 * the per-thread holders returned here. Each write that changes rows sends one change notification
 * on BookCityUris.CONTENT_URI. The helper is created once in onCreate, and the writable database
 * is opened lazily per thread.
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

public class BookCityProvider extends IydAbstractProvider
{

    /**
     * Table and database names are static and filled once in the static block below.
     */
    private static String tableMyBooks;
    private static String tableChapterList;
    private static String tableMyList;
    private static String tableRecommendList;
    private static String tableTagList;
    private static String tableCmreaderList;
    private static String dbName;
    /**
     * Built once in the static block with -1 as the root code. An unmatched URI also yields -1,
     * which hits no case in any switch.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Created lazily by getDbHelper and reused for the provider's lifetime.
     */
    private BookCityDbHelper dbHelper;
    /**
     * Handed to the base class through getTransactionHolder; this class never reads it.
     */
    private final ThreadLocal transactionHolder = new ThreadLocal();
    /**
     * Caches the writable database per thread; each method that touches the database fills it on
     * first use in that thread.
     */
    private final ThreadLocal databaseHolder = new ThreadLocal();
    /**
     * Set in initDatabase for the creating thread only and never read in this class.
     */
    private final ThreadLocal helperHolder = new ThreadLocal();

    static
    {
        tableMyBooks = "mybooks";
        tableChapterList = "chapterlist";
        tableMyList = "mylist";
        tableRecommendList = "recommendList";
        tableTagList = "tagList";
        tableCmreaderList = "cmreaderList";
        dbName = "bookcity";
        uriMatcher = new UriMatcher(-1);
        // Every pattern shares one authority; # matches digits only and * matches any segment
        // text. For example, mybooks/7 gives 1001 and mybooks/bookname/x gives 1003, but neither
        // code is dispatched below, so such URIs touch no rows.
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mybooks", 1000);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mybooks/#", 1001);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mybooks/bookid/#", 1002);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mybooks/bookname/*", 1003);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mybooks/bookauthor/*", 1004);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mybooks/bookstatus/*", 1005);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mybooks/bookcategory/*", 1006);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mybooks/bookcategoryid/#", 1007);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mybooks/starlevel/#", 1008);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mybooks/url/*", 1009);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mybooks/date/*", 1010);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mybooks/userid/*", 1011);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mybooks/pyname/*", 1012);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mybooks/isread/#", 1013);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mybooks/icon/*", 1014);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mybooks/sortid/#", 1015);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mybooks/size/*", 1016);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mybooks/tag/*", 1017);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mybooks/comment/*", 1018);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "chapterlist", 2000);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "chapterlist/#", 2001);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "chapterlist/bookid/*", 2002);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "chapterlist/orderid/*", 2003);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "chapterlist/name/*", 2004);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "chapterlist/isdown/*", 2005);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "chapterlist/isfree/*", 2006);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "chapterlist/packorder/*", 2007);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "chapterlist/fee/*", 2008);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "chapterlist/userid/*", 2008);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mylist", 3000);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mylist/#", 3001);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mylist/listtype/*", 3002);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mylist/page/*", 3003);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mylist/data/*", 3004);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "mylist/date/*", 3005);

        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "recommendList", 4000);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "recommendList/#", 4001);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "recommendList/bookid/*", 4002);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "recommendList/bookName/*", 4003);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "recommendList/reason/*", 4004);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity",	"recommendList/date/*", 4005);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "recommendList/userid/*", 4006);
        
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "tagList", 5000);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "tagList/#", 5001);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "tagList/name/*", 5002);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "tagList/cDate/*", 5003);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "tagList/userid/*", 5004);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "tagList/serverId/*", 5005);
        
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "cmreaderList", 6000);
        uriMatcher.addURI("com.iyd.reader.book112043.bookcity", "cmreaderList/#", 6001);
    }
    
    /**
     * Creates or reuses the helper, stores it for the current thread and registers it with the
     * base class under dbName, the same name yieldIfContended looks up. Always returns true;
     * failures surface as exceptions that onCreate catches.
     */
    private boolean initDatabase()
    {
        dbHelper = getDbHelper(getContext());
        helperHolder.set(dbHelper);
        registerDatabase(dbHelper, dbName);
        return true;
    }

    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String where, String whereArgs[])
    {
        // Opened on the first call in this thread and reused afterwards.
        if(databaseHolder.get()== null)
            databaseHolder.set(dbHelper.getWritableDatabase());
        int count = 0;
        // Only whole-table codes are dispatched, with where and whereArgs passed to SQLite as
        // given. An update on mybooks whose where clause matches 3 rows returns 3, while the same
        // call on mybooks/7 returns 0.
        switch (uriMatcher.match(uri)){
            case 1000:
                count=((SQLiteDatabase)databaseHolder.get()).update(tableMyBooks, values, where, whereArgs);
                break;
            case 2000:
	            count=((SQLiteDatabase)databaseHolder.get()).update(tableChapterList, values, where, whereArgs);
            break;
            case 3000:
	        	count=((SQLiteDatabase)databaseHolder.get()).update(tableMyList, values, where, whereArgs);
            break;
            case 4000:
	        	count=((SQLiteDatabase)databaseHolder.get()).update(tableRecommendList, values, where, whereArgs);
            break;
            case 5000:
            	count=((SQLiteDatabase)databaseHolder.get()).update(tableTagList, values, where, whereArgs);
                break;
            case 6000:
            	count=((SQLiteDatabase)databaseHolder.get()).update(tableCmreaderList, values, where, whereArgs);
                break;
        }
        // Listeners are told only when rows actually changed, so a zero-row update is silent.
        if(0!=count)
            notifyChange();
        return count;
    }

    @Override
    protected int deleteInTransaction(Uri uri, String where, String whereArgs[])
    {
        if(databaseHolder.get()== null)
            databaseHolder.set(dbHelper.getWritableDatabase());
        int count = 0;
        switch (uriMatcher.match(uri)){
            case 1000:
                count=((SQLiteDatabase)databaseHolder.get()).delete(tableMyBooks, where, whereArgs);
                break;
            case 2000:
	            count=((SQLiteDatabase)databaseHolder.get()).delete(tableChapterList, where, whereArgs);
            break;
            case 3000:
	        	count=((SQLiteDatabase)databaseHolder.get()).delete(tableMyList, where, whereArgs);
            break;
            case 4000:
	        	count = ((SQLiteDatabase)databaseHolder.get()).delete(tableRecommendList, where, whereArgs);
            break;
            case 5000:
            	count = ((SQLiteDatabase)databaseHolder.get()).delete(tableTagList, where, whereArgs);
                break;
            case 6000:
            	count = ((SQLiteDatabase)databaseHolder.get()).delete(tableCmreaderList, where, whereArgs);
                break;
        }
        // As with update, a delete that removes nothing sends no notification.
        if(0!=count){
            notifyChange();
        }
        return count;
    }

    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values)
    {
        if(null==databaseHolder.get())
            databaseHolder.set(dbHelper.getWritableDatabase());
        // Starts at -1 so that an unmatched URI is reported the same way as a failed insert.
        long rowId=-1L;

        switch (uriMatcher.match(uri)){
            case 1000:
                rowId=((SQLiteDatabase)databaseHolder.get()).insert(tableMyBooks, null, values);
                break;
            case 2000:
	            rowId=((SQLiteDatabase)databaseHolder.get()).insert(tableChapterList, null, values);
            break;
            case 3000:
	        	rowId=((SQLiteDatabase)databaseHolder.get()).insert(tableMyList, null, values);
            break;
            case 4000:
	        	rowId=((SQLiteDatabase)databaseHolder.get()).insert(tableRecommendList, null, values);
            break;
            case 5000:
            	rowId=((SQLiteDatabase)databaseHolder.get()).insert(tableTagList, null, values);
                break;
            case 6000:
            	rowId=((SQLiteDatabase)databaseHolder.get()).insert(tableCmreaderList, null, values);
                break;
        }
        // SQLiteDatabase.insert returns -1 on failure, so both a failed insert and an unmatched
        // URI yield null and no notification.
        if(rowId < 0)
            return null;
        notifyChange();
        // The new row id is appended to the request URI; an insert on .../mybooks that creates row
        // 42 returns .../mybooks/42.
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    protected boolean yieldIfContended(DatabaseSource sqlite)
    {
        // The database is looked up by the name registered in initDatabase, and when none is found
        // the method returns false without yielding. The 4000 is the sleep after yielding, in
        // milliseconds, taken by yieldIfContendedSafely.
        SQLiteDatabase db = sqlite.getDatabase(dbName);
        return db != null && db.yieldIfContendedSafely(4000L);
    }

    protected BookCityDbHelper getDbHelper(Context context)
    {
        // Only the first call creates the helper; later calls return the same one, whatever
        // context they pass.
        if(dbHelper==null)
            dbHelper=new BookCityDbHelper(context, dbName, null, 27);
        return dbHelper;
    }

    @Override
    protected SQLiteOpenHelper createOpenHelper(Context context)
    {
        // Returns the same helper that initDatabase registered, so the base class and this class
        // share one open helper.
        return getDbHelper(context);
    }

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}
 
	@Override
	public boolean onCreate() {
		boolean result = false;
		// The base class is set up before initDatabase runs. Any exception from initDatabase is
		// logged and turned into a false result rather than escaping.
		super.onCreate();
		try {
			result = initDatabase();
		} catch (Exception exception) {
			Log.e("DbTestProvider", "Cannot start provider", exception);
			result = false;
		}
		return result;
	}

	@Override
	protected ThreadLocal getTransactionHolder()
    {
        return transactionHolder;
    }

    @Override
    protected void notifyChange()
    {
        // One notification URI is used whichever table changed, so observers cannot tell from the
        // URI which table was written.
        getContext().getContentResolver().notifyChange(BookCityUris.CONTENT_URI, null);
    }

    /**
     * The transaction hooks are empty; nothing extra happens on begin, commit or rollback.
     */
    @Override
    public void onBegin()
    {
    }

    @Override
    public void onCommit()
    {
    }

    @Override
    public void onRollback()
    {
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
        // Queries reuse the same per-thread writable database as the write methods.
        if(this.databaseHolder.get() == null) {
            this.databaseHolder.set(this.dbHelper.getWritableDatabase());
        }
		Cursor cursor = null;
		// Only whole-table codes return a cursor; any other URI returns null. No grouping or
		// having clause is applied.
		switch (uriMatcher.match(uri)) {
            case 1000:
            	cursor = ((SQLiteDatabase)this.databaseHolder.get()).query(tableMyBooks,	projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 2000:
            	cursor = ((SQLiteDatabase)this.databaseHolder.get()).query(tableChapterList, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 3000:
            	cursor = ((SQLiteDatabase)this.databaseHolder.get()).query(tableMyList, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 4000:
	        	cursor = ((SQLiteDatabase)this.databaseHolder.get()).query(tableRecommendList, projection, selection, selectionArgs, null, null, sortOrder);
	        	break;
            case 5000:
            	cursor = ((SQLiteDatabase)this.databaseHolder.get()).query(tableTagList, projection, selection, selectionArgs, null, null, sortOrder);
            	break;
            case 6000:
            	cursor = ((SQLiteDatabase)this.databaseHolder.get()).query(tableCmreaderList, projection, selection, selectionArgs, null, null, sortOrder);
            	break;
		}
		return cursor;
	}
}
