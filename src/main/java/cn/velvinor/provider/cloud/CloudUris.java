/*
 * Names the cloud provider's root URI and one URI per table. Each appends a path identical to its
 * table name, so it matches that table's 000 code in CloudProvider; for example, NOTES_URI matches
 * 5000 and is served from Cloud_notes.
 */
package cn.velvinor.provider.cloud;

import android.net.Uri;

public class CloudUris
{
    /**
     * Also the only URI passed to notifyChange after writes to any table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.iyd.reader.book112043.cloud");
    public static final Uri AUTO_BOOKMARK_URI = Uri.withAppendedPath(CONTENT_URI, "Cloud_auto_bookmark");
    public static final Uri BOOK_COVER_URI = Uri.withAppendedPath(CONTENT_URI, "Cloud_book_cover");
    public static final Uri KNOWLEDGE_FAVORITE_URI = Uri.withAppendedPath(CONTENT_URI, "Cloud_knowledge_favorite");
    public static final Uri MANUAL_BOOKMARK_URI = Uri.withAppendedPath(CONTENT_URI, "Cloud_manual_bookmark");
    public static final Uri NOTES_URI = Uri.withAppendedPath(CONTENT_URI, "Cloud_notes");
    public static final Uri SETTING_URI = Uri.withAppendedPath(CONTENT_URI, "Cloud_setting");
    public static final Uri SHELF_MENU_URI = Uri.withAppendedPath(CONTENT_URI, "Cloud_shelf_menu");
    public static final Uri SHELFDATA_URI = Uri.withAppendedPath(CONTENT_URI, "Cloud_shelfdata");
    public static final Uri VERSION_URI = Uri.withAppendedPath(CONTENT_URI, "Cloud_version");
}
