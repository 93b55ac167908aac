/*
 * A named node of an OLE compound file: a storage or a stream.
 */
package com.thinkfree.ole;

public interface Entry {

    String getName();

    /**
     * The storage holding this entry, or null for the root.
     */
    StorageEntry getParent();

    boolean isStream();
}
