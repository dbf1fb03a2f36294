/*
 * Publishes the application and its preferences through static fields, so code without a context,
 * such as UserSession and ToastUtil, can reach them.
 */
package cn.velvinor.app;

import android.app.Application;
import android.content.Context;

public class ReadingJoyApp extends Application {

    public static ReadingJoyApp instance;
    public static AppPrefs prefs;

    /**
     * Set before the providers start, which is before onCreate.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        prefs = new AppPrefs(base);
    }
}
