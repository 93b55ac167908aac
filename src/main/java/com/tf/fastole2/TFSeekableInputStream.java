/*
 * Adapts a VirtualStream to the InputStream and ISeekable contracts by keeping its own int read
 * position and passing it to the stream's position-based reads. Reads advance the position only by
 * the count actually returned, while skip, seek and reset move it without reading or checking
 * bounds, so later reads beyond the end simply get -1.
 */
package com.tf.fastole2;

import com.tf.io.ISeekable;

import java.io.IOException;
import java.io.InputStream;

public class TFSeekableInputStream extends InputStream implements ISeekable {
	private VirtualStream virtualStream;
	private int pointer;
	/**
	 * -1 means no mark has been set, which makes reset do nothing.
	 */
	private long markPos = -1;
	
	public TFSeekableInputStream(VirtualStream vs) {
		virtualStream = vs;
		pointer = 0;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		int res = virtualStream.readByteToInt(pointer);
		if (res != VirtualStream.END_OF_STREAM) {
			pointer++;
		}
		return res;
	}
	
	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int res = virtualStream.readBytes(pointer, b, off, len);
		if (res != VirtualStream.END_OF_STREAM) {
			pointer += res;
		}
		return res;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#skip(long)
	 */
	public long skip(long n) {
		pointer += n;
		return n;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException {
		// Becomes negative once skip or seek has moved the position past the end of the stream.
		return  virtualStream.getVirtualStreamSize() - pointer;
	}

	public void close() throws IOException {
		virtualStream.close();
	}

	public boolean markSupported() {
		return true;
	}

	public void mark(int readlimit) {
		markPos = pointer;
	}
	
	public synchronized void reset() throws IOException {
		if(markPos >= 0)
		      seek(markPos);
	}

	public long getPointer() throws IOException {
		return pointer;
	}

	public void seek(long pos) throws IOException {
		pointer = (int)pos;
	}
	
	public int size() {
		return virtualStream.getVirtualStreamSize();
	}
}
