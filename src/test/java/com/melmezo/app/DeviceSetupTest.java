package com.melmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melmezo.app.PlusPlugin.DataConvertUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceServer;

/** Wi-Fi and MQTT setup of a device through its own access point. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {

    @Test
    public void deviceApSetupSendsWifiAndMqttThenFinishesBackOnTheRouter() throws Exception {
        DeviceServer device = new DeviceServer("home", "secret").start(9909);
        Host.wifi("home", "aa:bb:cc:dd:ee:ff", "127.0.0.5");
        Host host = new Host(true);
        assertEquals("false", host.ask("hardInitCnf", ""));

        Host.wifi("iyytech-5C2A", "5c:cf:7f:00:00:01", "127.0.0.7");
        assertEquals("true", host.ask("hardInitCnf", ""));
        host.ask("hardRouterCnf", "{\"name\":\"home\",\"passwd\":\"secret\"}");
        assertTrue(host.waitFor(20000, () -> host.message("getHardUUID") != null));
        assertEquals(DataConvertUtil.bytesToHexString(device.netUUID), host.message("getHardUUID"));
        assertEquals("n:home]p:secret]", device.wifi);

        host.ask("confMqtt", "{\"host\":\"mqtt.app.example\",\"port\":1883,\"user\":\"hub\",\"passwd\":\"pw\"}");
        assertTrue(host.waitFor(20000, () -> device.mqtt != null));
        assertEquals("h:mqtt.app.example]o:1883]u:hub]p:pw]", device.mqtt);
        // Waits 1.5 s to show that the finish message is held back while the phone is still on the
        // device's access point.
        assertFalse(host.waitFor(1500, () -> host.message("hardCnfFinish") != null));
        Host.wifi("home", "aa:bb:cc:dd:ee:ff", "127.0.0.5");
        assertTrue(host.waitFor(3000, () -> host.message("hardCnfFinish") != null));
    }
}
