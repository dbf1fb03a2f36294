/*
 * Reads and writes one private shared-preferences file, opened once per instance from the context
 * it is given.
 */
package cn.velvinor.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings.
 */
public class AppPrefs {

    private final SharedPreferences preferences;

    public AppPrefs(Context context) {
        preferences = context.getSharedPreferences("readingjoy", Context.MODE_PRIVATE);
    }

    public void putLong(String key, long value) {
        // apply queues the disk write and returns at once; later reads of this preferences file
        // already see the new value.
        preferences.edit().putLong(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
