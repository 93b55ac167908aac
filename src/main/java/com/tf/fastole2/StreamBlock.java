/*
 * Copies one stream entry's content to the output in 8 KB chunks, then pads it with zero bytes so
 * it fills whole sectors.
 */
package com.tf.fastole2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class StreamBlock 
		extends AbstractBlock {
	private static final int BUFF_SIZE = 8192;
	
	private TFStreamEntry streamEntry;

	StreamBlock(TFStreamEntry streamEntry, int paddingBytes) {
		super( paddingBytes );
		this.streamEntry = streamEntry;
	}

	/**
	 * The input is always closed in finally, and close failures are only printed. Any other
	 * failure is printed and rethrown.
	 */
	public void writeTo(OutputStream os) throws Exception {
		InputStream is = null;	
		try{
			byte[] buff = new byte[BUFF_SIZE];
			is = streamEntry.createInputStream();
			int numRead;
			while(true) {
				numRead = is.read(buff);
				if (numRead < 0) {
					break;
				}
				os.write(buff, 0, numRead);
			}
			writePaddingByte(os, (byte)0);
		}catch(Exception t){
			t.printStackTrace();
			throw t;
		} finally {
			if ( is != null ){
				try{
					is.close();
				}catch(IOException ie){
					ie.printStackTrace();
				}
			}
		}
	}

	public void logBlock() {
		System.out.println("[StreamBlock] " + streamEntry.getName() + ", size: " + streamEntry.getSize() + ", padding: " + paddingBytes);
	}
}
