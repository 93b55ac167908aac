/*
 * An opened OLE compound file.
 */
package com.thinkfree.ole;

public interface IOleFileSystem {

    StorageEntry getRoot();

    void dispose();
}
