/*
 * Builds the launcher screen. A BookIndexTab decides which page addresses are used and how links
 * are handled, a web view fills the screen and shows those pages, and downloadPdfLib handles the
 * library menu item. The tab must exist before the web view's client can forward link decisions to
 * it, and the first page is taken from the tab as soon as the view is set. Menu choices only swap
 * the loaded address or start the library download, and onDestroy releases the tab and then the
 * web view.
 */
package cn.velvinor.maintab;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.velvinor.maintab.bookindex.BookIndexTab;
import cn.velvinor.mupdf.downloadPdfLib;

import com.iyd.reader.book112043.R;

/**
 * The launcher: the book index tab's page in a web view, with its four pages and the PDF library
 * download in the options menu.
 */
public class MainTabActivity extends Activity {

    /**
     * These ids are also the switch keys below; ids 1 to 4 pick the index, recommend, new and free
     * pages in that order.
     */
    private static final int MENU_RANK = 1;
    private static final int MENU_RECOMMEND = 2;
    private static final int MENU_NEW = 3;
    private static final int MENU_FREE = 4;
    private static final int MENU_PDFLIB = 5;

    private BookIndexTab tab;
    private WebView webView;
    private downloadPdfLib pdfLib;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tab = new BookIndexTab(this);
        pdfLib = new downloadPdfLib(this);
        webView = new WebView(this);
        // Every link the page follows is offered to the tab first; a true result keeps the web
        // view from loading it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return tab.shouldOverrideUrlLoading(view, url);
            }
        });
        setContentView(webView);
        // The tab decides at each call whether this is the remote address or a saved local copy,
        // so the same call can load different pages over time.
        webView.loadUrl(tab.getIndexTabUrl());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_RANK, Menu.NONE, R.string.menu_rank);
        menu.add(Menu.NONE, MENU_RECOMMEND, Menu.NONE, R.string.menu_recommend);
        menu.add(Menu.NONE, MENU_NEW, Menu.NONE, R.string.menu_new);
        menu.add(Menu.NONE, MENU_FREE, Menu.NONE, R.string.menu_free);
        menu.add(Menu.NONE, MENU_PDFLIB, Menu.NONE, R.string.menu_pdflib);
        // Returning true makes the five items show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_RANK:
                webView.loadUrl(tab.getIndexTabUrl());
                return true;
            case MENU_RECOMMEND:
                webView.loadUrl(tab.getRecommendUrl());
                return true;
            case MENU_NEW:
                webView.loadUrl(tab.getNewUrl());
                return true;
            case MENU_FREE:
                webView.loadUrl(tab.getFreeUrl());
                return true;
            case MENU_PDFLIB:
                pdfLib.downLib();
                return true;
        }
        // Any other id, such as a system item, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        tab.destroy();
        webView.destroy();
        super.onDestroy();
    }
}
