/*
 * The calls a host makes into a web tab: link handling and release.
 */
package cn.velvinor.maintab.bookindex;

import android.webkit.WebView;

public interface WebTabCallback {

    boolean shouldOverrideUrlLoading(WebView view, String url);

    void destroy();
}
