/*
 * Drains an InputStream into a UTF-8 string, copying it in 4096-byte chunks until read returns -1.
 * An empty stream gives an empty string.
 */
package com.calravik.retail.android.internal.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IO {
    private IO() {
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8. The caller closes the stream.
     */
    public static String inputStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = is.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Malformed byte sequences are replaced rather than reported as an error.
        return out.toString("UTF-8");
    }
}
