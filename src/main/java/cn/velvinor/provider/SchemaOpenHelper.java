/*
 * Each table is passed as a two-element array holding its name and its column list. The
 * constructor keeps the arrays, onCreate turns each one into a CREATE TABLE with an added _id key,
 * and onUpgrade drops every listed table and calls onCreate again, so an upgrade discards all
 * rows. Subclasses keep one instance in a static field and use serves to decide when to build a
 * new one.
 */
package cn.velvinor.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Open helper of one of the app's databases: creates the tables it is given, each with an _id key,
 * and on an upgrade drops them and creates them again. Tables found in several databases are
 * declared here once.
 */
public class SchemaOpenHelper extends SQLiteOpenHelper {

    /**
     * %s is the one column that differs: MYBOOKS fills it with sortid and bookTable with storid.
     */
    private static final String BOOK_COLUMNS = "bookid INTEGER, bookname TEXT, bookauthor TEXT, bookstatus TEXT, "
            + "bookcategory TEXT, bookcategoryid INTEGER, starlevel INTEGER, url TEXT, date TEXT, userid TEXT, "
            + "pyname TEXT, isread INTEGER, icon TEXT, %s INTEGER, size TEXT, tag TEXT, comment TEXT";
    public static final String[] MYBOOKS = {"mybooks", String.format(BOOK_COLUMNS, "sortid")};
    public static final String[] CHAPTERLIST = {"chapterlist",
            "bookid TEXT, orderid TEXT, name TEXT, isdown TEXT, isfree TEXT, packorder TEXT, fee TEXT, userid TEXT"};
    public static final String[] MYLIST = {"mylist", "listtype TEXT, page TEXT, data TEXT, date TEXT"};
    public static final String[] RECOMMEND_LIST = {"recommendList",
            "bookid TEXT, bookName TEXT, reason TEXT, date TEXT, userid TEXT"};
    public static final String[] TAG_LIST = {"tagList", "name TEXT, cDate TEXT, userid TEXT, serverId TEXT"};
    public static final String[] WEB_BOOKMARK = {"web_bookmark", "data TEXT"};

    private final Context context;
    private final String[][] tables;

    public SchemaOpenHelper(Context context, String name, CursorFactory factory, int version, String[]... tables) {
        super(context, name, factory, version);
        // The application context is kept so that serves matches a caller passing an activity and
        // one passing the application alike.
        this.context = context.getApplicationContext();
        this.tables = tables;
    }

    /**
     * A table whose columns no line names: one data column beside _id.
     */
    public static String[] dataTable(String name) {
        return new String[] {name, "data TEXT"};
    }

    public static String[] bookTable(String name) {
        return new String[] {name, String.format(BOOK_COLUMNS, "storid")};
    }

    /**
     * Whether the kept helper serves this application under this database name.
     */
    protected static boolean serves(SchemaOpenHelper helper, Context context, String name) {
        // A null helper, another application or another name all give false; for a user-prefixed
        // name, a changed user id yields a new name, so getInstance builds a new helper.
        return helper != null && helper.context == context.getApplicationContext()
                && helper.getDatabaseName().equals(name);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String[] table : tables) {
            // IF NOT EXISTS leaves a table that is already present untouched; dataTable of x gives
            // CREATE TABLE IF NOT EXISTS x (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT).
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table[0]
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + table[1] + ")");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String[] table : tables) {
            // Only the tables this helper was given are dropped; any other table in the file
            // stays.
            db.execSQL("DROP TABLE IF EXISTS " + table[0]);
        }
        onCreate(db);
    }
}
