/*
 * Plays share and sign-in calls from the page and checks the codes and JSON that the app sends
 * back. While no receiving app is installed, the app answers at once. Once Host.install registers
 * one, the app starts it for a result, and the test replies through receiveResult.
 */
package com.melmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.UMShareAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.GateServer;

/** Sharing and signing in through the platform's app. */
@RunWith(RobolectricTestRunner.class)
public class ShareLoginTest {

    @Test
    public void shareReportsResultErrorAndCancel() throws Exception {
        Host host = new Host(true);
        String share = "{\"type\":1,\"title\":\"灯\",\"description\":\"客厅\",\"url\":\"https://melmezo.app.example/s/1\",\"picture\":\"https://gate.app.example/files/ad.png\"}";
        host.ask("shareMedia", share);
        // No app can take the share yet, so the callback carries 2014.
        assertTrue(host.waitFor(2000, () -> "2014".equals(host.message("shareMediaCallBack"))));

        Host.install(new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.tencent.mm"), "com.tencent.mm");
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            host.ask("shareMedia", share);
            ShadowActivity.IntentForResult sent = PageCallsTest.nextForResult(host);
            // The shared text is the description, a space, then the url.
            assertEquals("客厅 https://melmezo.app.example/s/1", sent.intent.getStringExtra(Intent.EXTRA_TEXT));
            shadowOf(host.activity).receiveResult(sent.intent, result, null);
            // RESULT_OK is reported as 0 and a cancel as 2009.
            String expected = result == Activity.RESULT_OK ? "0" : "2009";
            assertTrue(host.waitFor(2000, () -> expected.equals(host.message("shareMediaCallBack"))));
        }
    }

    @Test
    public void signInSendsTheSignedUserInfo() throws Exception {
        Host host = new Host(true);
        host.ask("oauthLoginMsg", "4");
        // With no sign-in app installed, the callback is the empty string.
        assertTrue(host.waitFor(2000, () -> "".equals(host.message("oauthLogin"))));

        Host.install(new Intent(UMShareAPI.ACTION_USER_INFO).setPackage("com.tencent.mobileqq"), "com.tencent.mobileqq");
        host.ask("oauthLoginMsg", "4");
        ShadowActivity.IntentForResult request = PageCallsTest.nextForResult(host);
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("name", "阿明").putExtra("iconurl", "https://q.example/a.png")
                .putExtra("gender", "男").putExtra("unionid", "U42"));
        // The callback starts empty from the first attempt, so the wait is for a non-empty one.
        assertTrue(host.waitFor(2000, () -> !"".equals(host.message("oauthLogin"))));
        JSONObject oauth = new JSONObject(host.message("oauthLogin"));
        assertEquals("U42", oauth.getString("uid"));
        // The gender extra from the result is sent as m, and platform 4 is sent as the channel qq.
        assertEquals("m", oauth.getString("gender"));
        assertEquals("qq", oauth.getString("channel"));
        // The code is the upper-case MD5 of the fields joined as query pairs in this order, with
        // the JSON's timestamp and the salt at the end. Any change in field order or text changes
        // the code.
        String signed = "uid=U42&name=阿明&avatar=https://q.example/a.png&gender=m&channel=qq&timestamp="
                + oauth.getString("timestamp") + "&salt=YOUR_SIGN_SALT";
        assertEquals(GateServer.md5(signed.getBytes("UTF-8")).toUpperCase(), oauth.getString("code"));
    }
}
