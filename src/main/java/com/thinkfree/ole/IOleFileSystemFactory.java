/*
 * Opens compound files with one back end.
 */
package com.thinkfree.ole;

import com.thinkfree.io.DocumentSession;
import com.thinkfree.io.RoBinary;

import java.io.IOException;

public interface IOleFileSystemFactory {

    IOleFileSystem openFileSystem(RoBinary binary, DocumentSession session) throws IOException;
}
