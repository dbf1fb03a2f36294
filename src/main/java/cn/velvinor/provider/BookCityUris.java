/*
 * Defines fixed content URIs for a book-city provider: one root URI plus six children, each made
 * by appending one path segment to the root. The child segments match the table names used by
 * SubscriptionBookCityProvider.
 */
package cn.velvinor.provider;

import android.net.Uri;

/**
 * 内容提供者提供的内容URI
 **/

public final class BookCityUris
{

    /**
     * This authority differs from the one SubscriptionBookCityProvider's matcher registers, so
     * these URIs do not route to that provider.
     */
    public static final Uri CONTENT_URI = Uri
            .parse("content://com.iyd.reader.book112043.bookcity");

    public static final Uri myBooksUri = Uri.withAppendedPath(CONTENT_URI, "mybooks");
    public static final Uri chapterListUri = Uri.withAppendedPath(CONTENT_URI, "chapterlist");

    public static final Uri myListUri = Uri.withAppendedPath(CONTENT_URI, "mylist");

    public static final Uri recommendListUri = Uri.withAppendedPath(CONTENT_URI, "recommendList");

    public static final Uri tagListUri = Uri.withAppendedPath(CONTENT_URI, "tagList");

    public static final Uri cmreaderListUri = Uri.withAppendedPath(CONTENT_URI, "cmreaderList");

}
