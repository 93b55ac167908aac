/*
 * Builds the compound files that the tests read, with POI, and flattens an entry tree for
 * comparison.
 */
package com.tf;

import com.thinkfree.io.DocumentSession;
import com.thinkfree.io.IoUtil;
import com.thinkfree.io.RoBinary;
import com.thinkfree.ole.Entry;
import com.thinkfree.ole.IOleFileSystem;
import com.thinkfree.ole.IOleFileSystemFactory;
import com.thinkfree.ole.StorageEntry;
import com.thinkfree.ole.StreamEntry;
import com.thinkfree.ole.WritableOleFileSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class OleFiles {

	/** a class id whose first three fields are not symmetric, in stored order */
	public static final byte[] CLSID = bytes(16, 1);

	/**
	 * Byte i is seed + i, so any shift or mix-up of bytes shows.
	 */
	public static byte[] bytes(int size, int seed) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			b[i] = (byte) (seed + i * 7 + i / 251);
		}
		return b;
	}

	/**
	 * A root with a 100-byte stream "Small" and a 5000-byte stream "Large", and a storage "Sub"
	 * with the class id CLSID that holds a 300-byte stream "Inner".
	 */
	public static File createSample(File dir) throws IOException {
		POIFSFileSystem fs = new POIFSFileSystem();
		DirectoryEntry root = fs.getRoot();
		root.createDocument("Small", new ByteArrayInputStream(bytes(100, 1)));
		root.createDocument("Large", new ByteArrayInputStream(bytes(5000, 2)));
		DirectoryEntry sub = root.createDirectory("Sub");
		sub.setStorageClsid(new ClassID(CLSID, 0));
		sub.createDocument("Inner", new ByteArrayInputStream(bytes(300, 3)));
		File file = new File(dir, "sample.doc");
		write(fs, file);
		return file;
	}

	public static void write(POIFSFileSystem fs, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			fs.writeFilesystem(out);
		} finally {
			out.close();
		}
	}

	public static File writeTo(WritableOleFileSystem fs, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			fs.writeTo(out);
		} finally {
			out.close();
		}
		return file;
	}

	public static IOleFileSystem open(IOleFileSystemFactory factory, File file, File baseDir) throws IOException {
		return factory.openFileSystem(RoBinary.createFileRoBinary(file), new DocumentSession(file.toURI().toString(), baseDir));
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IoUtil.copy(in, out);
		in.close();
		return out.toByteArray();
	}

	/**
	 * Maps each path below the storage to the bytes of a stream, or to the class id of a
	 * storage.
	 */
	public static Map<String, ByteBuffer> tree(StorageEntry storage) throws IOException {
		Map<String, ByteBuffer> map = new TreeMap<String, ByteBuffer>();
		tree(storage, "", map);
		return map;
	}

	private static void tree(StorageEntry storage, String path, Map<String, ByteBuffer> map) throws IOException {
		map.put(path + "/", ByteBuffer.wrap(storage.getCLSID()));
		for (String name : storage.getEntryNames()) {
			Entry entry = storage.getEntry(name);
			if (entry.isStream()) {
				StreamEntry stream = (StreamEntry) entry;
				byte[] data = readAll(stream.createInputStream());
				if (data.length != stream.getSize()) {
					throw new AssertionError(name + ": size " + stream.getSize() + ", read " + data.length);
				}
				map.put(path + "/" + name, ByteBuffer.wrap(data));
			} else {
				tree((StorageEntry) entry, path + "/" + name, map);
			}
		}
	}
}
