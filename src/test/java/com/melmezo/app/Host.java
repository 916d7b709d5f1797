package com.melmezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.GateServer;

/**
 * The host's part, for the start and the tests: the phone's clock and Wi-Fi, MainActivity started
 * as Android starts it with the permission request answered, and the page's side of the bridge.
 */
public class Host {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final BridgeWebView webView;
    private final BridgeWebView.PageSide page;
    /** The page's answers to the app's calls, by handler name. */
    public final Map<String, String> answers = new HashMap<>();
    /** The app's calls to the page and the answers to the page's calls, in order. */
    public final List<JSONObject> received = new ArrayList<>();
    /** Each text of the splash countdown, in order; the main thread may run several at once. */
    public final List<String> countdown = new ArrayList<>();
    private int seq;

    public Host(boolean allow) {
        // A phone's clock has been running for a while.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        ((TextView) activity.findViewById(R.id.splash_tv)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable text) {
                countdown.add(text.toString());
            }
        });
        controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        webView = activity.findViewById(R.id.webView);
        page = (BridgeWebView.PageSide) shadowOf(webView).getJavascriptInterface("bridge");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            } else {
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    public static void wifi(String ssid, String bssid, String ip) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        ScanResult router = ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK-CCMP]", -50, 2437);
        router.setWifiSsid(WifiSsid.fromBytes(ssid.getBytes(StandardCharsets.UTF_8)));
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
        shadowOf(context.getSystemService(WifiManager.class)).setScanResults(List.of(router));
        shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Starts the gate stand-in on a copy of stubs/gate whose settings are changed by "file:key=value"
     * entries (file ads or version); gives the copy.
     */
    public static File gate(String... settings) throws Exception {
        File data = Files.createTempDirectory("gate").toFile();
        Path from = Paths.get("stubs/gate");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, data.toPath().resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        for (String setting : settings) {
            String[] parts = setting.split("[:=]", 3);
            File file = new File(data, parts[0] + ".properties");
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
            properties.setProperty(parts[1], parts[2]);
            try (OutputStream out = new FileOutputStream(file)) {
                properties.store(out, null);
            }
        }
        GateServer.start(data);
        return data;
    }

    /** Installs an app of the package that handles the intent. */
    public static void install(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".MainActivity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("iyyapp", Context.MODE_PRIVATE);
    }

    /** A call of the page; its answer comes as {responseId: the returned id, responseData}. */
    public String call(String handlerName, String data) {
        String id = "page_cb_" + (++seq);
        page.send(handlerName, data, id);
        return id;
    }

    /** The page calls the handler and waits for its answer. */
    public String ask(String handlerName, String data) throws Exception {
        String id = call(handlerName, data);
        waitFor(5000, () -> message(id) != null);
        return message(id);
    }

    /** Runs what is due on the main thread, then reads what the app sent to the page and answers its calls. */
    public void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray messages = new JSONArray(page.fetch());
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            received.add(message);
            System.out.println("page <- " + message);
            if (message.has("callbackId")) {
                String answer = answers.getOrDefault(message.getString("handlerName"), "");
                page.response(message.getString("callbackId"), answer);
            }
        }
    }

    /** Pumps until the condition holds or the time runs out; says whether it holds. */
    public boolean waitFor(long millis, BooleanSupplier condition) throws Exception {
        for (long waited = 0; ; waited += 20) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (waited >= millis) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** The data of the last message that the app sent to the page with this handler name or response id. */
    public String message(String nameOrId) {
        for (int i = received.size() - 1; i >= 0; i--) {
            JSONObject message = received.get(i);
            if (nameOrId.equals(message.optString("handlerName"))) {
                return message.optString("data");
            }
            if (nameOrId.equals(message.optString("responseId"))) {
                return message.optString("responseData");
            }
        }
        return null;
    }

    /** The update dialog, once its view is made. */
    public View updateDialogView() {
        Fragment dialog = activity.getFragmentManager().findFragmentByTag("dialog");
        return dialog == null ? null : dialog.getView();
    }

    public String loadedUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
