/*
 * Wraps a POI document entry as a read-only OLE stream that reports its name, size, parent storage
 * and content. createInputStream opens a fresh POI stream on each call. getBinary reads the whole
 * content once into an in-memory binary, later calls reuse that binary, and close releases it.
 */
package com.tf.ole2;

import com.thinkfree.io.IoUtil;
import com.thinkfree.io.RoBinary;
import com.thinkfree.ole.StorageEntry;
import com.thinkfree.ole.StreamEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.poifs.filesystem.DocumentInputStream;

class PoiStreamEntry implements StreamEntry {
    
    private PoiStorageEntry parent;
    private org.apache.poi.poifs.filesystem.DocumentEntry peer;
    private RoBinary binary;
    
    public PoiStreamEntry(org.apache.poi.poifs.filesystem.DocumentEntry entry, PoiStorageEntry parent) {
        this.peer = entry;
        this.parent = parent;
    }
    
    public String getName() {
        return peer.getName();
    }
    
    public StorageEntry getParent() {
        return parent;
    }
    
    public boolean isStream() {
        return true;
    }
    
    public int getSize() {
        return peer.getSize();
    }
    
    public InputStream createInputStream() {
        // IO errors from opening the POI stream become unchecked, because this method declares no
        // checked exceptions.
        InputStream in = null;
        try {
            in = new DocumentInputStream(peer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return in;
    }
    
    public RoBinary getBinary() {
        // The binary is cached after the first full read, so the content is copied only once per
        // wrapper.
        if (binary == null) {
            InputStream in = createInputStream();
            ByteArrayOutputStream out = null;
            try {
                out = new ByteArrayOutputStream();
                IoUtil.copy(in, out);
                binary = RoBinary.createByteArrayBinary(out.toByteArray());
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                // Both streams are closed whether or not the copy succeeded, and a failure while
                // closing is rethrown unchecked.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return binary;
    }
    
    public void close() {
        if (binary != null) {
            binary.close();
        }
    }
}
