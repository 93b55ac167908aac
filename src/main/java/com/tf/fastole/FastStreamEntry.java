/*
 * Represents an OLE stream as a regular cache file: each createInputStream call opens a fresh
 * seekable stream on the file, and close releases the binary made at construction.
 */
package com.tf.fastole;

import com.tf.base.Debug;
import com.tf.io.SeekableFileInputStream;
import com.thinkfree.io.RoBinary;
import com.thinkfree.ole.StreamEntry;

import java.io.File;
import java.io.InputStream;

class FastStreamEntry extends AbstractFastEntry implements StreamEntry {
    private RoBinary binary = null;
    
    FastStreamEntry(File entryFile, FastStorageEntry parent) {
        super(entryFile, parent);
        binary = RoBinary.createFileRoBinary(entryFile);
    }
    
    public InputStream createInputStream() {
    	if(Debug.isDebug()) Debug.println("FastStreamEntry.createInputStream", "on " + entryFile);
		
		return new SeekableFileInputStream(entryFile);
    }
    
    public int getSize() {
        // The cache file holds exactly the stream's bytes, so its length is the stream size.
        return (int) entryFile.length();
    }
    
    public boolean isStream() {
    	return true;
    }
    
    public String toString() {
    	return getNameEncoded();
    }
	
	@Override
	public RoBinary getBinary() {
		return binary;
	}
	
	public void close() {
		if (binary != null)
			binary.close();
	}

}
