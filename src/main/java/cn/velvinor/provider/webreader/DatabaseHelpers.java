/*
 * The per-user database holds web_bookmark and a data-only web_bookmark_image table; its name is
 * the user id followed by webreader.db.
 */
package cn.velvinor.provider.webreader;

import android.content.Context;

import cn.velvinor.provider.SchemaOpenHelper;
import cn.velvinor.user.UserSession;

/**
 * The signed-in user's web reader database; a new helper is made when the user changes.
 */
public class DatabaseHelpers extends SchemaOpenHelper {

    public static String databaseName;
    private static DatabaseHelpers instance;

    private DatabaseHelpers(Context context, String name) {
        super(context, name, null, 1, WEB_BOOKMARK, dataTable("web_bookmark_image"));
    }

    public static synchronized DatabaseHelpers getInstance(Context context) {
        // The name is recomputed on every call, so a sign-in or sign-out is noticed the next time
        // getInstance runs.
        String name = UserSession.getUSER() + "webreader.db";
        if (!serves(instance, context, name)) {
            instance = new DatabaseHelpers(context, name);
            databaseName = name;
        }
        return instance;
    }
}
