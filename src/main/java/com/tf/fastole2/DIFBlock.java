/*
 * Value holder for one DIF sector's content: a run of consecutive FAT sector indices, the
 * UNUSED_BLOCK filler after them, and the link to the next DIF sector. FileAllocationManager
 * builds these and DIFChainBlock writes them.
 */
package com.tf.fastole2;

/**
 * <p><code>DIFBlock</code>.</p>
 *
 * @see DIFChainBlock
 */
final class DIFBlock {
	/**
	 * First index of the run; entry n of the run is startFATIndex + n.
	 */
	private int startFATIndex;			// the index of the first FAT Sector
	private int fatIndexCount;			// the length of the sequential FAT index
	/**
	 * Number of UNUSED_BLOCK entries written after the indices, chosen so that indices, filler and
	 * link fill one sector. Only the last DIF block can have a nonzero value.
	 */
	private int unusedBlockCount;
	/**
	 * Holds either the sector of the following DIF block or END_OF_CHAIN on the last one.
	 */
	private int nextDIFSectorIndex;		// the next DIF sector index

	/**
	 * <p>Creates a new instance of DIFBlock.</p>
	 *
	 * @param startFATIndex			specifies the sequence number of the beginning fat sector 
	 * number in the current DIFBlock
	 * @param fatIndexCount			specifies the length of the sequential FAT index in the 
	 * current DIF Block
	 * @param unusedBlockCount		specifies the number of unused fat sectors among the sequential 
	 * FAT sectors in the current DIF Block
	 * @param nextDIFIndex			specifies the sector number where the next DIF block is stored
	 */
	DIFBlock(int startFATIndex, int fatIndexCount, int unusedBlockCount, int nextDIFIndex) {
		this.startFATIndex = startFATIndex;
		this.fatIndexCount = fatIndexCount;
		this.unusedBlockCount = unusedBlockCount;
		this.nextDIFSectorIndex = nextDIFIndex;
	}
	
	/* -------------------
	 * instance methods
	 * ------------------- */

	/**
	 * <p>Returns the sequence number of the beginning fat sector number 
	 * in the current DIFBlock.</p>
	 * 
	 * @return			the sequence number of the beginning fat sector number in the current DIFBlock
	 */
	int getStartFATIndex() {
		return this.startFATIndex;
	}
	
	/**
	 * <p>Returns the length of the sequential FAT index in the current DIF Block.</p>
	 * 
	 * @return			the length of the sequential FAT index in the current DIF Block
	 */
	int getFATIndexCount() {
		return this.fatIndexCount;
	}

	/**
	 * <p>Returns the number of unused fat sectors among the sequential FAT sectors.</p>
	 * 
	 * @return			the number of unused fat sectors among the sequential FAT sectors
	 */
	int getUnusedBlockCount() {
		return this.unusedBlockCount;
	}
	
	/**
	 * <p>Returns the sector number where the next DIF block is stored.</p>
	 * 
	 * @return			the sector number where the next DIF block is stored
	 */
	int getNextDIFSectorIndex() {
		return this.nextDIFSectorIndex;
	}
}
