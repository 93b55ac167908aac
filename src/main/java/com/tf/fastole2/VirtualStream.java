/*
 * Presents a stream stored as a chain of fixed-size sectors in a file as one contiguous byte range
 * addressed by position. A read maps a position to a sector index and an in-sector offset, then
 * copies out of a per-thread cache holding a run of sectors that lie back to back in the file. The
 * cache is refilled with one file read when the sector falls outside the cached run or the cache
 * was last filled by another stream. The cache, file handle and owning stream sit in a
 * PerThreadData entry shared by all streams read on that thread.
 */
package com.tf.fastole2;

import com.tf.base.Debug;
import com.tf.base.measure.TimeMeasure;
import com.tf.common.collection.IntArrayList;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

public class VirtualStream {

	static final int WRAPPER_TYPE_ROBINARY_FROM_STREAM_ENTRY = 2;
	static final int WRAPPER_TYPE_INPUT_STREAM_FROM_ROBINARY = 4;
	static final int END_OF_FILE = -1;
	static final int END_OF_STREAM = -1;
	
	/**
	 * Upper bound in bytes for one cache fill.
	 */
	private static final int MAX_CACHE_SIZE = 32768;
	
	private static int mReadByteMethodInvokeCount = 0;
	private static int mReadByteToIntMethodInvokeCount = 0;
	private static int mReadBytesMethodInvokeCount = 0;
	private static int mDiskReadCount = 0;
	private static TimeMeasure measureInternalReadBytes = Debug.isDebug() ? new TimeMeasure("VirtualStream/internalReadBytes") : null;
	
	final private int SECTOR_SIZE;
	/**
	 * Extra sectors a cache run may add beyond its first; with 512-byte sectors it is 32768 / 512
	 * - 1 = 63, so a run holds at most 64 sectors, exactly 32768 bytes.
	 */
	final private int MAX_CACHE_SECTOR_COUNT;
	
	private PerThreadData source;
	/**
	 * File offset of each sector of this stream, indexed by sector number within the stream.
	 */
	private IntArrayList sectorOffsetList;
	
	private int streamWrapperType;
	private String streamName;
	private int streamSize;
	
	/**
	 * Reused by readByte and readByteToInt, so single-byte reads on one instance share this
	 * buffer.
	 */
	private byte[] tinyBuff;

	static void printVirtualStreamIOCount() {
		System.out.println("[VirtualStream] readByte: " + mReadByteMethodInvokeCount);
		System.out.println("[VirtualStream] readByteToInt: " + mReadByteToIntMethodInvokeCount);
		System.out.println("[VirtualStream] readBytes: " + mReadBytesMethodInvokeCount);
		System.out.println("[VirtualStream] File Access: " + mDiskReadCount);
	}
	
	static private Vector<VirtualStream> streamSet = new Vector<VirtualStream>();
	
	/**
	 * Add the virtual stream instance to the set.
	 * 
	 * @param vs
	 * 		The target virtual stream instance.
	 */
	static void addVirtualStream(VirtualStream vs) {
		streamSet.add(vs);
	}
	
	static void printVirtualStreamStatus() {
		for (VirtualStream vs: streamSet) {
			System.out.println("[VirtualStream] wrapper classes: " + vs.getWrapperClassesName() + ", stream name: " + vs.getStreamName());
		}
	}
	
	VirtualStream(PerThreadData source, int sectorSize, IntArrayList sectorOffsetList, int streamWrapperType, String streamName, int streamSize) {
		SECTOR_SIZE = sectorSize;
		MAX_CACHE_SECTOR_COUNT = (MAX_CACHE_SIZE / sectorSize) - 1;
		
		this.source = source;
		this.sectorOffsetList = sectorOffsetList;
			
		this.streamWrapperType = streamWrapperType;
		this.streamName = streamName;
		this.streamSize = streamSize;
		
		tinyBuff = new byte[1];
	}
	
	int getVirtualStreamSize() {
		return streamSize;
	}
	
	/**
	 * @param position read position
	 * @return byte (-128~127)
	 */
	byte readByte(int position) {
		mReadByteMethodInvokeCount++;
		
		tinyBuff[0] = 0;
		int readLen = internalReadBytes(position, tinyBuff, 0, 1);
		if (readLen != VirtualStream.END_OF_STREAM) {
			return tinyBuff[0];
		}
		return VirtualStream.END_OF_STREAM;
	}
	
	/**
	 * @param position read position
	 * @return positive int (0~255)
	 */
	int readByteToInt(int position) {
		mReadByteToIntMethodInvokeCount++;
		
		tinyBuff[0] = 0;
		int readLen = internalReadBytes(position, tinyBuff, 0, 1);
		if (readLen != VirtualStream.END_OF_STREAM) {
			// Masking with 0xff turns a stored 0xFF into 255, apart from the -1 end marker.
			return tinyBuff[0] & 0xff;
		}
		return VirtualStream.END_OF_STREAM;
	}
	
	/**
	 * @param position read position
	 * @param b the buffer into which the data is read
	 * @param off the start offset of the data
	 * @param len the maximum number of bytes to read
	 * @return read bytes count
	 */
	int readBytes(int position, byte[] b, int off, int len) {
		mReadBytesMethodInvokeCount++;
		
		return internalReadBytes(position, b, off, len);
	}
	
	/**
	 * Returns the number of bytes read, or VirtualStream.END_OF_STREAM(-1) if nothing can be read.
	 * @param pos the starting position
	 * @param b the buffer into which the data is read
	 * @param off the start offset of the data
	 * @param len the maximum number of bytes to read
	 * @return the number of bytes read, or VirtualStream.END_OF_STREAM if nothing can be read.
	 */
	private int internalReadBytes(int pos, byte[] b, int off, int len) {
		
		if (measureInternalReadBytes != null) measureInternalReadBytes.startOrResume();
		try {
			int lenRead = END_OF_STREAM;
			int offset = pos;
			
			// check if offset points to after stream
			if (streamSize < offset) {
				if (Debug.isDebug()) Debug.println("[VirtualStream.internalReadBytes]Stream name: " + streamName + ", size: " + streamSize + ", request offset: " + offset);
				return lenRead;
			}
			
			// amount to read can't be greater than stream size
			int amountLeftToRead = Math.min(streamSize - offset, len);
			// Reading exactly at the end, or asking for zero bytes, also yields END_OF_STREAM
			// rather than 0.
			if (amountLeftToRead == 0) return lenRead;
			
			// nothing has been read yet
			lenRead = 0;
			
			PerThreadData.Entry entry = source.getEntryForThread();
			
			while (0 < amountLeftToRead) {
				try {
					// calculate index into FAT to read from
		            int index = calculateIndex(offset);
		            
		            // The per-thread cache belongs to whichever stream filled it last, so its
		            // sector indexes carry no meaning for any other stream.
		            boolean needNewCache = (entry.vs != this);
	
					// determine if the data in this sectorseries is in the cache
		            if (needNewCache || (index < entry.cacheSectorStartIndex || entry.cacheSectorEndIndex < index)) {
						entry.cacheSectorStartIndex = index;
						entry.cacheSectorEndIndex = calculateCacheSectorEndIndex(index);
						
						// Example with 512-byte sectors: a run from index 3 to 5 gives a cache of
						// 512 * 3 = 1536 bytes.
						entry.cacheSize = SECTOR_SIZE * (entry.cacheSectorEndIndex - entry.cacheSectorStartIndex + 1);
						
						source.ensureSize(entry.cacheSize, this);
											
		            	int seriesOffset = sectorOffsetList.get(index);
		                // One file read can fill the whole run because
		                // calculateCacheSectorEndIndex only extends it over sectors that sit back
		                // to back in the file.
		                int res = CompoundBinaryUtil.readBytes(entry.raf, seriesOffset, entry.cache, 0, entry.cacheSize);
		                
		                if (res == VirtualStream.END_OF_FILE) {
							throw new EOFException("there is no more data because the end of the file has been reached");
		                } else {
		                	mDiskReadCount++;
		                }
					}
			        int indexOffset = calculateOffsetInSector(offset);
			    
			        // Example with 512-byte sectors: offset 1000 gives index 1 and in-sector
			        // offset 488; with the run starting at index 0, the copy begins at 1 * 512 +
			        // 488 = 1000.
			        int cacheIndex = (index - entry.cacheSectorStartIndex) * SECTOR_SIZE + indexOffset;
	
					// determine how big a chunk to read
					int lengthToCopy;
					// A copy stops at the end of the cached run, and the loop then refills from
					// the next sector.
					if (entry.cacheSize - cacheIndex < amountLeftToRead) {
						lengthToCopy = entry.cacheSize - cacheIndex;
					} else {
						lengthToCopy = amountLeftToRead;
					}
			
					// copy the bytes from the dataBlock to the client array
					System.arraycopy(entry.cache, cacheIndex, b, off + lenRead, lengthToCopy);
		            lenRead += lengthToCopy; // update amount read so far
		            amountLeftToRead -= lengthToCopy; // update private data
		            offset += lengthToCopy;
		        } catch (Throwable e) {
		        	e.printStackTrace();
		        	// Any failure, such as an EOFException from a short file, ends the read with
		        	// the byte count copied so far, which may be 0.
		        	return lenRead;
		        }
	        }
			
			return lenRead;
		} finally {
			if (measureInternalReadBytes != null) measureInternalReadBytes.stop();
		}
	}
	
	void writeTo(OutputStream os) throws IOException {
		RandomAccessFile raf = ensureInit();
		try {
			// Sectors are written whole except the last, which is cut at streamSize; any
			// throwable is printed, ends the copy and is rethrown.
			byte[] buff = new byte[SECTOR_SIZE];
			int sectorNum = sectorOffsetList.getSize();
			for (int i = 0; i < sectorNum; ++i) {
				int len = Math.min(SECTOR_SIZE, streamSize - i * SECTOR_SIZE);
				CompoundBinaryUtil.readBytes(raf, sectorOffsetList.get(i), buff, 0, len);
				os.write(buff, 0, len);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	private RandomAccessFile ensureInit() {
		// doesn't remember stream offset, so doesn't need save raf offset
		return source.getRafForThread();
	}

	void close() {
	}

	String getStreamName() {
		return streamName;
	}

	String getWrapperClassesName() {
		String ret = "";
		switch(streamWrapperType) {
		case WRAPPER_TYPE_ROBINARY_FROM_STREAM_ENTRY:
			ret = "TFStreamEntry ==> TFRoBinary";
			break;
			
		case WRAPPER_TYPE_INPUT_STREAM_FROM_ROBINARY:
			ret = "TFStreamEntry ==> TFRoBinary ==> TFSeekableInputStream";
			break;
		}
		
		return ret;
	}
	
	VirtualStream spawn(int streamWrapperType) {
		// The new instance shares the source and the same sector offset list; only the wrapper
		// type differs.
		return new VirtualStream(source, SECTOR_SIZE, sectorOffsetList, streamWrapperType, streamName, streamSize);
	}
	
    private int calculateIndex(int offset) {
        return offset == 0 ? 0 : (offset / SECTOR_SIZE);
    }
    
    private int calculateOffsetInSector(int offset) {
        return offset == 0 ? 0 : (offset % SECTOR_SIZE);
    }
    
    private int calculateCacheSectorEndIndex(int index) {
    	// Walks forward from index while each next sector starts exactly SECTOR_SIZE bytes after
    	// the previous one, stopping at a gap, at the last sector, or once MAX_CACHE_SECTOR_COUNT
    	// sectors have been added; with 512-byte sectors at offsets 1024, 1536, 4096, starting at
    	// index 0 gives end index 1.
    	final int sectorCount = sectorOffsetList.getSize();
    	int prevOffset = sectorOffsetList.get(index);
        int curIndex = index;
        while (curIndex+1 < sectorCount) {
        	int newOffset = sectorOffsetList.get(curIndex+1);
        	if (prevOffset + SECTOR_SIZE == newOffset && curIndex - index < MAX_CACHE_SECTOR_COUNT) {
        		prevOffset = newOffset;
        		curIndex++;
        	} else {
        		break;
        	}
        }
        return curIndex;
    }
}
