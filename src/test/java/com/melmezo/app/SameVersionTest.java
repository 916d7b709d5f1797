/*
 * Saves asset version 1 before the activity starts, so the stored version matches the gate's. It
 * then checks that the stored page URL loads without any zip being unpacked and that no dialog or
 * update dialog shows. A recreated activity must load a page again.
 */
package com.melmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Update's choice: the stored asset version is the gate's, so the stored page loads at once, again when recreated. */
@RunWith(RobolectricTestRunner.class)
public class SameVersionTest {

    @Test
    public void sameVersionLoadsTheStoredPageWithoutDownloading() throws Exception {
        Host.prefs().edit().putString("ASSET_VERSION_II", "1").commit();
        Host.gate();
        Host host = new Host(true);
        assertTrue(host.waitFor(10000, () -> host.loadedUrl() != null));
        File index = new File(host.activity.getFilesDir(), "iyyapp/index.html");
        assertEquals("file://" + index.getAbsolutePath(), host.loadedUrl());
        // index.html is absent because nothing was downloaded or unzipped, yet its URL is loaded
        // all the same.
        assertFalse(index.exists());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertNull(host.updateDialogView());
        // recreate returns a new MainActivity, so its own web view is checked.
        MainActivity again = host.controller.recreate().get();
        assertTrue(host.waitFor(10000, () -> shadowOf(again.webView).getLastLoadedUrl() != null));
    }
}
