/*
 * Reads an input stream to its end in 4 KB chunks and decodes the whole result as UTF-8; the
 * stream itself is left open.
 */
package com.raltatia.datacollection.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

    /**
     * The whole stream as UTF-8 text.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        // Decoding happens only after every byte is collected, so a multi-byte character split
        // across two chunks still decodes correctly.
        return bytes.toString("UTF-8");
    }
}
