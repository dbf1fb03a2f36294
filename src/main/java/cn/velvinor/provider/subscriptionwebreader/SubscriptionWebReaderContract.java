/*
 * Declares the authority and content URIs for the subscription web reader provider, with one table
 * URI formed by appending web_bookmark to the base URI.
 */
package cn.velvinor.provider.subscriptionwebreader;

import android.net.Uri;

public class SubscriptionWebReaderContract {

    public static final String AUTHORITY = "com.iyd.reader.book112043.subscriptionWebreader";

    public static final Uri CONTENT_URI = Uri.parse((new StringBuilder())
            .append("content://").append("com.iyd.reader.book112043").append(".subscriptionWebreader").toString());
    public static final Uri bookmarkUri;

    static {
        bookmarkUri = Uri.withAppendedPath(CONTENT_URI, "web_bookmark");
    }

    public static class web_bookmark {
        public static final String TABLE_NAME = "web_bookmark";
    }

}
