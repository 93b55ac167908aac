/*
 * An input stream over a file that can seek, and mark and reset, through a RandomAccessFile.
 */
package com.tf.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Every call goes to one read-only RandomAccessFile, so read, skip, mark, reset and seek all move
 * the same file pointer.
 */
public class SeekableFileInputStream extends InputStream implements ISeekable {
	private RandomAccessFile raf;
	private long markPos = -1;

	/**
	 * A missing file becomes a RuntimeException.
	 */
	public SeekableFileInputStream(File file) {
		try {
			raf = new RandomAccessFile(file, "r");
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public int read() throws IOException {
		return raf.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return raf.read(b, off, len);
	}

	public long skip(long n) throws IOException {
		// Clamped to what is left: with length 100 and pointer 90, skip(20) moves 10, and a
		// negative n moves 0.
		long skip = Math.max(0, Math.min(n, raf.length() - raf.getFilePointer()));
		raf.seek(raf.getFilePointer() + skip);
		return skip;
	}

	public int available() throws IOException {
		// The bytes left before the end, cast to int.
		return (int) (raf.length() - raf.getFilePointer());
	}

	public void close() throws IOException {
		raf.close();
	}

	public boolean markSupported() {
		return true;
	}

	public void mark(int readlimit) {
		try {
			// The readlimit is ignored, so reset can return to this position from any distance.
			markPos = raf.getFilePointer();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void reset() throws IOException {
		// markPos starts at -1, so a reset before any mark fails here.
		if (markPos < 0) {
			throw new IOException("mark not set");
		}
		raf.seek(markPos);
	}

	public long getPointer() throws IOException {
		return raf.getFilePointer();
	}

	public void seek(long pos) throws IOException {
		raf.seek(pos);
	}
}
