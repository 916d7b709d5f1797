/*
 * Stores asset version "0" so that the gate's newer version brings up the update dialog, then taps
 * cancel. It checks that the app loads the local index.html URL without unpacking anything, and
 * that the stored version stays "0".
 */
package com.melmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Asset update: 取消 keeps the stored page and version. */
@RunWith(RobolectricTestRunner.class)
public class AssetUpdateCancelTest {

    @Test
    public void cancelLoadsTheOldPage() throws Exception {
        Host.prefs().edit().putString("ASSET_VERSION_II", "0").commit();
        Host.gate();
        Host host = new Host(true);
        assertTrue(host.waitFor(10000, () -> host.updateDialogView() != null));
        host.updateDialogView().findViewById(R.id.update_group_cancle).performClick();
        // Waits for both the page load and the dialog closing, allowing longer than for the dialog
        // to appear.
        assertTrue(host.waitFor(20000, () -> host.loadedUrl() != null && host.updateDialogView() == null));
        File index = new File(host.activity.getFilesDir(), "iyyapp/index.html");
        assertEquals("file://" + index.getAbsolutePath(), host.loadedUrl());
        // The loaded URL names a file that does not exist, because nothing was downloaded.
        assertFalse(index.exists());
        assertEquals("0", Host.prefs().getString("ASSET_VERSION_II", null));
    }
}
