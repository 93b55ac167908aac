/*
 * Opens an OLE compound file by reading the given binary into a new POI-backed file system, so a
 * malformed file fails here with an IOException.
 */
package com.tf.ole2;

import com.tf.base.Fragile;
import com.thinkfree.io.DocumentSession;
import com.thinkfree.io.RoBinary;
import com.thinkfree.ole.IOleFileSystem;
import com.thinkfree.ole.IOleFileSystemFactory;

import java.io.IOException;

public class PoiFileSystemFactory implements IOleFileSystemFactory, Fragile {
    /**
     * {@inheritDoc}
     */
    @Override
    public IOleFileSystem openFileSystem(RoBinary inputResource, DocumentSession documentSession) throws IOException {
	return new PoiOleFileSystem(inputResource);
    }
}
