/*
 * Ceiling division of a size into sectors, and the bytes left to the next boundary. With 512-byte
 * sectors, 640 bytes take 2 sectors and leave 384 padding bytes.
 */
package com.tf.fastole2;

/**
 * <p><code>FATUtils</code>.</p>
 *
 */
class FATUtils {
	static int calculateAllocatedSectorCount(int dataSize, int sectorSize) {
		return ((dataSize%sectorSize) == 0)
 		? dataSize/sectorSize
		: ((dataSize/sectorSize) + 1);
	}
	
	static int calculatePaddingBytes(int dataSize, int sectorSize
) {
		return ((dataSize%sectorSize) == 0)
		? 0
		: (sectorSize - (dataSize%sectorSize));
	}
}
