package com.melmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A gate that answers the version check with an error gives the stored page; an ad of no duration hides. */
@RunWith(RobolectricTestRunner.class)
public class GateErrorTest {

    @Test
    public void versionCheckErrorLoadsTheStoredPage() throws Exception {
        assertTrue(new File(Host.gate("ads:duration=0"), "version.properties").delete());
        Host host = new Host(true);
        assertTrue(host.waitFor(10000, () -> host.loadedUrl() != null));
        assertEquals("file://" + new File(host.activity.getFilesDir(), "iyyapp").getAbsolutePath() + "/index.html",
                host.loadedUrl());
        assertEquals(null, Host.prefs().getString("ASSET_VERSION_II", null));
        assertTrue(host.waitFor(10000, () -> host.activity.findViewById(R.id.splash_ads).getVisibility() == View.GONE));
    }
}
