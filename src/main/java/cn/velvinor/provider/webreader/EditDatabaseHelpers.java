/*
 * Holds two data-only tables, bookNoteEdit and bookNoteEditAction, in a database named by the user
 * id followed by webreaderedit.db.
 */
package cn.velvinor.provider.webreader;

import android.content.Context;

import cn.velvinor.provider.SchemaOpenHelper;
import cn.velvinor.user.UserSession;

/**
 * The signed-in user's note edit database; a new helper is made when the user changes.
 */
public class EditDatabaseHelpers extends SchemaOpenHelper {

    private static EditDatabaseHelpers instance;

    private EditDatabaseHelpers(Context context, String name) {
        super(context, name, null, 1, dataTable("bookNoteEdit"), dataTable("bookNoteEditAction"));
    }

    public static synchronized EditDatabaseHelpers getInstance(Context context) {
        String name = UserSession.getUSER() + "webreaderedit.db";
        // Unlike the web reader helpers, no public name is kept; a changed user id simply yields a
        // new helper on the next call.
        if (!serves(instance, context, name)) {
            instance = new EditDatabaseHelpers(context, name);
        }
        return instance;
    }
}
