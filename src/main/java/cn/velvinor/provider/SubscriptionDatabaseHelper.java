/*
 * Opens a database under the caller's name and version, with the shared book, chapter, list,
 * recommendation and tag tables.
 */
package cn.velvinor.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

public class SubscriptionDatabaseHelper extends SchemaOpenHelper {

    public SubscriptionDatabaseHelper(Context context, String name, CursorFactory factory, int version) {
        super(context, name, factory, version, MYBOOKS, CHAPTERLIST, MYLIST, RECOMMEND_LIST, TAG_LIST);
    }
}
