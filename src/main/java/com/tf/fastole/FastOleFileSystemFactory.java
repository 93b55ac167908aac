/*
 * Opens the disk-cached OLE file system and accepts only file-backed binaries, because cache
 * validity compares the source file's timestamp and length; any other binary gets a
 * RuntimeException.
 */
package com.tf.fastole;

import com.thinkfree.io.DocumentSession;
import com.thinkfree.io.FileRoBinary;
import com.thinkfree.io.RoBinary;
import com.thinkfree.ole.IOleFileSystem;
import com.thinkfree.ole.IOleFileSystemFactory;

import java.io.IOException;

public class FastOleFileSystemFactory implements IOleFileSystemFactory {

	public IOleFileSystem openFileSystem(RoBinary binary, DocumentSession session) throws IOException {
		if(!(binary instanceof FileRoBinary)){
			throw new RuntimeException("only FileRoBinary instances are allowed to use caching OleFileSystem");
		}
		
		return new FastOleFileSystem((FileRoBinary) binary, session);
	}

}
