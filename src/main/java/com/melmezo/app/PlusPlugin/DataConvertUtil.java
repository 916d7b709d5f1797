/*
 * Turns bytes into lower-case hex text, which MD5Util uses for its digests.
 */
package com.melmezo.app.PlusPlugin;

public class DataConvertUtil {

    /**
     * Two lower-case hex digits a byte.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // For example, byte -1 gives "ff" and byte 10 gives "0a".
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
