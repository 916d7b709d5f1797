/*
 * Carries router credentials to the device and parses its reply: the request body is the text
 * n:<name>]p:<passwd>] after a 7-byte header, and a valid reply yields the device's netUUID.
 */
package com.melmezo.app.PlusPlugin;

import java.util.Arrays;

public class RouteConfig extends BaseConfig {

    private String name;
    private String passwd;
    private String netUUID;
    private int len = 0;
    private short cmd = 1;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public String getNetUUID() {
        return netUUID;
    }

    public void setNetUUID(String netUUID) {
        this.netUUID = netUUID;
    }

    @Override
    public int getSendLen() {
        // While len is 0 the size is computed as header plus payload; e.g. name "ab" and passwd
        // "cd" give "n:ab]p:cd]", which is 10 bytes, so 17.
        if (len == 0)
            return String.format("n:%s]p:%s]", name, passwd).getBytes().length + 7;
        return len;
    }

    @Override
    public int getReadLen() {
        return 0;
    }

    @Override
    public void prepareData() {

        // putHeader takes the command and the total length, and the UTF-8 payload is copied in
        // after the header at offset 7.
        int len = getSendLen();
        putHeader(cmd, len);

        try {
            System.arraycopy(
                    String.format("n:%s]p:%s]", name, passwd).getBytes("UTF-8"),0, data,
                    7,len - 7);
        }catch (Exception ex) {
        }

    }

    @Override
    public boolean validData(byte[] readBuffer) {
        boolean valid = false;

        // The reply must echo the token and the cmd with its high bit set; cmd 1 becomes 0x8001.
        if (echoes(readBuffer, cmd)) {
            // The body must hold at least 8 bytes; bytes 7 to 14 become the netUUID as hex.
            int bodyLen = frameLen(readBuffer) - 7;
            if (bodyLen >= 8) {
                setNetUUID(DataConvertUtil.bytesToHexString(Arrays.copyOfRange(
                        readBuffer,7,15)));
                valid = true;
            }
        }

        return valid;
    }

    @Override
    public String toString() {
        return "RouteConfig{" +
                "name='" + name + '\'' +
                ", passwd='" + passwd + '\'' +
                ", netUUID='" + netUUID + '\'' +
                ", len=" + len +
                ", cmd=" + cmd +
                '}';
    }
}
