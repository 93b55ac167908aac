/*
 * Lets a storage node grow. Each add creates a directory entry, links it under this node's
 * directory entry, and wraps it in a new TF entry kept in childEntries, so both the written
 * structure and name lookups see the child. Copying rebuilds a source storage subtree beneath this
 * node by recursion.
 */
package com.tf.fastole2;

import com.thinkfree.io.RoBinary;
import com.thinkfree.ole.Entry;
import com.thinkfree.ole.StorageEntry;
import com.thinkfree.ole.StreamEntry;
import com.thinkfree.ole.WritableStorageEntry;

import org.apache.poi.hpsf.ClassID;

/**
 * A writable implementation of TFStorageEntry.<p>
 *
 */
public class TFWritableStorageEntry extends TFStorageEntry implements WritableStorageEntry {
    TFWritableStorageEntry(StructuredStorageDirectoryEntry ssde, StorageEntry parent) {
        super(ssde, parent);
    }
    
    /**
     * {@inheritDoc}
     */
    public void setCLSID(byte[] clsid) {
        // ClassID takes its bytes starting at offset 0 of the given array.
        entry.clsId = new ClassID(clsid, 0);
    }

    /**
     * {@inheritDoc}
     */
    public WritableStorageEntry addStorageEntry(String name, byte[] CLSID) {
        StructuredStorageDirectoryEntry newEntry = StructuredStorageDirectoryEntry.createStorageEntry(name, CLSID);
        entry.addChild(newEntry);
        
        TFWritableStorageEntry newStorageEntry = new TFWritableStorageEntry(newEntry, this);
        childEntries.add(newStorageEntry);
        
        return newStorageEntry;
    }

    /**
     * {@inheritDoc}
     */
    public StreamEntry addStreamEntry(String name, RoBinary data) {
        // The directory size is fixed from the binary's size at the moment of adding.
        StructuredStorageDirectoryEntry newEntry = StructuredStorageDirectoryEntry.createStreamEntry(name, data.getSize());
        entry.addChild(newEntry);
        
        TFStreamEntry newStreamEntry = new TFStreamEntry(newEntry, this, data);
        // The binary is held by reference, not copied.
        childEntries.add(newStreamEntry);
        
        return newStreamEntry;
    }

    /**
     * {@inheritDoc}
     */
    public WritableStorageEntry copyStorageFrom(StorageEntry storageEntry) {
        String srcName = storageEntry.getName();
        byte[] clsid = storageEntry.getCLSID();
        
        // The copy is added under the source's own name and CLSID; its children are then copied
        // into it in the source's name order, streams directly and storages by recursion.
        WritableStorageEntry newStorageEntry = addStorageEntry(srcName, clsid);
        
        String[] childNames = storageEntry.getEntryNames();
        for (String childName : childNames) {
            Entry childEntry = storageEntry.getEntry(childName);
            if (childEntry.isStream()) {
                newStorageEntry.copyStreamFrom((StreamEntry)childEntry);
            } else {
                newStorageEntry.copyStorageFrom((StorageEntry)childEntry);
            }
        }

        return newStorageEntry;
    }

    /**
     * {@inheritDoc}
     */
    public StreamEntry copyStreamFrom(StreamEntry strEntry) {
        String srcName = strEntry.getName();
        // The source stream's binary is shared with the new entry, so closing either entry closes
        // the same binary.
        RoBinary data = strEntry.getBinary();
        
        return addStreamEntry(srcName, data);
    }
}
