/*
 * Names the external-storage folder where copies of the book index pages are kept, and builds file
 * URLs for three of those pages so a web view can open them straight from disk.
 */
package cn.velvinor.app;

import android.os.Environment;

public class AppConstants {

    /**
     * Local copies of the web pages, on external storage.
     */
    public static final String localWebRoot = Environment.getExternalStorageDirectory().getPath() + "/ReadingJoy/";
    public static final String localIndexUrl = "file://" + localWebRoot + "mobile/webview/bookIndex/recommand_index.html";
    public static final String localRecommendUrl = "file://" + localWebRoot + "mobile/webview/bookIndex/recommand_2.html";
    public static final String localNewUrl = "file://" + localWebRoot + "mobile/webview/bookIndex/recommand_3.html";
}
