/*
 * Shares one helper for Cloud.db, version 1, whose nine tables each hold only an _id and a data
 * text column.
 */
package cn.velvinor.provider.cloud;

import android.content.Context;

import cn.velvinor.provider.SchemaOpenHelper;

public class CloudDatabaseHelper extends SchemaOpenHelper {

    private static CloudDatabaseHelper instance;

    private CloudDatabaseHelper(Context context) {
        super(context, "Cloud.db", null, 1, dataTable("Cloud_auto_bookmark"), dataTable("Cloud_book_cover"),
                dataTable("Cloud_knowledge_favorite"), dataTable("Cloud_manual_bookmark"), dataTable("Cloud_notes"),
                dataTable("Cloud_setting"), dataTable("Cloud_shelf_menu"), dataTable("Cloud_shelfdata"),
                dataTable("Cloud_version"));
    }

    public static synchronized CloudDatabaseHelper getInstance(Context context) {
        // The name here never changes, so only a different application context makes getInstance
        // build a new helper; because calls are synchronized, concurrent callers get the same one.
        if (!serves(instance, context, "Cloud.db")) {
            instance = new CloudDatabaseHelper(context);
        }
        return instance;
    }
}
