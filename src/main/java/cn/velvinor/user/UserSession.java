/*
 * Reads the saved user id through ReadingJoyApp's preferences, and the screen size from the system
 * display metrics.
 */
package cn.velvinor.user;

import android.content.res.Resources;

import cn.velvinor.app.ReadingJoyApp;

public class UserSession {

    /**
     * The id saved for the signed-in user, "" when nobody is signed in.
     */
    public static String getUSER() {
        // The id prefixes the per-user database names, so an empty id gives the bare suffixes.
        return ReadingJoyApp.prefs.getString("USER", "");
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
