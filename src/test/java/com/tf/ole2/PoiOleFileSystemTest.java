/*
 * Checks a POI-backed OLE file system by reading a sample compound file, writing new storages and
 * streams, and reopening the output with Apache POI's own POIFSFileSystem. Files are created under
 * the JUnit temporary folder. One test confirms that adding a name already in use throws. Another
 * writes a summary property set with two writers and reads each file back with three reader
 * factories.
 */
package com.tf.ole2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tf.OleFiles;
import com.tf.fastole.FastOleFileSystemFactory;
import com.tf.fastole2.TFOleFsFactory;
import com.thinkfree.io.RoBinary;
import com.thinkfree.ole.IOleFileSystemFactory;
import com.thinkfree.ole.PropertySet;
import com.thinkfree.ole.StorageEntry;
import com.thinkfree.ole.StreamEntry;
import com.thinkfree.ole.WritableOleFileSystem;
import com.thinkfree.ole.WritableStorageEntry;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PoiOleFileSystemTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsNamesSizesAndBytes() throws Exception {
		File file = OleFiles.createSample(tmp.getRoot());
		StorageEntry root = OleFiles.open(new PoiFileSystemFactory(), file, tmp.getRoot()).getRoot();

		// Names are sorted before comparing, so the order getEntryNames returns does not matter.
		assertEquals(Arrays.asList("Large", "Small", "Sub"), sorted(root.getEntryNames()));
		StreamEntry large = (StreamEntry) root.getEntry("Large");
		assertEquals(5000, large.getSize());
		assertArrayEquals(OleFiles.bytes(5000, 2), large.getBinary().copyToBytes());
		StorageEntry sub = (StorageEntry) root.getEntry("Sub");
		assertFalse(sub.isStream());
		// A child storage must report the root it was read from as its parent.
		assertEquals(root, sub.getParent());
		StreamEntry inner = (StreamEntry) sub.getEntry("Inner");
		assertArrayEquals(OleFiles.bytes(300, 3), OleFiles.readAll(inner.createInputStream()));
		// An unknown name yields null rather than an exception.
		assertNull(root.getEntry("Missing"));
	}

	@Test
	public void writesEntriesAndCopies() throws Exception {
		StorageEntry source = OleFiles.open(new PoiFileSystemFactory(), OleFiles.createSample(tmp.getRoot()), tmp.getRoot()).getRoot();
		PoiOleFileSystem fs = new PoiOleFileSystem();
		WritableStorageEntry root = (WritableStorageEntry) fs.getRoot();
		root.setCLSID(OleFiles.bytes(16, 9));
		WritableStorageEntry added = root.addStorageEntry("Added", OleFiles.bytes(16, 5));
		added.addStreamEntry("Data", RoBinary.createByteArrayBinary(OleFiles.bytes(10, 4)));
		// The Sub storage is copied from a different, already-read file system into the new root.
		root.copyStorageFrom((StorageEntry) source.getEntry("Sub"));
		File out = OleFiles.writeTo(fs, tmp.newFile());

		// The output is reopened with plain POI, so the checks do not depend on the wrapper's own
		// reader.
		DirectoryEntry poiRoot = new POIFSFileSystem(out).getRoot();
		// ClassID reads 16 bytes starting at offset 0 of the given array.
		assertEquals(new ClassID(OleFiles.bytes(16, 9), 0), poiRoot.getStorageClsid());
		DirectoryEntry poiAdded = (DirectoryEntry) poiRoot.getEntry("Added");
		assertEquals(new ClassID(OleFiles.bytes(16, 5), 0), poiAdded.getStorageClsid());
		assertArrayEquals(OleFiles.bytes(10, 4), OleFiles.readAll(new DocumentInputStream((DocumentEntry) poiAdded.getEntry("Data"))));
		DirectoryEntry poiSub = (DirectoryEntry) poiRoot.getEntry("Sub");
		// The copied storage is expected to carry OleFiles.CLSID along with its Inner stream.
		assertEquals(new ClassID(OleFiles.CLSID, 0), poiSub.getStorageClsid());
		assertArrayEquals(OleFiles.bytes(300, 3), OleFiles.readAll(new DocumentInputStream((DocumentEntry) poiSub.getEntry("Inner"))));
	}

	@Test
	public void refusesANameThatIsTaken() throws Exception {
		WritableStorageEntry root = (WritableStorageEntry) new PoiOleFileSystem().getRoot();
		root.addStorageEntry("Sub", OleFiles.CLSID);
		root.addStreamEntry("Data", RoBinary.createByteArrayBinary(OleFiles.bytes(10, 4)));
		// fail throws an AssertionError, which is not a RuntimeException, so a missing rejection
		// is not swallowed by the catch below.
		try {
			root.addStorageEntry("Sub", OleFiles.CLSID);
			fail("storage");
		} catch (RuntimeException expected) {
		}
		try {
			root.addStreamEntry("Data", RoBinary.createByteArrayBinary(OleFiles.bytes(10, 4)));
			fail("stream");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void propertySetsRoundTripThroughEveryReader() throws Exception {
		PoiPropertySet ps = PoiPropertySet.createSummaryInformation();
		ps.setProperty(2, "A title");
		ps.setProperty(4, "An author");
		// Property 4 is set and then removed, so each reader must report it as absent after the
		// round trip.
		ps.removeProperty(4);
		// Two writers times three reader factories gives six combinations; the where label names
		// the failing pair in any assertion message.
		for (WritableOleFileSystem fs : new WritableOleFileSystem[] {new PoiOleFileSystem(), new TFOleFsFactory().createWritableOleFileSystem()}) {
			fs.addPropertySet("\005SummaryInformation", ps);
			File out = OleFiles.writeTo(fs, tmp.newFile());
			for (IOleFileSystemFactory factory : new IOleFileSystemFactory[] {new PoiFileSystemFactory(), new FastOleFileSystemFactory(), new TFOleFsFactory()}) {
				StorageEntry root = OleFiles.open(factory, out, tmp.newFolder()).getRoot();
				PropertySet read = root.getPropertySet(null, "\005SummaryInformation");
				String where = fs.getClass().getSimpleName() + " read by " + factory.getClass().getSimpleName();
				assertTrue(where, read.isSummaryInformation());
				assertEquals(where, "A title", read.getProperty(2));
				assertNull(where, read.getProperty(4));
				// Asking for a property set that does not exist must return null.
				assertNull(where, root.getPropertySet(null, "Missing"));
			}
		}
	}

	/**
	 * Arrays.sort works in place, and Arrays.asList returns a list view of that same sorted array.
	 */
	private static List<String> sorted(String[] names) {
		Arrays.sort(names);
		return Arrays.asList(names);
	}
}
