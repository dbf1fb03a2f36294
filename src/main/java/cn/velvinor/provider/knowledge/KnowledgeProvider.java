/*
 * Serves five SQLite tables of the knowledge database through one content authority, giving each
 * table path a numeric match code. Query, insert, update and delete each first call ensureDatabase
 * to get the calling thread's writable database. Each then switches on the match code to pick the
 * table, so only the bare table paths reach SQLite. The database comes from KnowledgeDbHelper and
 * is registered under the name "knowledge" in onCreate, the same name yieldIfContended uses to
 * look it up.
 */
package cn.velvinor.provider.knowledge;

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

public class KnowledgeProvider extends IydAbstractProvider {
  /**
   * Each table has a bare path (x000) and an id path ending in digits (x001). Only the x000 codes
   * are handled by the switches below, so knowledgeHot/5 matches 3001 and falls through every
   * switch.
   */
  private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  /**
   * Per-thread transaction slot handed to the base class through getTransactionHolder; this class
   * never reads or writes it itself.
   */
  private final ThreadLocal transactionHolder = new ThreadLocal();
  /**
   * Per-thread cache of the writable database, filled by ensureDatabase and read by every table
   * operation; it is never cleared, so each thread keeps the first database it opened.
   */
  private final ThreadLocal databaseHolder = new ThreadLocal();

  static {
      uriMatcher.addURI("com.iyd.reader.book112043.knowledge", "knowledgeAttention", 1000);
      uriMatcher.addURI("com.iyd.reader.book112043.knowledge", "knowledgeAttention/#", 1001);
      uriMatcher.addURI("com.iyd.reader.book112043.knowledge", "knowledgeFavorite", 2000);
      uriMatcher.addURI("com.iyd.reader.book112043.knowledge", "knowledgeFavorite/#", 2001);
      uriMatcher.addURI("com.iyd.reader.book112043.knowledge", "knowledgeHot", 3000);
      uriMatcher.addURI("com.iyd.reader.book112043.knowledge", "knowledgeHot/#", 3001);
      uriMatcher.addURI("com.iyd.reader.book112043.knowledge", "knowledgeLatest", 4000);
      uriMatcher.addURI("com.iyd.reader.book112043.knowledge", "knowledgeLatest/#", 4001);
      uriMatcher.addURI("com.iyd.reader.book112043.knowledge", "knowledgeTag", 5000);
      uriMatcher.addURI("com.iyd.reader.book112043.knowledge", "knowledgeTag/#", 5001);
  }

  // Opens the writable database once per thread
  private void ensureDatabase()
  {
      if (this.databaseHolder.get() == null) {
          SQLiteDatabase database = getOpenHelper().getWritableDatabase();
          this.databaseHolder.set(database);
      }
  }

  @Override
  protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
      // Must run before the switch, since each branch reads this thread's databaseHolder entry and
      // casts it without a null check.
      ensureDatabase();
      // Unmatched URIs, including every id path, leave count at 0, so the caller sees no rows
      // changed.
      int count = 0;
      int match = uriMatcher.match(uri);
      switch (match) {
          case 1000:
              count = ((SQLiteDatabase)this.databaseHolder.get()).update("knowledgeAttention", values, selection, selectionArgs);
              break;
          case 2000:
              count = ((SQLiteDatabase)this.databaseHolder.get()).update("knowledgeFavorite", values, selection, selectionArgs);
              break;
          case 3000:
              count = ((SQLiteDatabase)this.databaseHolder.get()).update("knowledgeHot", values, selection, selectionArgs);
              break;
          case 4000:
              count = ((SQLiteDatabase)this.databaseHolder.get()).update("knowledgeLatest", values, selection, selectionArgs);
              break;
          case 5000:
              count = ((SQLiteDatabase)this.databaseHolder.get()).update("knowledgeTag", values, selection, selectionArgs);
              break;
      }
      return count;
  }

  @Override
  protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs)
  {
      ensureDatabase();

      int count = 0;
      // Same table routing as update; knowledgeTag/3 matches 5001, hits no case and deletes
      // nothing.
      switch (uriMatcher.match(uri)) {
          case 1000:
              count = ((SQLiteDatabase)this.databaseHolder.get()).delete("knowledgeAttention", selection, selectionArgs);
              break;
          case 2000:
              count = ((SQLiteDatabase)this.databaseHolder.get()).delete("knowledgeFavorite", selection, selectionArgs);
              break;
          case 3000:
              count = ((SQLiteDatabase)this.databaseHolder.get()).delete("knowledgeHot", selection, selectionArgs);
              break;
          case 4000:
              count = ((SQLiteDatabase)this.databaseHolder.get()).delete("knowledgeLatest", selection, selectionArgs);
              break;
          case 5000:
              count = ((SQLiteDatabase)this.databaseHolder.get()).delete("knowledgeTag", selection, selectionArgs);
              break;
      }
      return count;
  }

  @Override
  protected Uri insertInTransaction(Uri uri, ContentValues values)
  {
      ensureDatabase();

      // SQLiteDatabase.insert returns -1 on failure, which maps to null below. An unhandled URI
      // keeps -1 and maps to null too, as no row was written.
      long id = -1L;
      switch (uriMatcher.match(uri)) {
          case 1000:
              id = ((SQLiteDatabase)this.databaseHolder.get()).insert("knowledgeAttention", null, values);
              break;
          case 2000:
              id = ((SQLiteDatabase)this.databaseHolder.get()).insert("knowledgeFavorite", null, values);
              break;
          case 3000:
              id = ((SQLiteDatabase)this.databaseHolder.get()).insert("knowledgeHot", null, values);
              break;
          case 4000:
              id = ((SQLiteDatabase)this.databaseHolder.get()).insert("knowledgeLatest", null, values);
              break;
          case 5000:
              id = ((SQLiteDatabase)this.databaseHolder.get()).insert("knowledgeTag", null, values);
              break;
      }
      if (id < 0L) {
          return null;
      }

      // Builds the new row's URI from the request URI; for example, row id 7 inserted through
      // knowledgeTag gives knowledgeTag/7.
      return ContentUris.withAppendedId(uri, id);
  }

  @Override
  protected boolean yieldIfContended(DatabaseSource databaseSource)
  {
      // Uses the name registered in onCreate; if the lookup gives null, nothing is yielded and
      // false is returned.
      SQLiteDatabase database = databaseSource.getDatabase("knowledge");
      boolean yielded = false;
      if (database != null) {
          // Lets a thread waiting on the database run, pausing up to 4000 ms before going on; the
          // result is true only if a yield took place.
          yielded = database.yieldIfContendedSafely(4000L);
      }

      return yielded;
  }

  @Override
  protected SQLiteOpenHelper createOpenHelper(Context context)
  {
      return KnowledgeDbHelper.getInstance(context);
  }

  @Override
  public String getType(Uri uri)
  {
      // No MIME type is reported for any URI, including the handled table paths.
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
      // A single notification on the root URI stands for a change to any of the five tables; the
      // table URIs are not named in this call.
      getContext().getContentResolver().notifyChange(KnowledgeUris.CONTENT_URI, null);
  }

  /**
   * The begin, commit and rollback hooks are all empty here, so no transaction event triggers
   * extra work in this provider.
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
  public boolean onCreate()
  {
    super.onCreate();

    boolean result = true;
    try
    {
      // Registers the helper under "knowledge", the name yieldIfContended looks up; any exception
      // is logged and makes onCreate return false.
      registerDatabase(getOpenHelper(), "knowledge");
    }
    catch (Exception e)
    {
      Log.e(KnowledgeProvider.class.getSimpleName(), "Cannot start provider", e);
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
      // Reads use the same per-thread writable database as the writes; a null cursor comes back
      // for any URI the switch does not handle, such as knowledgeLatest/2 (code 4001).
      ensureDatabase();

      Cursor cursor = null;
      switch (uriMatcher.match(uri)) {
          case 1000:
              // Group-by and having are passed as null, so projection, selection and sortOrder go
              // to SQLite unchanged.
              cursor = ((SQLiteDatabase)this.databaseHolder.get()).query("knowledgeAttention", projection, selection, selectionArgs, null, null, sortOrder);
              break;
          case 2000:
              cursor = ((SQLiteDatabase)this.databaseHolder.get()).query("knowledgeFavorite", projection, selection, selectionArgs, null, null, sortOrder);
              break;
          case 3000:
              cursor = ((SQLiteDatabase)this.databaseHolder.get()).query("knowledgeHot", projection, selection, selectionArgs, null, null, sortOrder);
              break;
          case 4000:
              cursor = ((SQLiteDatabase)this.databaseHolder.get()).query("knowledgeLatest", projection, selection, selectionArgs, null, null, sortOrder);
              break;
          case 5000:
              cursor = ((SQLiteDatabase)this.databaseHolder.get()).query("knowledgeTag", projection, selection, selectionArgs, null, null, sortOrder);
              break;
      }
      return cursor;
  }
}
