/*
 * Declares the authority and content URIs for the note-editing provider. It has one URI for the
 * bookNoteEdit table and one for the table that uses the same name with an Action suffix.
 */
package cn.velvinor.provider.webreader;

import android.net.Uri;

public class WebReaderEditContract {
    public final static String AUTHORITY = "com.iyd.reader.book112043.webreaderedit";
    public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public final static Uri bookNoteEditUri = Uri.withAppendedPath(CONTENT_URI, bookNoteEdit.TABLE_NAME);
    /**
     * Gives the path bookNoteEditAction, which WebReaderEditProvider matches with code 2000.
     */
    public final static Uri bookNoteEditActionUri = Uri.withAppendedPath(CONTENT_URI, bookNoteEdit.TABLE_NAME + "Action");

    public static class bookNoteEdit {
        public final static String TABLE_NAME = "bookNoteEdit";
    }
    
}
