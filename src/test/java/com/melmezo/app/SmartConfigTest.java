package com.melmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melmezo.app.PlusPlugin.DataConvertUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceServer;

/** Esptouch smart config, and its cancel. */
@RunWith(RobolectricTestRunner.class)
public class SmartConfigTest {

    @Test
    public void smartConfigFindsTheDeviceAndCancelStopsARun() throws Exception {
        DeviceServer device = new DeviceServer("home", "secret").start(9909);
        Host.wifi("home", "aa:bb:cc:dd:ee:ff", "127.0.0.5");
        Host host = new Host(true);
        // A wrong password gets no answer; the run would go on for its whole time-out but for the cancel.
        assertEquals("ok", host.ask("startSmartConf", "{\"name\":\"home\",\"passwd\":\"wrong\"}"));
        assertFalse(host.waitFor(1500, () -> host.message("getHardUUID") != null));
        assertEquals("ok", host.ask("cancelSmartConf", ""));

        assertEquals("ok", host.ask("startSmartConf", "{\"name\":\"home\",\"passwd\":\"secret\"}"));
        assertTrue(host.waitFor(10000, () -> host.message("getHardUUID") != null));
        assertEquals(DataConvertUtil.bytesToHexString(device.netUUID), host.message("getHardUUID"));
    }
}
