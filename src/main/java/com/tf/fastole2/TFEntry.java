/*
 * Ties one directory record to the storage holding it, giving stream and storage entries a shared
 * name and parent link. The name is read from the record on every call, so changing the record's
 * name changes what getName returns.
 */
package com.tf.fastole2;

import com.thinkfree.ole.Entry;
import com.thinkfree.ole.StorageEntry;

/**
 * This class is the base class having common fields and methods for
 * {@link TFStreamEntry} and {@link TFStorageEntry}. It only has two properties,
 * the <code>name</code> of the entry being read and the parent
 * <code>TFStorageEntry</code> that points/has this entry.
 */
public abstract class TFEntry implements Entry {

    protected StructuredStorageDirectoryEntry entry;

    protected StorageEntry parent;

    TFEntry(final StructuredStorageDirectoryEntry entry, final StorageEntry parent) {
        this.entry = entry;
        this.parent = parent;
    }

    /**
     * Returns the file name of this entry.
     */
    @Override
    public String getName() {
        return entry.name;
    }

    /**
     * Returns the parent storage of this entry.
     */
    public StorageEntry getParent() {
        return parent;
    }

    /**
     * Package-private, so only code in this package reaches the raw record behind an entry.
     */
    StructuredStorageDirectoryEntry getDirectoryEntry() {
        return entry;
    }
}
