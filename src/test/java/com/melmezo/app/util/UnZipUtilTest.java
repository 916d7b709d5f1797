/*
 * Builds a zip in memory with a file, two folder entries and a nested file, and unzips it into a
 * folder that already holds a longer index.html. UnZipUtil.unzip must overwrite that file to its
 * new length, create the nested path and keep the empty img folder.
 */
package com.melmezo.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UnZipUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void unzipKeepsFoldersAndReplacesOldFiles() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<p>new</p>".getBytes(StandardCharsets.UTF_8));
            // Folder entries end in a slash. img has no files, so only its own entry can create
            // it.
            zip.putNextEntry(new ZipEntry("js/"));
            zip.putNextEntry(new ZipEntry("img/"));
            // js/lib has no entry of its own, so the unzip must create the missing parent folder.
            zip.putNextEntry(new ZipEntry("js/lib/app.js"));
            zip.write("go()".getBytes(StandardCharsets.UTF_8));
        }
        File zipFile = folder.newFile("web.zip");
        Files.write(zipFile.toPath(), bytes.toByteArray());
        File dir = folder.newFolder("iyyapp");
        // The old content is longer than the new, so a write that did not truncate would leave old
        // bytes at the end and fail the first check.
        Files.write(new File(dir, "index.html").toPath(), "<p>old, longer</p>".getBytes(StandardCharsets.UTF_8));

        UnZipUtil.unzip(zipFile.getPath(), dir.getPath());
        assertEquals("<p>new</p>", new String(Files.readAllBytes(new File(dir, "index.html").toPath()), StandardCharsets.UTF_8));
        assertEquals("go()", new String(Files.readAllBytes(new File(dir, "js/lib/app.js").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(dir, "img").isDirectory());
    }
}
