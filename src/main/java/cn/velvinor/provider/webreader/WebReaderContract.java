/*
 * Declares the authority and content URIs for the web reader provider. The base URI is extended
 * with web_bookmark and web_bookmark_image, one URI for each table the provider serves.
 */
package cn.velvinor.provider.webreader;

import android.net.Uri;

public class WebReaderContract {
    public final static String AUTHORITY = "com.iyd.reader.book112043.webreader";
    public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * The path segments come from the nested classes' table names, so each URI path equals the
     * table name the provider passes to SQLite.
     */
    public final static Uri bookmarkUri = Uri.withAppendedPath(CONTENT_URI, web_bookmark.TABLE_NAME);
    public final static Uri bookmarkImageUri = Uri.withAppendedPath(CONTENT_URI, web_bookmark_image.TABLE_NAME);

    public static class web_bookmark {
        public final static String TABLE_NAME = "web_bookmark";
    }

    public static class web_bookmark_image {
        public final static String TABLE_NAME = "web_bookmark_image";
    }
}
