package com.melmezo.app.PlusPlugin;

import com.melmezo.app.util.CRC8Utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A frame of the 9908 protocol: bytes 0-1 token, 2-3 cmd, 4-5 total length, 6 the CRC-8 of the
 * payload, which starts at byte 7. The device echoes the token in its reply.
 */
public abstract class BaseConfig {

    private static final AtomicInteger nextToken = new AtomicInteger();

    protected byte[] data;
    protected short token = (short) nextToken.incrementAndGet();

    public abstract int getSendLen();

    public abstract int getReadLen();

    public abstract void prepareData();

    public abstract boolean validData(byte[] readBuffer);

    /** Writes bytes 0-5: the token, the cmd and the frame's length, each big-endian. */
    protected void putHeader(short cmd, int len) {
        data[0] = (byte) (token >> 8);
        data[1] = (byte) (token & 0xFF);
        data[2] = (byte) (cmd >> 8);
        data[3] = (byte) (cmd & 0xFF);
        data[4] = (byte) (len >> 8);
        data[5] = (byte) (len & 0xFF);
    }

    /** Whether the reply echoes the token and the cmd with its high bit set. */
    protected boolean echoes(byte[] readBuffer, short cmd) {
        return readBuffer[0] == (byte) (token >> 8) &&
                readBuffer[1] == (byte) (token & 0xFF) &&
                readBuffer[2] == (byte) (cmd >> 8 | 0x80) &&
                readBuffer[3] == (byte) (cmd & 0xFF);
    }

    /** The frame's total length, bytes 4-5, big-endian. */
    static int frameLen(byte[] frame) {
        return ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
    }

    public byte[] sendHasCrc8Data() {
        data = new byte[getSendLen()];
        prepareData();
        data[6] = CRC8Utils.calcCrc8(data, 7, data.length - 7);
        return data;
    }

    /**
     * Checks the reply's CRC-8 over its payload, the length taken from bytes 4-5, before the
     * config's own check.
     */
    public boolean validDataPre(byte[] readBuffer) {
        int len = frameLen(readBuffer);
        if (len < 7 || len > readBuffer.length) {
            return false;
        }
        return CRC8Utils.calcCrc8(readBuffer, 7, len - 7) == readBuffer[6] && validData(readBuffer);
    }
}
