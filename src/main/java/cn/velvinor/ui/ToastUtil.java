/*
 * Makes toasts with the application as context, so ReadingJoyApp must already be attached.
 */
package cn.velvinor.ui;

import android.widget.Toast;

import cn.velvinor.app.ReadingJoyApp;

public class ToastUtil {

    public static Toast makeText(int resId, int millis) {
        return makeText(ReadingJoyApp.instance.getString(resId), millis);
    }

    public static Toast makeText(String text, int millis) {
        // Only two lengths exist: 2000 ms or less gives LENGTH_SHORT, and 2001 gives LENGTH_LONG.
        return Toast.makeText(ReadingJoyApp.instance, text, millis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }
}
