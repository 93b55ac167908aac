/*
 * A storage that new storages and streams can be added to, or copied into from another file.
 */
package com.thinkfree.ole;

import com.thinkfree.io.RoBinary;

public interface WritableStorageEntry extends StorageEntry {

    void setCLSID(byte[] clsid);

    WritableStorageEntry addStorageEntry(String name, byte[] clsid);

    StreamEntry addStreamEntry(String name, RoBinary data);

    /**
     * Adds a copy of the storage, with its whole tree, under this one.
     */
    WritableStorageEntry copyStorageFrom(StorageEntry storageEntry);

    StreamEntry copyStreamFrom(StreamEntry streamEntry);
}
