package com.melmezo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Another app version asks; 确定 downloads the apk and starts its install. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Test
    public void sureDownloadsAndInstallsTheApk() throws Exception {
        File gate = Host.gate("version:currentAppVersion=2.0.0");
        Host host = new Host(true);
        assertTrue(host.waitFor(10000, () -> host.updateDialogView() != null));
        host.updateDialogView().findViewById(R.id.update_group_sure).performClick();
        // A one-element array lets the lambda keep the intent it found from one poll to the next.
        Intent[] install = new Intent[1];
        assertTrue(host.waitFor(10000, () -> {
            // Each started activity comes off the queue once, so the intent is stored when seen
            // rather than looked up again later.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) {
                install[0] = started;
            }
            return install[0] != null;
        }));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertArrayEquals(Files.readAllBytes(new File(gate, "melmezo.apk").toPath()),
                Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
    }
}
