/*
 * Registers the device with Umeng push when the application starts and keeps the device token it
 * gets back in a static field for other code to read.
 */
package com.melmezo.app;

import android.app.Application;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

public class IyyApplication extends Application {

    /**
     * Stays null until registration succeeds; a failure leaves it unset.
     */
    public static String token;

    @Override
    public void onCreate() {
        super.onCreate();
        //友盟推送注册，保存设备token
        PushAgent.getInstance(this).register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                token = deviceToken;
            }

            @Override
            public void onFailure(String s, String s1) {
            }
        });
    }
}
