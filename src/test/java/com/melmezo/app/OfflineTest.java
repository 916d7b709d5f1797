package com.melmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Jobs 1 and 6 with the gate unreachable: the 6-second countdown, and the stored page. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @Test
    public void unreachableGateCountsDownFromSixAndLoadsTheStoredPage() throws Exception {
        Host host = new Host(false);
        TextView countdown = host.activity.findViewById(R.id.splash_tv);
        assertTrue(host.waitFor(5000, () -> countdown.getText().length() > 0));
        assertTrue(countdown.getText().toString().matches("[1-5] 跳过"));
        assertTrue(host.waitFor(5000, () -> host.loadedUrl() != null));
        assertEquals("file://" + new File(host.activity.getFilesDir(), "iyyapp").getAbsolutePath() + "/index.html",
                host.loadedUrl());
        assertEquals("init", Host.prefs().getString("ISINIT", null));
        assertTrue(host.waitFor(8000, () -> host.activity.findViewById(R.id.splash_ads).getVisibility() == View.GONE));
    }
}
