/*
 * Checks the caching reader from FastOleFileSystemFactory. It must give the same tree as the POI
 * reader and serve stream contents from copies cached under the session's base folder. It must
 * rebuild that cache once the source file is newer than the marker file ole/__CACHED__, and refuse
 * any binary that is not a file.
 */
package com.tf.fastole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tf.OleFiles;
import com.tf.ole2.PoiFileSystemFactory;
import com.thinkfree.io.DocumentSession;
import com.thinkfree.io.RoBinary;
import com.thinkfree.ole.StorageEntry;
import com.thinkfree.ole.StreamEntry;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FastOleFileSystemTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsFromTheCacheAndRebuildsItWhenStale() throws Exception {
		File file = OleFiles.createSample(tmp.getRoot());
		File base = tmp.newFolder();
		StorageEntry root = OleFiles.open(new FastOleFileSystemFactory(), file, base).getRoot();
		assertEquals(OleFiles.tree(OleFiles.open(new PoiFileSystemFactory(), file, base).getRoot()), OleFiles.tree(root));

		File cached = new File(base, "ole/Root+Entry/Sub/Inner");
		assertArrayEquals(OleFiles.bytes(300, 3), ((StreamEntry) ((StorageEntry) root.getEntry("Sub")).getEntry("Inner")).getBinary().copyToBytes());
		// Overwriting the cached Inner with one byte makes the next open report size 1, which
		// shows the stream is taken from the cache and not from the source file.
		FileOutputStream out = new FileOutputStream(cached);
		out.write(new byte[] {42});
		out.close();
		assertEquals(1, streamSize(OleFiles.open(new FastOleFileSystemFactory(), file, base).getRoot()));

		// Moving the source's modified time 10 seconds past the marker's makes the cache stale, so
		// the next open rebuilds it and Inner is 300 bytes again.
		file.setLastModified(new File(base, "ole/__CACHED__").lastModified() + 10000);
		assertEquals(300, streamSize(OleFiles.open(new FastOleFileSystemFactory(), file, base).getRoot()));
	}

	@Test
	public void refusesABinaryThatIsNotAFile() throws Exception {
		try {
			new FastOleFileSystemFactory().openFileSystem(RoBinary.createByteArrayBinary(new byte[512]), new DocumentSession("x", tmp.getRoot()));
			fail();
		} catch (RuntimeException e) {
			assertEquals("only FileRoBinary instances are allowed to use caching OleFileSystem", e.getMessage());
		}
	}

	private static int streamSize(StorageEntry root) {
		return ((StreamEntry) ((StorageEntry) root.getEntry("Sub")).getEntry("Inner")).getSize();
	}
}
