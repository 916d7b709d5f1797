package com.melmezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.DeviceServer;
import standin.GateServer;

/**
 * The start (see README): the gate and device stand-ins, then MainActivity on Robolectric, with
 * the phone's Wi-Fi from the settings wifi.ssid, wifi.bssid and wifi.ip, and the page's side played
 * from the file of the setting start.page. Its lines:
 *   NAME DATA            the page calls the handler NAME with DATA
 *   answer NAME TEXT     the page's answer to the app's calls of NAME
 *   wifi SSID BSSID IP   the phone joins another Wi-Fi
 *   back                 the back key
 *   wait SECONDS         time passes
 * It prints what the app sends to the page and what the screen shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private String shown = "";

    @Test
    public void start() throws Exception {
        GateServer.start(new File(System.getProperty("gate.data", "stubs/gate")));
        new DeviceServer(System.getProperty("router.ssid", "home"), System.getProperty("router.password", "secret"))
                .start(Integer.getInteger("device.boot.port", 9909));
        Host.wifi(System.getProperty("wifi.ssid", "home"), System.getProperty("wifi.bssid", "aa:bb:cc:dd:ee:ff"),
                System.getProperty("wifi.ip", "127.0.0.5"));
        Host host = new Host(true);
        for (String line : Files.readAllLines(new File(System.getProperty("start.page", "stubs/page.txt")).toPath())) {
            String[] words = line.trim().split(" ", 2);
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (words[0].equals("wait")) {
                play(host, Long.parseLong(words[1]) * 1000);
            } else if (words[0].equals("answer")) {
                String[] answer = words[1].split(" ", 2);
                host.answers.put(answer[0], answer.length > 1 ? answer[1] : "");
            } else if (words[0].equals("wifi")) {
                String[] wifi = words[1].split(" ");
                Host.wifi(wifi[0], wifi[1], wifi[2]);
            } else if (words[0].equals("back")) {
                host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else {
                host.call(words[0], words.length > 1 ? words[1] : null);
            }
            play(host, 200);
        }
    }

    private void play(Host host, long millis) throws Exception {
        host.waitFor(millis, () -> {
            screen(host);
            return false;
        });
    }

    /** Prints the screen when it changes: the splash text, the loaded URL, an open dialog and a toast. */
    private void screen(Host host) {
        View splash = host.activity.findViewById(R.id.splash_ads);
        TextView countdown = host.activity.findViewById(R.id.splash_tv);
        Fragment fragment = host.activity.getFragmentManager().findFragmentByTag("dialog");
        Dialog dialog = ShadowDialog.getLatestDialog();
        String now = "screen: splash " + (splash.getVisibility() == View.VISIBLE ? "\"" + countdown.getText() + "\"" : "hidden")
                + ", web view " + host.loadedUrl()
                + (fragment != null && fragment.isAdded() ? ", update dialog open"
                : dialog != null && dialog.isShowing() ? ", wait dialog open" : "")
                + (ShadowToast.getLatestToast() != null ? ", toast " + ShadowToast.getTextOfLatestToast() : "");
        if (!now.equals(shown)) {
            shown = now;
            System.out.println(now);
        }
    }
}
