/*
 * Runs on the main looper whatever thread builds it or posts to it, and hands a message with code
 * 5433 to BookIndexTab.downloadResources with the tab's context; msg.obj must hold the reply text.
 */
package cn.velvinor.maintab.bookindex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands the html parser's reply to the tab, on the main thread.
 */
class BookIndexHandler extends Handler {

    private final BookIndexTab tab;

    BookIndexHandler(BookIndexTab tab) {
        super(Looper.getMainLooper());
        this.tab = tab;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 5433) {
            BookIndexTab.downloadResources(tab.mContext, (String) msg.obj);
        }
    }
}
