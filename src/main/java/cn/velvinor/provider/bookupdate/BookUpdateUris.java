/*
 * Holds the provider's root URI and BOOKS_URI, whose mybooks path is matched as code 1000.
 */
package cn.velvinor.provider.bookupdate;

import android.net.Uri;

public class BookUpdateUris
{
    public static final Uri CONTENT_URI = Uri.parse("content://com.iyd.reader.book112043.bookupdate");
    public static final Uri BOOKS_URI = Uri.withAppendedPath(CONTENT_URI, "mybooks");
}
