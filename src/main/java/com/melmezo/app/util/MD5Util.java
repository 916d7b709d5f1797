/*
 * Computes the MD5 of a UTF-8 string or of a file's contents as lower-case hex through
 * DataConvertUtil, and returns an empty string on any failure.
 */
package com.melmezo.app.util;

import com.melmezo.app.PlusPlugin.DataConvertUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Util {

    /**
     * 字符串的MD5，小写十六进制
     */
    public static String MD5(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return DataConvertUtil.bytesToHexString(md.digest(value.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            // Callers can tell a failure only by this empty result.
            return "";
        }
    }

    /**
     * 文件的MD5，小写十六进制；读取失败返回""
     */
    public static String fileToMD5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            // Reads 8 KB at a time, so a large file is never held whole in memory; only the bytes
            // actually read are fed to the digest.
            while ((len = in.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            return DataConvertUtil.bytesToHexString(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
