/*
 * Builds the frame that sends an MQTT broker's host, port, user and password to a device, and
 * accepts a reply that echoes its token and cmd.
 */
package com.melmezo.app.PlusPlugin;

/**
 * MQTT config frame, laid out as RouteConfig with cmd 2. The payload is
 * "h:<host>]o:<port>]u:<user>]p:<passwd>]" from byte 7.
 */
public class MqttConfig extends BaseConfig {

    private String host;
    private int port;
    private String user;
    private String passwd;
    private short cmd = 2;

    private String payload() {
        return String.format("h:%s]o:%d]u:%s]p:%s]", host, port, user, passwd);
    }

    @Override
    public int getSendLen() {
        // The payload's bytes in the default charset plus the 7 header bytes; for example,
        // "h:a]o:1]u:b]p:c]" gives 16 + 7 = 23.
        return payload().getBytes().length + 7;
    }

    @Override
    public int getReadLen() {
        return 0;
    }

    @Override
    public void prepareData() {
        // The fields must not change between allocation and this call, or the length written here
        // will not match the array.
        putHeader(cmd, getSendLen());
        byte[] body = payload().getBytes();
        System.arraycopy(body, 0, data, 7, body.length);
    }

    @Override
    public boolean validData(byte[] readBuffer) {
        return echoes(readBuffer, cmd);
    }
}
