/*
 * Holds the client-side content URIs for SubscriptionBookCityProvider: a root URI plus one child
 * URI per table, each formed by appending a single path segment to the root.
 */
package cn.velvinor.provider;

import android.net.Uri;

public final class SubscriptionBookCityUris {

    /**
     * Must equal the authority in SubscriptionBookCityProvider's matcher. notifyChange notifies
     * this root after every write.
     */
    public static final Uri CONTENT_URI = Uri
            .parse("content://com.iyd.reader.book112043.subscriptionbookcity");

    /**
     * Each appended segment must match a bare path registered in the provider's matcher, so writes
     * through these URIs reach codes 1000 to 5000.
     */
    public static final Uri myBooksUri = Uri.withAppendedPath(CONTENT_URI, "mybooks");
    public static final Uri chapterListUri = Uri.withAppendedPath(CONTENT_URI, "chapterlist");

    public static final Uri myListUri = Uri.withAppendedPath(CONTENT_URI, "mylist");

    public static final Uri recommendListUri = Uri.withAppendedPath(CONTENT_URI, "recommendList");

    public static final Uri tagListUri = Uri.withAppendedPath(CONTENT_URI, "tagList");
}
