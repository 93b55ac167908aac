/*
 * A storage: a folder of named entries with a 16-byte class id, in the order the file stores it.
 */
package com.thinkfree.ole;

public interface StorageEntry extends Entry {

    byte[] getCLSID();

    /**
     * The child with this name, or null.
     */
    Entry getEntry(String name);

    String[] getEntryNames();

    /**
     * The named child stream parsed as a property set, or null when it is missing or unreadable.
     */
    PropertySet getPropertySet(IOleFileSystem fileSystem, String streamName);
}
