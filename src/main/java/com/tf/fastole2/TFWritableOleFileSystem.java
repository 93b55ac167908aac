/*
 * Adds writing to the read-side file system: the whole tree under the root storage is serialized
 * by FileSystemWriter, and property sets are stored as new streams of the root.
 */
package com.tf.fastole2;

import com.thinkfree.io.DocumentSession;
import com.thinkfree.ole.PropertySet;
import com.thinkfree.ole.WritableOleFileSystem;
import com.thinkfree.ole.WritableStorageEntry;

import java.io.IOException;
import java.io.OutputStream;

public class TFWritableOleFileSystem extends TFOleFileSystem implements WritableOleFileSystem {
    
    TFWritableOleFileSystem(TFStorageEntry rootStorageEntry) {
        super(rootStorageEntry);
    }

    /**
     * {@inheritDoc}
     */
    public void setCopyFlagOnExport(DocumentSession ds) {
        throw new RuntimeException("It doesn't support the current file system!!");
    }

    /**
     * {@inheritDoc}
     */
    public void writeTo(OutputStream os) throws IOException {
        // IOExceptions are printed and rethrown, and any other exception is printed and rethrown
        // as an IOException, so a partial output never passes for a finished one.
        try {
            new FileSystemWriter().writeFileSystem(rootStorageEntry, os);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IOException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void addPropertySet(String name, PropertySet ps) throws IOException {
        // The root must be a WritableStorageEntry, otherwise this cast throws.
        WritableStorageEntry root = (WritableStorageEntry) getRoot();
        root.addStreamEntry(name, ps.createRoBinary());
    }
    
}
