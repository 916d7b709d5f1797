package com.melmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.DeviceServer;
import standin.GateServer;

/** The gateway bin is downloaded, checked and flashed through the bootloader. */
@RunWith(RobolectricTestRunner.class)
public class GatewayUpdateTest {

    @Test
    public void updateGateFlashesTheImage() throws Exception {
        File gate = Host.gate();
        DeviceServer device = new DeviceServer("home", "secret").start(9911);
        Host host = new Host(true);
        assertTrue(host.waitFor(10000, () -> host.loadedUrl() != null));
        byte[] bin = Files.readAllBytes(new File(gate, "gateway.bin").toPath());
        String cfg = "{\"ip\":\"127.0.0.1\",\"port\":9911,\"version\":\"2\",\"downUrl\":"
                + "\"https://gate.app.example/files/gateway.bin\",\"md5\":\"";
        // A bin whose MD5 is not the given one is not flashed, and the dialog closes with a notice.
        host.ask("updateGate", cfg + "0123456789abcdef0123456789abcdef\"}");
        assertTrue(host.waitFor(10000, () -> "更新失败,请稍后再试".equals(ShadowToast.getTextOfLatestToast())
                && host.updateDialogView() == null));

        // The page may ask again after 5 s; a connection lost mid-flash starts the flash again from the top.
        host.waitFor(5000, () -> false);
        device.dropAfter = 8;
        host.ask("updateGate", cfg + GateServer.md5(bin) + "\"}");
        assertTrue(host.waitFor(10000, () -> host.updateDialogView() != null));
        assertTrue(host.waitFor(20000, () -> device.flashedMd5 != null && host.updateDialogView() == null));
        assertEquals(GateServer.md5(Arrays.copyOfRange(bin, 0x4000, bin.length)), device.flashedMd5);
        assertEquals(((bin[0x4001] & 0xFF) << 8) | (bin[0x4002] & 0xFF), device.appAddress);
    }
}
