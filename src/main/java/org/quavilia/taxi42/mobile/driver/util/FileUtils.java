package org.quavilia.taxi42.mobile.driver.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    /**
     * A file of that name directly in the app's cache directory, which GenericFileProvider shares.
     */
    public static File makeFile(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }

    /**
     * Writes a zip archive holding the text, UTF-8 encoded, as its one entry.
     */
    public static void zipStringToFile(File file, String content, String entryName) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }
}
