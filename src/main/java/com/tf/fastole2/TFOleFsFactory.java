/*
 * Opens existing compound binary files for reading and creates empty writable ones. Opening builds
 * per-thread data over the backing file, reads the directory tree from it, and stores the
 * resulting file system in the session under "session.importFileSystem".
 */
package com.tf.fastole2;

import com.tf.base.Debug;
import com.tf.base.Fragile;
import com.thinkfree.io.DocumentSession;
import com.thinkfree.io.FileRoBinary;
import com.thinkfree.io.RoBinary;
import com.thinkfree.ole.IOleFileSystem;
import com.thinkfree.ole.IWritableOleFileSystemFactory;
import com.thinkfree.ole.WritableOleFileSystem;

import java.io.File;
import java.io.IOException;

/**
 * @hide implements IWritableOleFileSystemFactory interface.
 */
public class TFOleFsFactory implements IWritableOleFileSystemFactory, Fragile {

    public TFOleFsFactory() {
    }

    /**
     * opens the compound binary file behind the given binary and registers the file system in the session.
     */
    public IOleFileSystem openFileSystem(final RoBinary binary, final DocumentSession session) throws IOException {
        if (Debug.isDebug()) {
            Debug.println("[TFOleFsFactory] Session Uri: " + session.getUri());
        }
        // The binary must be a FileRoBinary; any other RoBinary throws ClassCastException here.
        File file = ((FileRoBinary)binary).getFile();
        PerThreadData ptData = new PerThreadData(file);

        TFStorageEntry rootEntry = (new FileSystemReader()).readFileSystem(ptData);
        TFOleFileSystem ole = new TFOleFileSystem(rootEntry, ptData);

        session.put("session.importFileSystem", ole);
        return ole;
    }

    public WritableOleFileSystem createWritableOleFileSystem() {
        // The writable root starts from a fresh root record and has no parent.
        TFWritableStorageEntry rootEntry = new TFWritableStorageEntry(StructuredStorageDirectoryEntry.createRootEntry(), null);
        return new TFWritableOleFileSystem(rootEntry);
    }

}
