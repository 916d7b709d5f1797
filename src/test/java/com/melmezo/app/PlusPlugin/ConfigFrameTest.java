/*
 * Checks the byte frames that RouteConfig and MqttConfig build, and how validDataPre judges the
 * device's reply, with CRC8Utils as the checksum. A frame is a two-byte token, a two-byte cmd, a
 * two-byte total length, the CRC-8 of the payload at byte 6, and then the payload. reply builds a
 * well-formed answer, which each test then alters or checks.
 */
package com.melmezo.app.PlusPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.melmezo.app.util.CRC8Utils;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The 9908 frames: CRC-8, RouteConfig and MqttConfig framing, and the checks of the device's reply. */
public class ConfigFrameTest {

    @Test
    public void crc8IsMaximOverTheGivenRange() {
        byte[] data = "xx123456789".getBytes(StandardCharsets.US_ASCII);
        // Starting at offset 2 skips the two x bytes, so the CRC covers exactly the nine check
        // digits, whose CRC-8/MAXIM value is 0xA1. A zero length gives 0.
        assertEquals((byte) 0xA1, CRC8Utils.calcCrc8(data, 2, 9));
        assertEquals(0, CRC8Utils.calcCrc8(data, 2, 0));
    }

    @Test
    public void routeConfigFrameCarriesTokenCmdLengthCrcAndPayload() {
        RouteConfig config = new Gson().fromJson("{\"name\":\"home\",\"passwd\":\"secret\"}", RouteConfig.class);
        byte[] frame = config.sendHasCrc8Data();
        byte[] payload = "n:home]p:secret]".getBytes(StandardCharsets.UTF_8);
        // The payload n:home]p:secret] is 16 bytes, so the frame is 23 bytes and its length field
        // holds 0, 23.
        assertEquals(7 + payload.length, frame.length);
        assertArrayEquals(new byte[]{0, 1, 0, (byte) frame.length}, Arrays.copyOfRange(frame, 2, 6));
        assertEquals(CRC8Utils.calcCrc8(payload, 0, payload.length), frame[6]);
        assertArrayEquals(payload, Arrays.copyOfRange(frame, 7, frame.length));
        byte[] other = new RouteConfig().sendHasCrc8Data();
        // A second config gets another token, compared through the first two bytes.
        assertNotEquals(Arrays.toString(Arrays.copyOf(frame, 2)), Arrays.toString(Arrays.copyOf(other, 2)));
    }

    @Test
    public void replyMustEchoTokenAndCmdWithAGoodCrc() {
        RouteConfig config = new Gson().fromJson("{\"name\":\"home\",\"passwd\":\"secret\"}", RouteConfig.class);
        byte[] frame = config.sendHasCrc8Data();
        byte[] reply = reply(frame);
        assertTrue(config.validDataPre(reply));
        // A valid reply also stores its eight body bytes as the hex netUUID.
        assertEquals("0102030405060708", config.getNetUUID());

        // Each altered copy breaks exactly one rule: the CRC, the echoed token, the 0x80 bit on
        // the cmd's high byte, and a length of 6, which is shorter than the 7-byte header.
        byte[] badCrc = reply.clone();
        badCrc[6] ^= 1;
        byte[] otherToken = reply.clone();
        otherToken[1] ^= 1;
        byte[] noHighBit = reply.clone();
        noHighBit[2] = 0;
        byte[] shortLength = reply.clone();
        shortLength[5] = 6;
        // noBody has length 7 and CRC 0, the CRC of an empty body, so its only fault is having no
        // body.
        byte[] noBody = reply.clone();
        noBody[5] = 7;
        noBody[6] = 0;
        for (byte[] wrong : new byte[][]{badCrc, otherToken, noHighBit, shortLength, noBody}) {
            assertFalse(config.validDataPre(wrong));
        }
    }

    @Test
    public void mqttConfigIsCmdTwoAndChecksItsOwnReply() {
        MqttConfig config = new Gson().fromJson("{\"host\":\"h.example\",\"port\":1883,\"user\":\"u\",\"passwd\":\"p\"}",
                MqttConfig.class);
        byte[] frame = config.sendHasCrc8Data();
        // Byte 3 is the cmd's low byte, which is 2 for MQTT settings.
        assertEquals(2, frame[3]);
        assertEquals("h:h.example]o:1883]u:u]p:p]", new String(frame, 7, frame.length - 7, StandardCharsets.UTF_8));
        assertTrue(config.validDataPre(reply(frame)));
        RouteConfig route = new RouteConfig();
        // A reply that echoes another config's token is rejected, so each config accepts only its
        // own reply.
        assertFalse(config.validDataPre(reply(route.sendHasCrc8Data())));
    }

    /** The device's answer: the token, cmd | 0x8000, length 15, the CRC-8 and the netUUID 01..08. */
    private static byte[] reply(byte[] frame) {
        // Byte 2 gets 0x80 so that the cmd reads as cmd | 0x8000. Byte 5 is the total length 15,
        // which is 7 header bytes plus 8 body bytes.
        byte[] reply = {frame[0], frame[1], (byte) (frame[2] | 0x80), frame[3], 0, 15, 0, 1, 2, 3, 4, 5, 6, 7, 8};
        // The CRC is taken over the body at bytes 7 to 14 and is written only after the body is in
        // place.
        reply[6] = CRC8Utils.calcCrc8(reply, 7, 8);
        return reply;
    }
}
