/*
 * Wraps a root storage entry and the per-thread data it was read with, exposes the root, and
 * releases both in dispose. The export helpers work on the tree below the root:
 * setCopyFlagOnExport marks every stream binary for copying with the given session, and
 * changeSourceBinaryOnExport moves one top-level stream onto a temporary copy. After dispose the
 * root is null, so both helpers do nothing.
 */
package com.tf.fastole2;

import com.thinkfree.io.DocumentSession;
import com.thinkfree.io.RoBinary;
import com.thinkfree.ole.Entry;
import com.thinkfree.ole.IOleFileSystem;
import com.thinkfree.ole.StorageEntry;

import java.io.IOException;

/**
 * a root implementation of IOleFileSystem.
 * reads a compound binary document file and presents the storage under the root as a TFStorageEntry.
 * TFStorageEntry has a TFStreamEntry which includes the information and the binary data of the compound binary document.
 */
public class TFOleFileSystem implements IOleFileSystem, CompoundBinaryConstants {

    protected TFStorageEntry rootStorageEntry;
    /**
     * Null when built through the one-argument constructor, in which case dispose only closes the
     * root.
     */
    private PerThreadData ptData;

    /**
     * prints the I/O counts of the virtual streams.
     */
    public static void printVirtualStreamIOCount() {
        VirtualStream.printVirtualStreamIOCount();
    }

    /**
     * prints the status of the virtual streams.
     */
    public static void printVirtualStreamStatus() {
        VirtualStream.printVirtualStreamStatus();
    }

    TFOleFileSystem(final TFStorageEntry storageEntry) {
        this(storageEntry, null);
    }

    TFOleFileSystem(final TFStorageEntry storageEntry, final PerThreadData ptData) {
        rootStorageEntry = storageEntry;
        this.ptData = ptData;
    }

    /**
     * @see com.thinkfree.ole.IOleFileSystem#getRoot()
     */
    public StorageEntry getRoot() {
        return rootStorageEntry;
    }

    /**
     * closes the root storage and releases the per-thread data.
     */
    public void dispose() {
        // Each resource is nulled after release, so a second call to dispose does not close
        // anything again.
        if (rootStorageEntry != null) {
            rootStorageEntry.close();
            rootStorageEntry = null;
        }

        if (ptData != null) {
            ptData.dispose();
            ptData = null;
        }
    }

    /**
     * notifies the copying needs to child binaries on exporting.
     *
     * @param session the document session for current document importing.
     * @see com.tf.fastole2.TFRoBinary#setBinaryCopyOnExport(boolean, DocumentSession)
     */
    public void setCopyFlagOnExport(final DocumentSession session) {

        if (rootStorageEntry != null) {
            propagateCopyFlag(session, rootStorageEntry);
        }
    }

    /**
     * marks the copying flag of all of the binaries below the TFStorageEntry.
     */
    private void propagateCopyFlag(final DocumentSession session, TFStorageEntry entry) {

        // Walks depth-first: storages recurse and everything else ends the branch. Every
        // non-storage child is cast to TFStreamEntry and its binary to TFRoBinary, so any other
        // entry or binary type throws ClassCastException; a null binary is skipped.
        String[] children = entry.getEntryNames();

        for (int z = 0; z < children.length; ++z) {

            Entry subEntry = entry.getEntry(children[z]);
            if (subEntry instanceof TFStorageEntry) {
                propagateCopyFlag(session, (TFStorageEntry) subEntry);
            } else {

                // termination condition
                TFRoBinary bin = (TFRoBinary) ((TFStreamEntry) subEntry).getBinary();
                if (bin != null) {
                    bin.setBinaryCopyOnExport(true, session);
                }
            }
        }
    }

    /**
     * copies the original binary data to a temporal binary file and force to refer the temporal binary file. 
     */
    public void changeSourceBinaryOnExport(final DocumentSession session, final String streamName) {

        try {
            if (rootStorageEntry != null) {
                // Looks the name up only among the root's direct children. A missing name, a
                // storage, or a binary that is not a TFRoBinary is skipped silently. An
                // IOException from the copy is printed and swallowed.
                Entry entry = rootStorageEntry.getEntry(streamName);
                if (entry instanceof TFStreamEntry) {
                    RoBinary binary = ((TFStreamEntry) entry).getBinary();
                    if (binary instanceof TFRoBinary) {
                        ((TFRoBinary) binary).changeSourceBinaryOnExport(session);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
