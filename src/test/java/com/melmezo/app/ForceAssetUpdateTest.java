/*
 * Sets the gate's isForceUpdateAsset so that, with stored version "0", the app downloads and
 * unpacks the assets, stores version "1" and loads the page without any dialog being clicked.
 */
package com.melmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** isForceUpdateAsset downloads the newer assets without asking. */
@RunWith(RobolectricTestRunner.class)
public class ForceAssetUpdateTest {

    @Test
    public void forcedAssetUpdateDownloadsAtOnce() throws Exception {
        Host.prefs().edit().putString("ASSET_VERSION_II", "0").commit();
        Host.gate("version:isForceUpdateAsset=true");
        Host host = new Host(true);
        // No dialog is touched, so the page load must follow from the forced update alone.
        assertTrue(host.waitFor(10000, () -> host.loadedUrl() != null));
        assertTrue(new File(host.activity.getFilesDir(), "iyyapp/index.html").isFile());
        assertEquals("1", Host.prefs().getString("ASSET_VERSION_II", null));
    }
}
