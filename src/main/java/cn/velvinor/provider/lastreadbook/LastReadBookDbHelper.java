/*
 * Shares one helper for the lastReadBook database, version 1, with two book tables whose differing
 * column is named storid.
 */
package cn.velvinor.provider.lastreadbook;

import android.content.Context;

import cn.velvinor.provider.SchemaOpenHelper;

public class LastReadBookDbHelper extends SchemaOpenHelper {

    public static final String DATABASE_NAME = "lastReadBook";
    private static LastReadBookDbHelper instance;

    private LastReadBookDbHelper(Context context) {
        super(context, DATABASE_NAME, null, 1, bookTable("bookcitybook"), bookTable("importbook"));
    }

    public static synchronized LastReadBookDbHelper getInstance(Context context) {
        // DATABASE_NAME is both the opened file's name and the key serves checks, so the two can't
        // drift apart.
        if (!serves(instance, context, DATABASE_NAME)) {
            instance = new LastReadBookDbHelper(context);
        }
        return instance;
    }
}
