/*
 * Gives the gate a fileMd5 that does not match its zip. The activity must still load the stored
 * page URL, leave iyyapp/index.html unwritten, and save no asset version.
 */
package com.melmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** An asset zip whose MD5 is not the gate's fileMd5 is not unpacked. */
@RunWith(RobolectricTestRunner.class)
public class WrongMd5Test {

    @Test
    public void wrongMd5LoadsTheOldPageAndStoresNothing() throws Exception {
        Host.gate("version:fileMd5=0123456789abcdef0123456789abcdef");
        Host host = new Host(true);
        assertTrue(host.waitFor(10000, () -> host.loadedUrl() != null));
        File index = new File(host.activity.getFilesDir(), "iyyapp/index.html");
        assertEquals("file://" + index.getAbsolutePath(), host.loadedUrl());
        // The mismatched zip is never unpacked, so the page file does not exist even though its
        // URL was loaded.
        assertFalse(index.exists());
        assertNull(Host.prefs().getString("ASSET_VERSION_II", null));
    }
}
