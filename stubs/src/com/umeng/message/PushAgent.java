/* Stand-in for the Umeng push service (not served by Maven Central; the service is not rebuilt):
 * registration answers, on the main thread, a device token made from this device's identity, the
 * same on every start; the app start is logged under the tag PushAgent. */
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;

public class PushAgent {

    private static final String TAG = "PushAgent";
    private static PushAgent instance;
    private final Context context;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void onAppStart() {
        Log.i(TAG, "app start: " + context.getPackageName());
    }

    public void register(final IUmengRegisterCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String identity = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                        + "/" + context.getPackageName();
                try {
                    StringBuilder token = new StringBuilder();
                    for (byte b : MessageDigest.getInstance("SHA-256").digest(identity.getBytes("UTF-8"))) {
                        token.append(String.format("%02x", b & 0xFF));
                    }
                    callback.onSuccess(token.toString());
                } catch (Exception e) {
                    callback.onFailure(e.toString(), identity);
                }
            }
        });
    }
}
