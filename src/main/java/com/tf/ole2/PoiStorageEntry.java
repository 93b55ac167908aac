/*
 * Wraps a POI directory entry as a writable OLE storage and keeps a link to its parent wrapper, so
 * the tree can be walked upward. A lookup by name creates a storage or stream wrapper on the first
 * request and caches it, so repeated getEntry calls return the same object. New child storages and
 * streams are created directly in the POI directory. The copy methods rebuild another storage's
 * tree under this one, recursively, through those add methods.
 */
package com.tf.ole2;

import com.thinkfree.io.IoUtil;
import com.thinkfree.io.RoBinary;
import com.thinkfree.ole.Entry;
import com.thinkfree.ole.IOleFileSystem;
import com.thinkfree.ole.PropertySet;
import com.thinkfree.ole.StorageEntry;
import com.thinkfree.ole.StreamEntry;
import com.thinkfree.ole.WritableStorageEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;

class PoiStorageEntry implements WritableStorageEntry {
    
    private DirectoryEntry peer = null;
    private PoiStorageEntry parent = null;
    /**
     * Wrappers are cached by name here; the map stays null until the first successful lookup and
     * holds only entries that exist.
     */
    private Map<String, Entry> entriesMap = null;
    
    PoiStorageEntry(DirectoryEntry entry, PoiStorageEntry parent) {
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
        return false;
    }
    
    public Entry getEntry(String name) {
        Entry e = null;
        
        // check if it is in the map cache
        if (entriesMap != null && ((e = entriesMap.get(name)) != null)) {
            return e;
        }
        
        // not in cache
        org.apache.poi.poifs.filesystem.Entry nameEntry = null;
        try {
            nameEntry = peer.getEntry(name);
        } catch (java.io.FileNotFoundException pe) {
            // not found
            nameEntry = null;
        } 
        if (nameEntry == null) {
            return null;
        }
        if (entriesMap == null) {
            entriesMap = new HashMap<String, Entry>();
        }
        // The POI entry kind decides the wrapper: a directory becomes a storage, and anything else
        // becomes a stream entry with this storage as its parent.
        if (nameEntry.isDirectoryEntry()) {
            e = new PoiStorageEntry((DirectoryEntry)nameEntry, this);
        } else {
            e = new PoiStreamEntry((DocumentEntry)nameEntry, this);
        }
        entriesMap.put(name, e);
        return e;
    }

    /**
     * Names come straight from the POI directory in its iteration order and do not touch the
     * wrapper cache.
     */
    public String[] getEntryNames() {
        Iterator iter = peer.getEntries();
        final List<String> list = new ArrayList<String>();
        while (iter.hasNext()) {
            org.apache.poi.poifs.filesystem.Entry e = (org.apache.poi.poifs.filesystem.Entry)iter.next();
            list.add(e.getName());
        }
        String[] names = new String[list.size()];
        list.toArray(names);
        return names;
    }
    
    public byte[] getCLSID() {
        ClassID clsid = peer.getStorageClsid();
        // Written out in stored order, the order that setCLSID and addStorageEntry read.
        byte[] bytes = new byte[16];
        clsid.write(bytes, 0);
        return bytes;
    }
    
    /**
     * Looks the stream up by name and parses it as an HPSF property set; a missing stream gives
     * null, and a read or parse failure is printed and also gives null.
     */
    public PropertySet getPropertySet(final IOleFileSystem fileSystem, final String streamName) {
        StreamEntry strmEntry = null;
        PoiPropertySet out = null;
        strmEntry = (StreamEntry) getEntry(streamName);
        if (strmEntry != null) {
            InputStream in = null;
            try {
                in = strmEntry.createInputStream();
                out = new PoiPropertySet(in);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IoUtil.close(in);
            }
        }
        
        return out;
    }
    
    public WritableStorageEntry addStorageEntry(String name, byte[] clsid) {
        DirectoryEntry entry = null;
        try {
            entry = peer.createDirectory(name);
            // The class id is read from the given array starting at offset 0.
            final ClassID cid = new ClassID(clsid, 0);
            entry.setStorageClsid(cid);
        } catch (java.io.IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        WritableStorageEntry out = new PoiStorageEntry(entry, this);
        return out;
    }
    
    public StreamEntry addStreamEntry(final String name, final RoBinary inputResource) {
        final InputStream in = inputResource.createInputStream();
        final StreamEntry out = addStreamEntry(name, in);
        try {
            in.close();
        } catch (IOException e) {
        }
        
        return out;
    }
    
    public StreamEntry addStreamEntry(String name, InputStream source) {
        org.apache.poi.poifs.filesystem.DocumentEntry entry = null;
        try {
            // POI copies the source into the new document, so the source is closed right after.
            entry = peer.createDocument(name, source);
            source.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
            IoUtil.close(source);
            throw new RuntimeException(e);
        }
        PoiStreamEntry e = new PoiStreamEntry(entry, this);
        return e;
    }

    public void setCLSID(byte[] clsid) {
        ClassID classID = new ClassID(clsid, 0);
        peer.setStorageClsid(classID);
    }

    /**
     * Creates a child storage with the source's name and class id, then copies each child: streams
     * by their bytes, storages by recursing into the new child. For example, a source that holds
     * one stream and one substorage with its own stream yields copies at both levels.
     */
    public WritableStorageEntry copyStorageFrom(StorageEntry storageEntry) {
        WritableStorageEntry out = addStorageEntry(storageEntry.getName(), storageEntry.getCLSID());
        final String[] entryNames = storageEntry.getEntryNames();
        Entry entry = null;
        for (String name : entryNames) {
            entry = storageEntry.getEntry(name);
            if (entry.isStream()) {
                out.copyStreamFrom((StreamEntry) entry);
            } else {
                out.copyStorageFrom((StorageEntry) entry);
            }
        }
        return out;
    }

    public StreamEntry copyStreamFrom(StreamEntry streamEntry) {
        // The source's content is taken as a whole binary and written as a new stream with the
        // same name.
        StreamEntry out = addStreamEntry(streamEntry.getName(), streamEntry.getBinary());
        return out;
    }
}
