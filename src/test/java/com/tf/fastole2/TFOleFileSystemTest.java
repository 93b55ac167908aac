/*
 * Tests the TFOleFsFactory reader and writer against POI. Trees are flattened with OleFiles.tree
 * and compared path by path, and written files are read back by both POI and the native reader.
 * Other tests cover reading one stream from eight threads at once, reads after export,
 * IOExceptions from writes that cannot finish, the debug listing of streams, and class ids kept
 * across readers and writers.
 */
package com.tf.fastole2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tf.OleFiles;
import com.tf.fastole.FastOleFileSystemFactory;
import com.tf.ole2.PoiFileSystemFactory;
import com.tf.ole2.PoiOleFileSystem;
import com.thinkfree.io.DocumentSession;
import com.thinkfree.io.RoBinary;
import com.thinkfree.ole.IOleFileSystem;
import com.thinkfree.ole.IOleFileSystemFactory;
import com.thinkfree.ole.StorageEntry;
import com.thinkfree.ole.StreamEntry;
import com.thinkfree.ole.WritableOleFileSystem;
import com.thinkfree.ole.WritableStorageEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TFOleFileSystemTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsTheSameTreeAsPoi() throws Exception {
		File file = OleFiles.createSample(tmp.getRoot());
		DocumentSession session = new DocumentSession("sample", tmp.getRoot());
		IOleFileSystem fs = new TFOleFsFactory().openFileSystem(RoBinary.createFileRoBinary(file), session);

		// Opening registers the file system in the session under session.importFileSystem.
		assertSame(fs, session.get("session.importFileSystem"));
		assertEquals(OleFiles.tree(OleFiles.open(new PoiFileSystemFactory(), file, tmp.getRoot()).getRoot()), OleFiles.tree(fs.getRoot()));
		fs.dispose();
	}

	@Test
	public void givesNoRootForAFileUnder512Bytes() throws Exception {
		File file = tmp.newFile();
		FileOutputStream out = new FileOutputStream(file);
		// 511 bytes is one short of the compound format's 512-byte header, and must give a null
		// root rather than an exception.
		out.write(new byte[511]);
		out.close();
		assertNull(OleFiles.open(new TFOleFsFactory(), file, tmp.getRoot()).getRoot());
	}

	@Test
	public void writesWhatPoiAndTheNativeReaderReadBack() throws Exception {
		StorageEntry source = OleFiles.open(new TFOleFsFactory(), OleFiles.createSample(tmp.getRoot()), tmp.getRoot()).getRoot();
		WritableOleFileSystem fs = new TFOleFsFactory().createWritableOleFileSystem();
		WritableStorageEntry root = (WritableStorageEntry) fs.getRoot();
		WritableStorageEntry added = root.addStorageEntry("Added", OleFiles.bytes(16, 5));
		added.addStreamEntry("Data", RoBinary.createByteArrayBinary(OleFiles.bytes(10, 4)));
		// The empty stream checks that zero-length data survives the round trip.
		added.addStreamEntry("Empty", RoBinary.createByteArrayBinary(new byte[0]));
		root.copyStreamFrom((StreamEntry) source.getEntry("Large"));
		root.copyStreamFrom((StreamEntry) source.getEntry("Small"));
		root.copyStorageFrom((StorageEntry) source.getEntry("Sub"));

		Map<String, ByteBuffer> expected = OleFiles.tree(root);
		// There are eight paths: the root, Added with Data and Empty, Large, Small, and Sub with
		// Inner. The expected map is taken from the in-memory tree before writing, and since the
		// map is sorted, the order of the adds does not matter.
		assertEquals(8, expected.size());
		File out = OleFiles.writeTo(fs, tmp.newFile());
		assertEquals(expected, OleFiles.tree(OleFiles.open(new PoiFileSystemFactory(), out, tmp.getRoot()).getRoot()));
		assertEquals(expected, OleFiles.tree(OleFiles.open(new TFOleFsFactory(), out, tmp.getRoot()).getRoot()));
	}

	@Test
	public void writesAFileWhoseFatNeedsDifSectors() throws Exception {
		// With the 3 sectors of the small stream and the directory, 29970 and 16253 sectors are
		// where the entries of the FAT and DIF sectors themselves take one more FAT sector.
		for (int size : new int[] {7500000, 29970 * 512, 16253 * 512}) {
			WritableOleFileSystem fs = new TFOleFsFactory().createWritableOleFileSystem();
			WritableStorageEntry root = (WritableStorageEntry) fs.getRoot();
			root.addStreamEntry("Huge", RoBinary.createByteArrayBinary(OleFiles.bytes(size, 6)));
			root.addStreamEntry("Small", RoBinary.createByteArrayBinary(OleFiles.bytes(100, 1)));
			File out = OleFiles.writeTo(fs, tmp.newFile());

			// The header is the first 512 bytes. A positive DIF chain count shows the FAT outgrew
			// the 109 FAT sector slots that the header itself holds.
			StructuredStorageHeader header = new StructuredStorageHeader();
			byte[] buffer = new byte[512];
			InputStream in = RoBinary.createFileRoBinary(out).createInputStream();
			in.read(buffer);
			in.close();
			header.readHeader(buffer);
			assertTrue(header.difChainSectorCount > 0);
			Map<String, ByteBuffer> expected = OleFiles.tree(root);
			assertEquals(expected, OleFiles.tree(OleFiles.open(new PoiFileSystemFactory(), out, tmp.getRoot()).getRoot()));
			assertEquals(expected, OleFiles.tree(OleFiles.open(new TFOleFsFactory(), out, tmp.getRoot()).getRoot()));
		}
	}

	@Test
	public void readsAStreamFromManyThreadsAtOnce() throws Exception {
		File file = OleFiles.createSample(tmp.getRoot());
		for (int round = 0; round < 1000; round++) {
			IOleFileSystem fs = OleFiles.open(new TFOleFsFactory(), file, tmp.getRoot());
			final RoBinary large = ((StreamEntry) fs.getRoot().getEntry("Large")).getBinary();
			// The barrier holds all eight readers until each is ready, so their copies of the
			// 5000-byte Large overlap. The 1000 rounds, each with a fresh file system, make a race
			// likely to show up as wrong bytes.
			final CyclicBarrier start = new CyclicBarrier(8);
			ExecutorService threads = Executors.newFixedThreadPool(8);
			List<Future<byte[]>> reads = new ArrayList<Future<byte[]>>();
			for (int i = 0; i < 8; i++) {
				reads.add(threads.submit(new Callable<byte[]>() {
					public byte[] call() throws Exception {
						start.await();
						return large.copyToBytes(0, 5000);
					}
				}));
			}
			for (Future<byte[]> read : reads) {
				assertArrayEquals(OleFiles.bytes(5000, 2), read.get());
			}
			threads.shutdown();
			fs.dispose();
		}
	}

	@Test
	public void readsFromACopyAfterExport() throws Exception {
		DocumentSession session = new DocumentSession("sample", tmp.getRoot());
		TFOleFileSystem fs = (TFOleFileSystem) OleFiles.open(new TFOleFsFactory(), OleFiles.createSample(tmp.getRoot()), tmp.getRoot());
		TFRoBinary small = (TFRoBinary) ((StreamEntry) fs.getRoot().getEntry("Small")).getBinary();
		// Bytes 10 to 14 of Small, taken before export to compare with the same range after it.
		byte[] range = small.copyToBytes(10, 5);
		assertArrayEquals(Arrays.copyOfRange(OleFiles.bytes(100, 1), 10, 15), range);

		// After the source is switched for Small, the same binary object must still give its whole
		// 100 bytes and the same range.
		fs.changeSourceBinaryOnExport(session, "Small");
		assertArrayEquals(OleFiles.bytes(100, 1), OleFiles.readAll(small.createInputStream()));
		assertArrayEquals(range, small.copyToBytes(10, 5));

		TFRoBinary inner = (TFRoBinary) ((StreamEntry) ((StorageEntry) fs.getRoot().getEntry("Sub")).getEntry("Inner")).getBinary();
		assertFalse(inner.isCopy());
		// Inner is not yet a copy. After setCopyFlagOnExport it must be, and copyPartialBinary(70,
		// 200) must still give bytes 70 to 269.
		fs.setCopyFlagOnExport(session);
		assertTrue(inner.isCopy());
		assertArrayEquals(Arrays.copyOfRange(OleFiles.bytes(300, 3), 70, 270), inner.copyPartialBinary(70, 200).copyToBytes());
	}

	@Test
	public void writeToGivesTheStreamBytesOnly() throws Exception {
		StorageEntry root = OleFiles.open(new TFOleFsFactory(), OleFiles.createSample(tmp.getRoot()), tmp.getRoot()).getRoot();
		// Small is below and Large above the format's 4096-byte cutoff, so both the mini stream
		// and regular sectors are read. writeTo must give exactly the stream bytes, not whole
		// sectors.
		for (String name : new String[] {"Small", "Large"}) {
			RoBinary binary = ((StreamEntry) root.getEntry(name)).getBinary();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			binary.writeTo(out);
			assertArrayEquals(name, OleFiles.readAll(binary.createInputStream()), out.toByteArray());
		}
	}

	@Test
	public void failsAWriteThatCannotFinish() throws Exception {
		// A closed FileOutputStream makes every write throw IOException, which writeTo, writeInt
		// and writeShort must all pass on.
		OutputStream closed = new FileOutputStream(tmp.newFile());
		closed.close();
		RoBinary large = ((StreamEntry) OleFiles.open(new TFOleFsFactory(), OleFiles.createSample(tmp.getRoot()), tmp.getRoot()).getRoot().getEntry("Large")).getBinary();
		try {
			large.writeTo(closed);
			fail("stream");
		} catch (IOException expected) {
		}
		try {
			CompoundBinaryUtil.writeInt(closed, 1);
			fail("int");
		} catch (IOException expected) {
		}
		try {
			CompoundBinaryUtil.writeShort(closed, 1);
			fail("short");
		} catch (IOException expected) {
		}

		File gone = tmp.newFile();
		FileOutputStream data = new FileOutputStream(gone);
		data.write(OleFiles.bytes(10, 4));
		data.close();
		WritableOleFileSystem fs = new TFOleFsFactory().createWritableOleFileSystem();
		((WritableStorageEntry) fs.getRoot()).addStreamEntry("Data", RoBinary.createFileRoBinary(gone));
		// The file is deleted after addStreamEntry, so its bytes are missing only when writeTo
		// reads them, and that failure must come out as an IOException.
		gone.delete();
		try {
			fs.writeTo(new ByteArrayOutputStream());
			fail("file system");
		} catch (IOException expected) {
		}
	}

	@Test
	public void printsTheStreamsReadWithDebugOn() throws Exception {
		File file = OleFiles.createSample(tmp.getRoot());
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setProperty("tf.debug", "true");
		try {
			// The file is opened before stdout is redirected, so only the output of
			// printVirtualStreamStatus is captured. That output must name all three streams of the
			// sample.
			OleFiles.open(new TFOleFsFactory(), file, tmp.getRoot());
			System.setOut(new PrintStream(printed, true));
			TFOleFileSystem.printVirtualStreamStatus();
		} finally {
			// Restoring stdout and clearing tf.debug keeps debug output off for the tests that
			// follow.
			System.setOut(stdout);
			System.clearProperty("tf.debug");
		}
		for (String name : new String[] {"Small", "Large", "Inner"}) {
			assertTrue(printed.toString(), printed.toString().contains("stream name: " + name));
		}
	}

	@Test
	public void everyReaderGivesTheClassIdThatCopiesKeep() throws Exception {
		File file = OleFiles.createSample(tmp.getRoot());
		for (IOleFileSystemFactory factory : new IOleFileSystemFactory[] {new PoiFileSystemFactory(), new FastOleFileSystemFactory(), new TFOleFsFactory()}) {
			// Each reader gets a new base folder, and Sub's class id must come back in the stored
			// byte order of OleFiles.CLSID.
			StorageEntry sub = (StorageEntry) OleFiles.open(factory, file, tmp.newFolder()).getRoot().getEntry("Sub");
			assertArrayEquals(factory.getClass().getSimpleName(), OleFiles.CLSID, sub.getCLSID());
		}
		StorageEntry sub = (StorageEntry) OleFiles.open(new TFOleFsFactory(), file, tmp.getRoot()).getRoot().getEntry("Sub");
		// Sub, read by the native reader, is copied into both a POI writer and the native writer.
		// Read back with POI, each copy must keep the class id.
		for (WritableOleFileSystem fs : new WritableOleFileSystem[] {new PoiOleFileSystem(), new TFOleFsFactory().createWritableOleFileSystem()}) {
			((WritableStorageEntry) fs.getRoot()).copyStorageFrom(sub);
			StorageEntry copy = (StorageEntry) OleFiles.open(new PoiFileSystemFactory(), OleFiles.writeTo(fs, tmp.newFile()), tmp.getRoot()).getRoot().getEntry("Sub");
			assertArrayEquals(fs.getClass().getSimpleName(), OleFiles.CLSID, copy.getCLSID());
		}
	}
}
