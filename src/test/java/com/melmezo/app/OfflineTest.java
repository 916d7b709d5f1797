/*
 * Starts MainActivity through Host with no gate reachable and checks three things: the stored page
 * under files/iyyapp is loaded, the ISINIT flag is saved, and the splash counts down before it
 * hides.
 */
package com.melmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** With the gate unreachable: the 6-second countdown, and the stored page. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @Test
    public void unreachableGateCountsDownFromSixAndLoadsTheStoredPage() throws Exception {
        Host host = new Host(false);
        assertTrue(host.waitFor(20000, () -> host.loadedUrl() != null));
        assertEquals("file://" + new File(host.activity.getFilesDir(), "iyyapp").getAbsolutePath() + "/index.html",
                host.loadedUrl());
        assertEquals("init", Host.prefs().getString("ISINIT", null));
        assertTrue(host.waitFor(20000, () -> host.activity.findViewById(R.id.splash_ads).getVisibility() == View.GONE));
        // The first countdown text shows 5 and the sixth shows 0, which makes six one-second
        // ticks.
        assertEquals("5 跳过", host.countdown.get(0));
        assertEquals("0 跳过", host.countdown.get(5));
    }
}
