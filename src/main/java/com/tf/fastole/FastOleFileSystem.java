/*
 * Exposes an OLE compound file through a directory tree extracted to disk, so that entries can be
 * read as plain files. The constructor checks a marker file against the source's timestamp, its
 * size and the cache version. Only when that check fails does it parse the whole source with
 * POIFS, delete the old cache directory, write each storage as a directory holding a .clsid file
 * and each stream as a file, and then write the marker and version last. Entry names are
 * URL-encoded into file names by encode, and the entry classes decode them back, starting from
 * getRoot.
 */
package com.tf.fastole;

import com.tf.base.Debug;
import com.tf.base.Fragile;
import com.thinkfree.io.DocumentSession;
import com.thinkfree.io.FileRoBinary;
import com.thinkfree.io.IoUtil;
import com.thinkfree.ole.FastOleFileSystemConstant;
import com.thinkfree.ole.IOleFileSystem;
import com.thinkfree.ole.StorageEntry;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.EntryNode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class FastOleFileSystem implements IOleFileSystem, FastOleFileSystemConstant, Fragile {
    private static final short CACHE_VERSION = 1;
	
    private FileRoBinary binary = null;
    
    private DocumentSession session = null;
    
    private POIFSFileSystem peer = null;
    
    /**
     * Builds or reuses the cache before returning, so every entry handed out later already exists
     * on disk; a failing read or write surfaces as a RuntimeException.
     */
    public FastOleFileSystem(FileRoBinary binary, DocumentSession session) throws IOException {
    	this.binary = binary;
    	this.session = session;
    	
    	ensureValidCache();
    }
    
    public void dispose() {
    	peer = null;
    }
    
    public StorageEntry getRoot() {
        try {
            // POIFS names the root storage "Root Entry", which encodes to "Root+Entry"; this
            // matches the directory that buildCache writes under the cache root.
            return new FastStorageEntry(getCacheFile("/" + URLEncoder.encode("Root Entry", "utf8")), null);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
    }
    
    protected String getCacheScheme() {
    	return "ole";
    }
    
    private boolean checkCacheValidFor(File src){
    	boolean valid = false;
    	// The labelled do-while(false) is an early-exit block: each failed check breaks out while
    	// valid is still false.
    	l: do {
    		if(Debug.isDebug()) Debug.println("FastOleFileSystem.checkCacheValidFor", " src : " + src);
    		File cacheMarker = getCacheFile("/__CACHED__");
			if(Debug.isDebug()) Debug.println("FastOleFileSystem.checkCacheValidFor", "Src : " + src + " CacheMarker : " + cacheMarker);
    		
    		if(!cacheMarker.exists()) {
    			break l;
    		}
    		
    		// A source modified after the marker was written makes the cache stale.
    		boolean timeValid = cacheMarker.lastModified() >= src.lastModified();
			if(Debug.isDebug()) Debug.println("FastOleFileSystem.checkCacheValidFor", "Time valid ? " + timeValid);

    		if(!timeValid) break l;
    		
    		short cacheVer = readCacheVer();
			if(Debug.isDebug()) Debug.println("FastOleFileSystem.checkCacheValidFor", "Cache version ? " + cacheVer);

			// readCacheVer yields 0 when the version file is missing or unreadable, so such a
			// cache always fails against CACHE_VERSION 1.
			if(cacheVer < CACHE_VERSION) break l;
    		
    		int sizeFromCache = readInt(cacheMarker);
			if(Debug.isDebug()) Debug.println("FastOleFileSystem.checkCacheValidFor", "sizeFromCache ? " + sizeFromCache);

    		long sizeFromSrc = src.length();
    		
    		// The marker holds the size written by markCompleted, and readInt gives -1 on failure,
    		// which never equals a file length. Example: a 5120-byte source whose marker holds
    		// 5120 passes this check.
    		if(sizeFromSrc != sizeFromCache) break l;

    		valid = true;
    	} while(false);
    	
    	return valid;
    }
    
    private short readCacheVer(){
    	File verFile = getCacheFile("/.cachever");
    	short cacheVer = 0;
    	if(verFile.exists()){
    		DataInputStream in = null;
    		try {
				in = new DataInputStream(new FileInputStream(verFile));
				cacheVer = in.readShort();
			} catch (IOException e){
				cacheVer = 0;
			} finally {
				IoUtil.close(in);
			}
    	}
    	
    	return cacheVer;
    }
    
    private static int readInt(File file){
    	DataInputStream din = null;
    	try {
			FileInputStream fin = new FileInputStream(file);
			din = new DataInputStream(fin);
			return din.readInt();
		} catch (IOException e){
			return -1;
		} finally {
			IoUtil.close(din);
		}
    }
    
    private void ensureValidCache(){
        File src = binary.getFile();
		if(Debug.isDebug()) Debug.println("FastOleFileSystem.ensureValidCache", " for " + src);

        if(!checkCacheValidFor(src)){
			if(Debug.isDebug()) Debug.println("FastOleFileSystem", "OLE cache for " + src + " is invalid!!");
        	buildCache();
        }

    }
    
    private void buildCache() {
    	InputStream in = new BufferedInputStream(binary.createInputStream(), 40 * 1024);
    	try {
			peer = new POIFSFileSystem(in);
			in.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

    	String cacheRoot = getCacheFilePath("/");
		File cacheRootFile = new File(cacheRoot);
		// Removing the whole cache root also removes the old marker and version file, so an
		// interrupted rebuild leaves no marker and is rebuilt on the next open.
		if(cacheRootFile.exists()) IoUtil.rmdirs(cacheRootFile);
    	buildCache(peer.getRoot(), cacheRoot);
    	// The marker is written only after every entry is on disk, and the version file after it;
    	// only both together let checkCacheValidFor accept the cache.
    	markCompleted(binary.getSize());
    	// The parsed tree is dropped once it has been extracted; entries read only from the cache
    	// files.
    	peer = null;
    }
    
    private void markCompleted(int size){
    	File cacheMarker = getCacheFile("/__CACHED__");
    	try {
    		FileOutputStream fout = new FileOutputStream(cacheMarker);
    		DataOutputStream dout = new DataOutputStream(fout);
			dout.writeInt(size);
			dout.close();
		} catch (IOException e){
			throw new RuntimeException(e);
		}
		
		writeCacheVersion();
    }
    
    private void writeCacheVersion(){
    	File verFile = getCacheFile("/.cachever");
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(verFile));
			out.writeShort(CACHE_VERSION);
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }
    
    @SuppressWarnings("unchecked")
    private void buildCache(EntryNode startNode, String parentPath) {
    	String name = startNode.getName();
    	String encodedName = encode(name);
    	// The root call passes a parentPath that ends in a slash, giving a doubled separator that
    	// java.io.File collapses.
    	File myFile = new File(parentPath + "/" + encodedName);
        	
    	File parent = myFile.getParentFile();
    	if(!parent.exists()){
    		if(!parent.mkdirs()) throw new RuntimeException("Can not create directory " + parent);
    	}
    	if(startNode.isDirectoryEntry()){
    		DirectoryNode dn = (DirectoryNode) startNode;
    		
    		// The storage's class ID is saved raw in a hidden .clsid file;
    		// FastStorageEntry.getCLSID reads it back and reorders its bytes.
    		byte[] classId = dn.getStorageClsid().getBytes();
    		myFile.mkdirs();
    		File classIdFile = new File(myFile, ".clsid");
    		if(Debug.isDebug()) Debug.println("[Run]create file: " + classIdFile.getAbsolutePath());
    		
    		try {
        		DataOutputStream out = new DataOutputStream(new FileOutputStream(classIdFile));
        		out.write(classId);
				out.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
    		
    		
			Iterator it = dn.getEntries();
    		while(it.hasNext()){
    			// Children are written under this directory's absolute path, so the recursion
    			// mirrors the whole storage tree.
    			buildCache((EntryNode) it.next(), myFile.getAbsolutePath());
    		}
    	} else {
    		DocumentEntry de = (DocumentEntry) startNode;
    		DocumentInputStream docIn;
			try {
				// A stream entry becomes a regular file that holds the stream's bytes, copied in
				// full.
				docIn = new DocumentInputStream(de);
				FileOutputStream fOut = new FileOutputStream(myFile);
				IoUtil.copy(docIn, fOut);
				fOut.close();
				docIn.close();
				
	    		if(Debug.isDebug()) Debug.println("[Run]create file: " + myFile.getAbsolutePath());
				
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
    	}
    }

    public File getCacheFile(String name){
		if(Debug.isDebug()) Debug.println("FastOleFileSystem.getCacheFile", name);

		String fileName = getCacheFilePath(name);
		return new File(fileName);
    }
    
    public String getCacheFilePath(String name){
    	// All cache paths sit under an "ole" folder in the session's static base directory;
    	// callers pass names that start with "/".
    	return session.getStaticBaseDir() + "ole" + name;
    }

	public static String encode(String name) {
		try {
			String encoded = URLEncoder.encode(name, "utf8");
			// URLEncoder leaves dots unencoded, so the names "." and ".." would otherwise resolve
			// as the current and parent directories; each dot becomes %2E, giving "%2E%2E" for
			// "..", which decode turns back into the original name.
			if (encoded.equals(".") || encoded.equals("..")) {
				encoded = encoded.replace(".", "%2E");
			}
			return encoded;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String decode(String name) {
		try {
			// Reverses encode; "+" becomes a space, so "Root+Entry" gives "Root Entry".
			return URLDecoder.decode(name, "utf8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

}
