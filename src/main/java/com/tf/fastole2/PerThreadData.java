/*
 * Keeps separate read state for each thread that reads one source file. Each thread gets its own
 * read-only RandomAccessFile, a cache buffer and its current VirtualStream. Threads therefore
 * never share a file position. dispose closes every handle.
 */
package com.tf.fastole2;

import com.tf.base.Debug;
import com.tf.base.TFLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/*package*/ final class PerThreadData {

	/**
	 * The initial values -1, -1 and 0 describe no cached sector range.
	 */
	static class Entry {
		Thread thread;
		RandomAccessFile raf;
		byte[] cache;
		int cacheSectorStartIndex = -1;
		int cacheSectorEndIndex = -1;
		int cacheSize = 0;
		
		VirtualStream vs;
		public Entry(Thread t, RandomAccessFile f) {
			thread=t;
			raf=f;
		}
	}

	private List<Entry> entries = new ArrayList<Entry>();
	private int defaultSize = 512;
	private File source;

	/*package*/ PerThreadData(File source) {
		this.source = source;
	}

	/**
	 * Searches linearly from the end of the list. If the calling thread has no entry yet, it opens
	 * a new handle with a 512-byte cache. A missing source file becomes a RuntimeException. The list
	 * is shared by every reading thread, so it is only touched while holding this object's lock.
	 */
	public final synchronized Entry getEntryForThread()
	{ 
	    Thread t = Thread.currentThread();

	    Entry e;
	    for (int i=entries.size()-1;i>=0;--i) // search backwards, young threads at end
	    {
	        e = entries.get(i);
	        if ( e.thread == t) { // it's us
	            return e;
	        }
	    }
	    byte[]  cache = new byte[defaultSize];
	    
		try {
			RandomAccessFile file = new RandomAccessFile(source, "r");
			
			e = new Entry(t, file);
			e.cache = cache;
			entries.add(e);

		} catch (FileNotFoundException e1) {
			throw new RuntimeException(e1);
		}
		
	    
	    return e;
	}

	public byte[] getCacheBufForThread() {
		return getEntryForThread().cache;
	}
	
	public VirtualStream getVirtualStreamForThread() {
		return getEntryForThread().vs;
	}
	
	/**
	 * Records the stream as the thread's current one. It replaces the cache only when the cache is
	 * too small, and old contents are not copied.
	 */
	public void ensureSize(int newSize, VirtualStream stream) {
		Entry entry = getEntryForThread();
		entry.vs = stream;
		byte[] t = entry.cache;
		if (t == null || t.length < newSize) {
			if(Debug.isDebug()) TFLog.debug(TFLog.Category.COMMON, "[PerThreadData] allocating " + newSize + " bytes");
			entry.cache = new byte[(newSize)];
		}
	}

	public RandomAccessFile getRafForThread() {
		return getEntryForThread().raf;
	}

	/**
	 * Close failures are only printed. The list is then set to null, so the instance must not be
	 * used afterwards.
	 */
	public synchronized void dispose(){
		
		Entry e;
		for (int i=0, t=entries.size();i<t;++i) 
		{
			e = entries.get(i);
			try {
				e.raf.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		entries = null;
	}

	public File getSource() {
		return source;
	}

}
