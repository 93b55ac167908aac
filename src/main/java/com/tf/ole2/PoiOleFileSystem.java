/*
 * Wraps a POI POIFSFileSystem as a writable OLE file system, which starts either empty or parsed
 * from a binary's stream. The root storage wrapper is built on the first getRoot call and then
 * reused, so entry wrappers cached under it stay shared. writeTo serializes the whole POI tree,
 * and addPropertySet stores a property set's serialized bytes as a stream under the root.
 */
package com.tf.ole2;

import com.tf.base.Fragile;
import com.thinkfree.io.RoBinary;
import com.thinkfree.ole.PropertySet;
import com.thinkfree.ole.StorageEntry;
import com.thinkfree.ole.WritableOleFileSystem;
import com.thinkfree.ole.WritableStorageEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class PoiOleFileSystem implements WritableOleFileSystem, Fragile {
    
    private POIFSFileSystem peer = null;
    private PoiStorageEntry root = null;
    
    public PoiOleFileSystem() {
        peer = new POIFSFileSystem();
    }
	
    public PoiOleFileSystem(RoBinary inputResource) throws IOException {
        // POI reads the stream during construction, so it can be closed as soon as the constructor
        // returns.
        InputStream in = inputResource.createInputStream();
        peer = new POIFSFileSystem(in);
        in.close();
    }
    
    public void dispose() {
        peer = null;
    }
    
    public StorageEntry getRoot() {
        ensureRoot();
        return root;
    }
    
    /**
     * The root is built once, and every later call gets the same wrapper and its entry cache.
     */
    private void ensureRoot() {
        if (root == null) {
            root = new PoiStorageEntry(peer.getRoot(), null);
        }
    }
    
    public void writeTo(final OutputStream dest) throws IOException {
        peer.writeFilesystem(dest);
    }

    public void addPropertySet(final String streamName, final PropertySet ps) throws IOException {
        final WritableStorageEntry root = (WritableStorageEntry) getRoot();
        
        // The serialized binary is closed only after the new stream entry has been created from
        // it.
        final RoBinary propSetBin = ps.createRoBinary();
        root.addStreamEntry(streamName, propSetBin);
        propSetBin.close();
    }
}
