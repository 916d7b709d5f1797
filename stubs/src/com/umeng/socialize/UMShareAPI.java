/* Stand-in for the Umeng share and sign-in service (not served by Maven Central; the service is
 * not rebuilt): shares and sign-ins go to the platform's app for a result, onError when that app is
 * not installed; the app's answer arrives through onActivityResult. A sign-in returns the user
 * info as the result's extras. */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {

    public static final String ACTION_USER_INFO = "com.umeng.socialize.action.USER_INFO";
    public static final int REQUEST_CODE = 5650;
    private static final int ACTION_GET_INFO = 2;
    private static UMShareAPI instance;
    private SHARE_MEDIA platform;
    private UMShareListener shareListener;
    private UMAuthListener authListener;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        start(activity, platform, new Intent(ACTION_USER_INFO), null, listener);
    }

    void start(Activity activity, SHARE_MEDIA platform, Intent intent, UMShareListener share, UMAuthListener auth) {
        this.platform = platform;
        shareListener = share;
        authListener = auth;
        intent.setPackage(platform.appPackage);
        if (share != null) {
            share.onStart(platform);
        } else {
            auth.onStart(platform);
        }
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Throwable notInstalled = new IllegalStateException(platform.appPackage + " is not installed");
            if (share != null) {
                share.onError(platform, notInstalled);
            } else {
                auth.onError(platform, ACTION_GET_INFO, notInstalled);
            }
            return;
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || platform == null) {
            return;
        }
        boolean ok = resultCode == Activity.RESULT_OK;
        if (shareListener != null) {
            if (ok) {
                shareListener.onResult(platform);
            } else {
                shareListener.onCancel(platform);
            }
        } else if (ok) {
            // Umeng fills this map with profile fields that the platform returns. Here it holds
            // every extra of the result intent as String.valueOf. A null result or one without
            // extras gives an empty map, and onComplete is still called.
            Map<String, String> info = new HashMap<>();
            Bundle extras = data == null ? null : data.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    info.put(key, String.valueOf(extras.get(key)));
                }
            }
            authListener.onComplete(platform, ACTION_GET_INFO, info);
        } else {
            authListener.onCancel(platform, ACTION_GET_INFO);
        }
        platform = null;
    }
}
