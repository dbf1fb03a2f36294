/*
 * Shares one helper for the knowledge database, version 1, with five data-only tables.
 */
package cn.velvinor.provider.knowledge;

import android.content.Context;

import cn.velvinor.provider.SchemaOpenHelper;

public class KnowledgeDbHelper extends SchemaOpenHelper {

    private static KnowledgeDbHelper instance;

    private KnowledgeDbHelper(Context context) {
        super(context, "knowledge", null, 1, dataTable("knowledgeAttention"), dataTable("knowledgeFavorite"),
                dataTable("knowledgeHot"), dataTable("knowledgeLatest"), dataTable("knowledgeTag"));
    }

    public static synchronized KnowledgeDbHelper getInstance(Context context) {
        // With a fixed name, a new helper is built only on the first call or for another
        // application context.
        if (!serves(instance, context, "knowledge")) {
            instance = new KnowledgeDbHelper(context);
        }
        return instance;
    }
}
