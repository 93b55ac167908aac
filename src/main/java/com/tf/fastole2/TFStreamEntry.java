/*
 * Wraps a stream node of the compound file tree around a RoBinary that holds its bytes, hands out
 * input streams over that binary and closes it together with the entry.
 */
package com.tf.fastole2;

import com.thinkfree.io.RoBinary;
import com.thinkfree.ole.StorageEntry;
import com.thinkfree.ole.StreamEntry;

import java.io.InputStream;

/**
 * A Entry implementation of Stream_Object.<p>
 * 
 */
public class TFStreamEntry extends TFEntry implements StreamEntry {
   
    private RoBinary binary;

    /**
     * Constructor
     */
    TFStreamEntry(StructuredStorageDirectoryEntry entry, StorageEntry parent, RoBinary binary) {
        super(entry, parent);
        this.binary = binary;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isStream() {
       return true;
    }

    /**
     * {@inheritDoc}
     */
    public InputStream createInputStream() {
        // Returns null when there is no binary or when creating the stream throws; the error is
        // only printed.
        InputStream srcIS = null;
        if (binary != null) {
            try {
                srcIS = binary.createInputStream();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return srcIS;    
    }
    
    public RoBinary getBinary() {
    	return binary;
    }
    
    public void close(){
    	if (binary != null) {
    		binary.close();
    	}
    }

	public int getSize() {
		// Size as recorded in the directory entry, not read from the binary.
		return entry.size;
	}
}
