/*
 * Appends user and appVersion query parameters to the given text, each URL-encoded; the text is
 * used as is, so the caller must end it with ? or &.
 */
package cn.velvinor.service.http;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.velvinor.service.util.CommonUtils;
import cn.velvinor.user.UserSession;

public class UrlParams {

    /**
     * The text with the client's query parameters appended: the signed-in user and the app's
     * version.
     */
    public static String buildParams(Context context, String text) {
        // Stays empty if the lookup fails, which gives appVersion= with no value.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always installed
        }
        // For example, with nobody signed in and version 1.0, list? becomes
        // list?user=&appVersion=1.0.
        return text + "user=" + CommonUtils.encodeUrl(UserSession.getUSER()) + "&appVersion=" + CommonUtils.encodeUrl(version);
    }
}
