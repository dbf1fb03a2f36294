/*
 * Public URI constants for the last-read-book provider: the root authority URI and one URI per
 * table it handles.
 */
package cn.velvinor.provider.lastreadbook;

import android.net.Uri;

public class LastReadBookUris
{
	  public static final Uri CONTENT_URI = Uri.parse("content://com.iyd.reader.book112043.lastReadBook");
	  public static final Uri BOOK_CITY_BOOK_URI = Uri.withAppendedPath(LastReadBookUris.CONTENT_URI, "bookcitybook");
	  public static final Uri IMPORT_BOOK_URI = Uri.withAppendedPath(LastReadBookUris.CONTENT_URI, "importbook");
}
