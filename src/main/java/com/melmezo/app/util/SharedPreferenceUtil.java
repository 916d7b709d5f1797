/*
 * Gives one shared wrapper around the app's private "iyyapp" preferences for reading and writing
 * strings.
 */
package com.melmezo.app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtil {

    private static SharedPreferenceUtil mSelf;
    private final SharedPreferences mPreferences;

    private SharedPreferenceUtil(Context context) {
        // The application context lets the singleton outlive whichever context first asked for it.
        mPreferences = context.getApplicationContext().getSharedPreferences("iyyapp", Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferenceUtil getSharedPreferenceUtil(Context context) {
        if (mSelf == null) {
            mSelf = new SharedPreferenceUtil(context);
        }
        return mSelf;
    }

    public String get(String key) {
        // Returns null for a key that was never set.
        return mPreferences.getString(key, null);
    }

    public void set(String key, String value) {
        // apply writes to disk asynchronously.
        mPreferences.edit().putString(key, value).apply();
    }
}
