/*
 * Shared base for cached entries: each wraps a file or directory in the on-disk cache, plus its
 * parent storage, and decodes the URL-encoded file name back into the entry name.
 */
package com.tf.fastole;

import com.thinkfree.ole.StorageEntry;

import java.io.File;

abstract class AbstractFastEntry {
    
    protected File entryFile = null;
    
    protected FastStorageEntry parent = null;
    
    
    AbstractFastEntry(File entryFile, FastStorageEntry parent) {
        this.entryFile = entryFile;
        this.parent = parent;
    }
    
    public String getName() {
    	return FastOleFileSystem.decode(getNameEncoded());
    }
    
    protected final String getNameEncoded() {
        return entryFile.getName();
    }
    
    public StorageEntry getParent() {
        return parent;
    }
    
    protected final File getEntryFile() {
    	return entryFile;
    }

}
