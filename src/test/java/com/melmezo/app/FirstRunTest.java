package com.melmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

/** Splash ad, permissions allowed, first run, push. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void splashCountsDownAndFirstRunLoadsTheDownloadedPage() throws Exception {
        Host.gate("ads:duration=3");
        Host host = new Host(true);
        View splash = host.activity.findViewById(R.id.splash_ads);
        assertTrue(host.waitFor(20000, () -> splash.getVisibility() == View.GONE && host.loadedUrl() != null));
        // Only the first three texts are compared, since later entries may also have been
        // recorded.
        assertEquals(List.of("2 跳过", "1 跳过", "0 跳过"), host.countdown.subList(0, 3));

        File index = new File(host.activity.getFilesDir(), "iyyapp/index.html");
        assertEquals("file://" + index.getAbsolutePath(), host.loadedUrl());
        assertTrue(index.isFile());
        assertTrue(((ImageView) host.activity.findViewById(R.id.splash_im)).getDrawable() != null);
        // Exactly one dialog was shown, and it has closed by this point.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertEquals("1", Host.prefs().getString("ASSET_VERSION_II", null));
        assertEquals("init", Host.prefs().getString("ISINIT", null));
        assertNotNull(IyyApplication.token);
        // The page receives the push token followed by "*0".
        assertEquals(IyyApplication.token + "*0", host.ask("getDeviceToken", null));
        // Exactly one log line under the PushAgent tag.
        assertEquals(1, ShadowLog.getLogsForTag("PushAgent").size());
    }
}
