/*
 * Extracts a zip archive, given as a path or a stream, into a directory, creating folders as
 * entries need them and copying each file entry through one 8 KB buffer.
 */
package com.melmezo.app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipUtil {

    public static void unzip(String zipPath, String dir) throws IOException {
        try (InputStream in = new FileInputStream(zipPath)) {
            unzip(in, dir);
        }
    }

    /**
     * 解压到dir下，保留目录结构
     */
    public static void unzip(InputStream inputStream, String dir) throws IOException {
        File root = new File(dir);
        ZipInputStream zip = new ZipInputStream(inputStream);
        ZipEntry entry;
        byte[] buffer = new byte[8192];
        while ((entry = zip.getNextEntry()) != null) {
            // Entry names are resolved under root as they stand; for example, "iyyapp/index.html"
            // becomes dir/iyyapp/index.html.
            File target = new File(root, entry.getName());
            if (entry.isDirectory()) {
                target.mkdirs();
                continue;
            }
            // A file entry can come without a separate directory entry for its parent folders.
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                int len;
                // Returns -1 at the end of the current entry, not at the end of the whole archive.
                while ((len = zip.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
        }
        // Also closes the caller's stream.
        zip.close();
    }
}
