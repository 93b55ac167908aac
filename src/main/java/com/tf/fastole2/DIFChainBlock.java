/*
 * Writes the DIF chain. For each DIFBlock in list order it writes the block's consecutive FAT
 * sector indices, then the UNUSED_BLOCK filler, then the next-DIF link, all as 4-byte
 * little-endian ints. The output carries no positions, so the list order must match the order of
 * the DIF sectors on disk.
 */
package com.tf.fastole2;

import java.io.OutputStream;
import java.util.List;

/**
 * <p><code>DIFChainBlock</code>.</p>
 *
 * @see com.tf.fastole2.DIFBlock
 */
final class DIFChainBlock implements IWritableBlock, CompoundBinaryConstants {
	
	/** DIF blocks */
	private List<DIFBlock> difChain;
	
	/**
	 * <p>Creates a new instance of DIFChainBlock.</p>
	 *
	 * @param difChain		a <code>List</code> of <code>DIFBlocks</code>
	 */
	DIFChainBlock(List<DIFBlock> difChain) {
		this.difChain = difChain;
	}
	
	/* --------------------------------------------
	 * override the interface methods
	 * -------------------------------------------- */
	public void writeTo(OutputStream out) throws Exception {
		try {
			int size = difChain.size();
			for (int i = 0; i < size; i++) {
				DIFBlock difBlock = difChain.get(i);
				
				// write out the sequential FAT indices
				int startFATIndex = difBlock.getStartFATIndex();
				int fatIndexCount = difBlock.getFATIndexCount();
				// The indices are consecutive, so a block with start 300 and count 3 writes 300,
				// 301 and 302.
				for (int n = 0; n < fatIndexCount; n++) {
					// write out a FAT index
					CompoundBinaryUtil.writeInt(out, startFATIndex+n);
				}
							   	
			   	// write out the unused block
			   	int unusedBlockCount = difBlock.getUnusedBlockCount();
			   	for (int n = 0; n < unusedBlockCount; n++) {
			   		CompoundBinaryUtil.writeInt(out, UNUSED_BLOCK);
			   	}
			   	
			   	// write out the next DIF block index
			   	int nextDIFSectorIndex = difBlock.getNextDIFSectorIndex();
			   	// The link is the last int of each DIF sector. That is why FileAllocationManager
			   	// sets aside one slot per sector for it.
			   	CompoundBinaryUtil.writeInt(out, nextDIFSectorIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public void logBlock() {
		// log the DIF chain
		System.out.println("[DIFChainBlock] ");
		int size = difChain.size();
		for (int i = 0; i < size; i++) {
			DIFBlock difBlock = difChain.get(i);
			// Prints the inclusive range, from start through start + count - 1.
			System.out.println("\tDIF["+ (i+1) + "]: " + 
					difBlock.getStartFATIndex() + "->"
					+ ((difBlock.getStartFATIndex() + difBlock.getFATIndexCount())-1)
					+ ", next: " + difBlock.getNextDIFSectorIndex()
					);
		}
	}
}
