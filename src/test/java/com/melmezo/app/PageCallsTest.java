/*
 * Each test starts MainActivity through Host with a reachable gate and plays the page's side. ask
 * calls a named handler with data and returns its answer, message reads what the app last sent to
 * the page under a name, and answers presets the page's replies to the app's own calls. Activities
 * the app starts are read back from Robolectric's shadow activity and, where started for a result,
 * answered with receiveResult. waitFor waits up to the given milliseconds for a condition and
 * reports whether it came true, because the app's results arrive later.
 */
package com.melmezo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.google.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import com.allenliu.versionchecklib.utils.FileHelper;

/** The page's calls and what the web view asks of the app. */
@RunWith(RobolectricTestRunner.class)
public class PageCallsTest {

    @Test
    public void pageCallsAreAnswered() throws Exception {
        // The Wi-Fi is set before the activity exists, so getWifiName can answer with the SSID in
        // quotes.
        Host.wifi("home", "aa:bb:cc:dd:ee:ff", "127.0.0.5");
        Host host = new Host(true);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, host.webView.getSettings().getMixedContentMode());
        assertEquals("\"home\"", host.ask("getWifiName", ""));
        // After the pause and resume, the app sends the Wi-Fi name to the page again under
        // hasFocus.
        host.controller.pause().resume();
        assertTrue(host.waitFor(2000, () -> host.message("hasFocus") != null));
        assertEquals("\"home\"", host.message("hasFocus"));
        assertEquals("1.0.0", host.ask("getVersion", ""));
        assertEquals("ok", host.ask("tabChange", "2"));
        // A handler name the app does not know answers the empty string rather than failing.
        assertEquals("", host.ask("noSuchHandler", "x"));
        assertEquals("ok", host.ask("setWifi", ""));
        // setWifi answers ok at once and only then opens the system Wi-Fi settings, so the started
        // intent is polled for.
        assertTrue(host.waitFor(2000, () -> {
            Intent started = shadowOf(host.activity).getNextStartedActivity();
            return started != null && Settings.ACTION_WIFI_SETTINGS.equals(started.getAction());
        }));
    }

    @Test
    public void updateAppDownloadsTheApk() throws Exception {
        // Host.gate returns the folder the gate serves from, so the served apk can be compared
        // byte for byte with the downloaded one.
        File gate = Host.gate();
        Host host = new Host(true);
        host.ask("updateApp", "https://gate.app.example/files/melmezo.apk");
        File apk = new File(FileHelper.getDownloadApkCachePath(), "melmezo.apk");
        byte[] served = Files.readAllBytes(new File(gate, "melmezo.apk").toPath());
        // Waiting for the full length first lets the download finish before the contents are read.
        assertTrue(host.waitFor(10000, () -> apk.length() == served.length));
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void scanResultGoesToThePage() throws Exception {
        Host host = new Host(true);
        host.ask("scanQr", "");
        // scanQr starts CaptureActivity for a result, and its qrcode_result extra reaches the page
        // as scanResult.
        ShadowActivity.IntentForResult scan = nextForResult(host);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(host.activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("qrcode_result", "device:5C2A"));
        assertTrue(host.waitFor(2000, () -> host.message("scanResult") != null));
        assertEquals("device:5C2A", host.message("scanResult"));
    }

    @Test
    public void secondBackPressWithinThreeSecondsOnTheMainPageExits() throws Exception {
        Host host = new Host(true);
        // With isMainPage answered true, the back key asks for an exit even though the web view
        // could go back.
        host.answers.put("isMainPage", "true");
        shadowOf(host.webView).setCanGoBack(true);
        assertTrue(host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(host.waitFor(2000, () -> "再按一次退出程序".equals(ShadowToast.getTextOfLatestToast())));
        // The security manager turns System.exit into a SecurityException carrying the status, so
        // the test sees exit 0 while the JVM keeps running. checkPermission is emptied so that
        // every other check passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // This gives the delayed exit time to happen; if none comes within 2 seconds, fail
            // runs.
            host.waitFor(2000, () -> false);
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removing the manager in finally lets later code exit normally whatever the outcome.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void fileChooserGivesTheChosenUriBack() throws Exception {
        Host host = new Host(true);
        Uri[][] chosen = new Uri[1][];
        WebChromeClient chrome = shadowOf(host.webView).getWebChromeClient();
        // A lambda cannot assign a local variable, so the callback writes the URIs into the
        // one-element array. The true result means the app took the request.
        assertTrue(chrome.onShowFileChooser(host.webView, uris -> chosen[0] = uris, null));
        ShadowActivity.IntentForResult chooser = nextForResult(host);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(host.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // The chooser's result data comes back as a one-element array.
        assertArrayEquals(new Uri[]{photo}, chosen[0]);
    }

    @Test
    public void webErrorShowsTheErrorPageAndJumpLinksOpenOutside() throws Exception {
        Host host = new Host(true);
        assertTrue(host.waitFor(20000, () -> host.loadedUrl() != null));
        MyBridgeWebViewClient client = (MyBridgeWebViewClient) shadowOf(host.webView).getWebViewClient();
        String page = host.loadedUrl();
        // Error -10, an unsupported scheme on a tel: URL, leaves the page as it is, while -2, a
        // host lookup failure, switches to the bundled error page.
        client.onReceivedError(host.webView, -10, "unsupported scheme", "tel:1");
        assertEquals(page, host.loadedUrl());
        client.onReceivedError(host.webView, -2, "host lookup", "https://gate.app.example/");
        assertEquals("file:///android_asset/error.html", host.loadedUrl());

        String jump = "https://melmezo.app.example/jump?to=shop";
        // Host.install registers an app for the VIEW intent so the jump link has somewhere to
        // open. Clearing the earlier starts makes the next started intent the jump's.
        Host.install(new Intent(Intent.ACTION_VIEW, Uri.parse(jump)), "com.android.browser");
        shadowOf(host.activity).clearNextStartedActivities();
        assertTrue(client.shouldOverrideUrlLoading(host.webView, jump));
        assertEquals(Uri.parse(jump), shadowOf(host.activity).getNextStartedActivity().getData());
        // A jump path on another host is not overridden and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(host.webView, "https://other.example/jump"));
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    /**
     * Polls for up to 2 seconds for the next activity started for a result. The array lets the
     * lambda hand the intent out, and the result is null if none came.
     */
    static ShadowActivity.IntentForResult nextForResult(Host host) throws Exception {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        host.waitFor(2000, () -> (next[0] = shadowOf(host.activity).getNextStartedActivityForResult()) != null);
        return next[0];
    }
}
