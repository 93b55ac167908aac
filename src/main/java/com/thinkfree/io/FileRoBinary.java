/*
 * A read-only binary backed by a file; every stream opened on it is seekable.
 */
package com.thinkfree.io;

import com.tf.io.SeekableFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FileRoBinary extends RoBinary {

    private File file;

    public FileRoBinary(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public InputStream createInputStream() {
        // Each call opens its own file handle, so streams on the same binary keep separate
        // positions.
        return new SeekableFileInputStream(file);
    }

    public int getSize() {
        return (int) file.length();
    }

    public byte get(int i) {
        try {
            // Opens and closes the file for every byte. An index past the end makes readByte throw
            // EOFException, which, like any IOException, is rethrown as RuntimeException.
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                raf.seek(i);
                return raf.readByte();
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
