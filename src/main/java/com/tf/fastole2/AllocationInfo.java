/*
 * Immutable record of one run of consecutive sectors: what the run holds, its first sector index
 * and its sector count. FileAllocationManager appends these to its allocation table in sector
 * order. FATChainBlock then turns each one into FAT entries, and the type decides whether it
 * writes marker values or a next-sector chain.
 */
package com.tf.fastole2;

/**
 * <p><code>AllocationInfo</code>.</p>
 *
 * @see FileAllocationManager
 */
final class AllocationInfo {
	// the entry type
	static final byte TYPE_STREAM = 0x01;
	static final byte TYPE_MINI_STREAM = 0x02;
	/**
	 * The run that holds all mini streams packed together. FATChainBlock chains it like an
	 * ordinary stream.
	 */
	static final byte TYPE_MINI_STREAM_SET = 0x03;
	/**
	 * FAT and DIF chain runs get marker entries from FATChainBlock instead of a next-sector chain.
	 */
	static final byte TYPE_FAT_CHAIN = 0x04;
	static final byte TYPE_DIF_CHAIN = 0x05;
	static final byte TYPE_MINI_FAT_CHAIN = 0x06;
	static final byte TYPE_DIRECTORY_CHAIN = 0x07;

	/** the allocation information */
	private byte type;
	private int	startSectorIndex;
	/**
	 * Number of sectors in the run. FATChainBlock writes exactly this many FAT entries for it, so
	 * an empty stream's run of 0 gets none.
	 */
	private int	allocatedSectorCount;

	/**
	 * <p>Creates a new instance of AllocationInfo.</p>
	 *
	 * @param type					specifies the stream type
	 * @param startSectorIndex		a start sector index of the stream
	 * @param allocatedSectorCount	the number of allocated sectors of the stream
	 */
	AllocationInfo(byte type, int startSectorIndex, int allocatedSectorCount) {
		this.type = type;
		this.startSectorIndex = startSectorIndex;
		this.allocatedSectorCount = allocatedSectorCount;
	}

	/* -------------------
	 * instance methods
	 * ------------------- */
	/**
	 * <p>Returns the type of the stream.</p>
	 *
	 * @return	the type of the stream
	 */
	byte getType() { 
		return type;
	}
	
	/**
	 * <p>Returns the type of the stream in <code>String</code>. It's for
	 * logging only.</p>
	 *
	 * @return	the type of the stream in String
	 */
	String getTypeString() {
		// A type value that matches no case leaves result null, so null is returned.
		String result = null;
		switch (this.type) {
			case TYPE_FAT_CHAIN : 
				result = "FAT chain";
				break;
			case TYPE_MINI_FAT_CHAIN : 
				result = "Mini-FAT chain";
				break;
			case TYPE_DIRECTORY_CHAIN :
				result = "Directory chain";
				break;
			case TYPE_STREAM : 
				result = "Stream";
				break;
			case TYPE_MINI_STREAM : 
				result = "Mini-stream";
				break;
			case TYPE_MINI_STREAM_SET :
				result = "Mini-stream set";
				break;
			case TYPE_DIF_CHAIN : 
				result = "DIF chain";
		}
		return result;
	}
	
	/**
	 * <p>Returns a start sector index of the stream.</p>
	 *
	 * @return	the start sector index of the stream
	 */
	int getStartSectorIndex() {
		return startSectorIndex;
	}
	
	/**
	 * <p>Returns the number of sectors allcated to the stream.</p>
	 *
	 * @return	the number of allocated sectors
	 */
	int getAllocatedSectorCount() {
		return allocatedSectorCount;
	}
}
