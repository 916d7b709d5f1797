/*
 * Seeds stored asset version "0" and waits for the update dialog. It checks that the buttons are
 * shown and the progress bar hidden, then clicks confirm and expects the bar to appear, the new
 * assets to be unpacked to iyyapp/index.html, that file to be loaded and version "1" to be stored.
 */
package com.melmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A newer asset version asks first; 确定 downloads, unpacks and loads it. */
@RunWith(RobolectricTestRunner.class)
public class AssetUpdateTest {

    @Test
    public void sureDownloadsTheNewerAssets() throws Exception {
        Host.prefs().edit().putString("ASSET_VERSION_II", "0").commit();
        Host.gate();
        Host host = new Host(true);
        assertTrue(host.waitFor(10000, () -> host.updateDialogView() != null));
        View dialog = host.updateDialogView();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_group).getVisibility());
        // INVISIBLE rather than GONE, so the bar keeps its layout space before the download shows
        // it.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.number_progress).getVisibility());
        // The buttons' two shaded bands are drawn on every draw, not only the first.
        int[] bands = {0};
        // This Canvas subclass counts drawRect calls instead of drawing; two draws of two bands
        // each give 2 + 2 = 4.
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                bands[0]++;
            }
        };
        dialog.findViewById(R.id.update_group_sure).draw(canvas);
        dialog.findViewById(R.id.update_group_sure).draw(canvas);
        assertEquals(4, bands[0]);
        dialog.findViewById(R.id.update_group_sure).performClick();
        // Checked straight after the click with no pump, so the bar must be shown within the click
        // handling itself.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.number_progress).getVisibility());

        assertTrue(host.waitFor(10000, () -> host.loadedUrl() != null));
        File index = new File(host.activity.getFilesDir(), "iyyapp/index.html");
        assertEquals("file://" + index.getAbsolutePath(), host.loadedUrl());
        assertTrue(index.isFile());
        assertEquals("1", Host.prefs().getString("ASSET_VERSION_II", null));
    }
}
