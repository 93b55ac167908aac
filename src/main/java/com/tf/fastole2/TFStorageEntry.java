/*
 * Represents a storage node in the compound file tree and holds its child entries in the order
 * they were added. Children are found by name through a linear scan, and property sets are read by
 * parsing a named child stream. close walks the whole subtree depth first, closing streams and
 * emptying every child list on the way.
 */
package com.tf.fastole2;

import com.tf.ole2.PoiPropertySet;
import com.thinkfree.io.IoUtil;
import com.thinkfree.ole.Entry;
import com.thinkfree.ole.IOleFileSystem;
import com.thinkfree.ole.PropertySet;
import com.thinkfree.ole.StorageEntry;
import com.thinkfree.ole.StreamEntry;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * A TFEntry implementation of Storage_Object.<p>
 * 
 */
public class TFStorageEntry extends TFEntry implements StorageEntry {

    /**
     * Holds both storages and streams; close treats every child that is not a TFStorageEntry as a
     * TFStreamEntry.
     */
    protected Vector<Entry> childEntries = new Vector<Entry>();

    /**
     * Constructor
     */
    TFStorageEntry(StructuredStorageDirectoryEntry entry, StorageEntry parent) {
        super(entry, parent);
    }

    /**
     * Add a child entry
     * 
     * @param newChildEntry
     *            the new child entry
     */
    void addChildEntry(Entry newChildEntry) {
        childEntries.add(newChildEntry);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isStream() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getCLSID() {
        // Written out in stored order, the order that setCLSID and addStorageEntry read.
        byte[] bytes = new byte[16];
        entry.clsId.write(bytes, 0);
        return bytes;
    }

    /**
     * {@inheritDoc}
     */
    public Entry getEntry(String name) {
        // names are compared in URL-encoded form
        name = encode(name);
        // The first child whose encoded name matches wins, so duplicate names hide all but the
        // earliest; null is returned when nothing matches.
        for (final Entry entry : childEntries) {
        	String entryName = entry.getName();
        	entryName = encode(entryName);
            if (entryName.equals(name)) {
            	return entry;
            }
        }

        return null;
    }

    /**
     * URL-encodes the given name string using utf8
     * 
     * @param name
     * 		the name string
     * @return
     * 		the encoded name
     */
    private String encode(String name) {
        try {
            // UTF-8 is always available on the Java platform, so the RuntimeException wrap is not
            // expected to be reached.
            return URLEncoder.encode(name, "utf8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public String[] getEntryNames() {
        String[] names = new String[childEntries.size()];

        for (int c = 0; c < childEntries.size(); c++) {
            // Names come back in the same order as childEntries.
            names[c] = childEntries.get(c).getName();
        }

        return names;
    }

    /**
     * {@inheritDoc}
     */
    public PropertySet getPropertySet(IOleFileSystem oleFileSystem, String propertySetName) {
        PropertySet propertySet = null;
        // The named child is expected to be a stream; null is returned if it is absent or if
        // opening or parsing it throws.
        StreamEntry entry = (StreamEntry) getEntry(propertySetName);

        if (entry != null) {
        	InputStream inputStream = null;
            try {
                inputStream = entry.createInputStream();
                propertySet = new PoiPropertySet(inputStream);
            } catch (Exception ex) {
                ex.printStackTrace();
                propertySet = null;
            } finally {
            	// The input stream is closed whether parsing succeeded or not.
            	IoUtil.close(inputStream);
            }
        }
        return propertySet;
    }

    void close() {
        for (Entry entry : childEntries) {
            if (entry instanceof TFStorageEntry) {
                ((TFStorageEntry) entry).close();
            }
            else {
                ((TFStreamEntry) entry).close();
            }
        }
        
        // Clearing after closing leaves this storage empty, so a later getEntry or getEntryNames
        // finds nothing.
        childEntries.clear();
    }

}
