/*
 * Shared sizes, FAT entry markers and reserved names. Blocks and utilities implement this
 * interface so they can use the constants unqualified.
 */
package com.tf.fastole2;

/**
 * <p><code>CompoundBinaryConstants</code>.</p>
 *
 * @see IWritableBlock
 * @see HeaderBlock
 */
public interface CompoundBinaryConstants {
	/** data size constants */
	static final int INT_SIZE = 4;
	static final int LONG_SIZE = 8;
	static final int SHORT_SIZE = 2;

	/** the stream size below which a stream is stored in the mini-stream */
	static final int MINI_FAT_SECTOR_CUTOFF = 4096;

	/** constants for FAT and its entry type */
	static final int UNUSED_BLOCK = -1;
	/**
	 * The negative markers are written as 4-byte little-endian ints, so -2 becomes FE FF FF FF.
	 */
	static final int END_OF_CHAIN = -2;
	static final int FAT_SECTOR_MARKER = -3;
	static final int DIF_SECTOR_MARKER = -4;

	/** reserved filenames */
	static final String ROOT_ENTRY_NAME = "Root Entry";
	static final String FILENAME_CLSID = ".clsid";
}
