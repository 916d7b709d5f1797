/*
 * Reads the installed app's version name from the package manager; a failed lookup propagates as
 * an exception.
 */
package com.melmezo.app.download;

import android.content.Context;

public class VersionUtil {

    public static String getVersionName(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
}
