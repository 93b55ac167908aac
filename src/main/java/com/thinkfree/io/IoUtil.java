/*
 * Stream and folder helpers: whole and partial copies, quiet closing, and recursive removal.
 */
package com.thinkfree.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtil {

    private static final int BUFF_SIZE = 8192;

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buff = new byte[BUFF_SIZE];
        int n;
        while ((n = in.read(buff)) > 0) {
            out.write(buff, 0, n);
        }
    }

    /**
     * Copies size bytes, or fewer when the input ends first.
     */
    public static void copyPartial(InputStream in, OutputStream out, int size) throws IOException {
        byte[] buff = new byte[BUFF_SIZE];
        int n;
        while (size > 0 && (n = in.read(buff, 0, Math.min(size, buff.length))) > 0) {
            out.write(buff, 0, n);
            size -= n;
        }
    }

    /**
     * Accepts null, and a failing close is ignored.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Deletes the file, or the folder with everything under it.
     */
    public static void rmdirs(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                rmdirs(child);
            }
        }
        file.delete();
    }
}
