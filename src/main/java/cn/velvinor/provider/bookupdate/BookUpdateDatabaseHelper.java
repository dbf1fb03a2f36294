/*
 * Shares one helper for the bookupdate database, version 1, which holds only mybooks; getInstance
 * is synchronized, so two threads asking at once get the same helper, and it is rebuilt only when
 * serves says no.
 */
package cn.velvinor.provider.bookupdate;

import android.content.Context;

import cn.velvinor.provider.SchemaOpenHelper;

public class BookUpdateDatabaseHelper extends SchemaOpenHelper {

    private static BookUpdateDatabaseHelper instance;

    private BookUpdateDatabaseHelper(Context context) {
        super(context, "bookupdate", null, 1, MYBOOKS);
    }

    public static synchronized BookUpdateDatabaseHelper getInstance(Context context) {
        if (!serves(instance, context, "bookupdate")) {
            instance = new BookUpdateDatabaseHelper(context);
        }
        return instance;
    }
}
