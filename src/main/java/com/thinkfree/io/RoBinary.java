/*
 * A read-only block of bytes that can be read many times: as a fresh input stream, byte by byte,
 * or copied out. Subclasses give the stream, the size and single bytes; the copies and writeTo are
 * built on the stream. The factories wrap a byte array or a file.
 */
package com.thinkfree.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class RoBinary {

    public abstract InputStream createInputStream();

    public abstract int getSize();

    public abstract byte get(int i);

    /**
     * Releases what the binary holds; nothing by default.
     */
    public void close() {
    }

    public byte[] copyToBytes() {
        return copyToBytes(0, getSize());
    }

    /**
     * Reads size bytes from start; a range that runs past the end gives the bytes up to the end.
     */
    public byte[] copyToBytes(int start, int size) {
        InputStream in = createInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            in.skip(start);
            IoUtil.copyPartial(in, out, size);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IoUtil.close(in);
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        InputStream in = createInputStream();
        try {
            IoUtil.copy(in, out);
        } finally {
            IoUtil.close(in);
        }
    }

    public static RoBinary createByteArrayBinary(final byte[] bytes) {
        return new RoBinary() {
            public InputStream createInputStream() {
                return new ByteArrayInputStream(bytes);
            }

            public int getSize() {
                return bytes.length;
            }

            public byte get(int i) {
                return bytes[i];
            }
        };
    }

    public static FileRoBinary createFileRoBinary(File file) {
        return new FileRoBinary(file);
    }
}
