/*
 * Writes a FAT or mini FAT sector run from a list of AllocationInfo runs. Each run becomes one
 * 4-byte entry per sector: a marker for FAT and DIF sectors, or a next-sector chain ending in
 * END_OF_CHAIN. UNUSED_BLOCK entries for the padding follow. Entries carry no positions, so the
 * n-th entry written describes the n-th sector counted across the list, and the list must cover
 * sectors contiguously and in order. The list is read when writeTo runs, so runs added to it after
 * construction are written too.
 */
package com.tf.fastole2;

import java.io.OutputStream;
import java.util.List;

/**
 * <p><code>FATChainBlock</code>.</p>
 *
 * @see AbstractBlock
 */
final class FATChainBlock extends AbstractBlock {
	static final byte TYPE_FAT_CHAIN = 0x01;
	static final byte TYPE_MINI_FAT_CHAIN = 0x02;

	/**
	 * Only chooses the label printed by logBlock; writeTo ignores it.
	 */
	private byte chainType;
	private List<AllocationInfo> allocationInfoSet;

	/**
	 * <p>Creates a new instance of FATChainBlock.</p>
	 *
	 * @param paddingBytes		specifies the paddings of unused bytes in the block
	 */
	FATChainBlock(byte chainType, List<AllocationInfo> allocationInfoSet, int paddingBytes) {
		super(paddingBytes);
		this.chainType = chainType;
		this.allocationInfoSet = allocationInfoSet;
	}
	
	/* ---------------------------------------
	 * override the interface methods
	 * --------------------------------------- */
	// override the abstract methods
	public void writeTo(OutputStream out) throws Exception {
		try {
			// write out the FAT chain
			int size = allocationInfoSet.size();
			for (int i = 0; i < size; i++) {
				AllocationInfo info = allocationInfoSet.get(i);
				
				// check the number of sectors allocated to the corresponding entry
				int allocatedSectorCount = info.getAllocatedSectorCount();

				// compute the FAT entry of the each block
				switch (info.getType()) {
					// Sectors that hold the FAT itself get FAT_SECTOR_MARKER rather than a chain.
					case AllocationInfo.TYPE_FAT_CHAIN : 
						// write the FAT entry for the FAT chains
						for (int n = 0; n < allocatedSectorCount; n++) {
							CompoundBinaryUtil.writeInt(out, FAT_SECTOR_MARKER);
						}
						break;

					case AllocationInfo.TYPE_DIF_CHAIN :
						// write the FAT entry for the DIF chains
						for (int n = 0; n < allocatedSectorCount; n++) {
							CompoundBinaryUtil.writeInt(out, DIF_SECTOR_MARKER);
						}
						break;
				
					case AllocationInfo.TYPE_STREAM :
					case AllocationInfo.TYPE_MINI_STREAM :
					case AllocationInfo.TYPE_MINI_STREAM_SET :
					case AllocationInfo.TYPE_MINI_FAT_CHAIN :
					case AllocationInfo.TYPE_DIRECTORY_CHAIN :
						// compute the next sector index
						int startSectorIndex = info.getStartSectorIndex();
						// Runs are contiguous, so each sector points to the next one: start 5 with
						// 3 sectors writes 6, 7, END_OF_CHAIN. A count of 0 writes nothing, so
						// the entries after it stay at their sectors.
						int nextSectorIndex = startSectorIndex + 1;

						// write the FAT entry for the allocated sectors
						for (int n = 0; n < allocatedSectorCount-1; n++) {
							// write out the next sector index
							CompoundBinaryUtil.writeInt(out, nextSectorIndex);

							// increment the sector index to compare the next one
							nextSectorIndex++;
						}

						// write out the last entry
						if (allocatedSectorCount > 0) CompoundBinaryUtil.writeInt(out, END_OF_CHAIN);
						break;
				}
		   }
		   
		   // add the padding
		   if ((this.paddingBytes%INT_SIZE) != 0) {
			   // Padding is counted in bytes but written as whole 4-byte entries. A count that is
			   // not a multiple of INT_SIZE is therefore rejected before any filler is written.
			   throw new IllegalArgumentException("");
		   }

		   // write the UNUSED FAT Entries
		   int count = this.paddingBytes/INT_SIZE;
		   for (int n = 0; n < count; n++) {
			   // Each filler entry marks a free sector, so 324 padding bytes give 81 UNUSED_BLOCK
			   // entries.
			   CompoundBinaryUtil.writeInt(out, UNUSED_BLOCK);
		   }
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	// override the interface methods
	public void logBlock() {
		// log the FAT chain
		System.out.println("[FATChainBlock] " + this.getTypeString() + 
				", unused block: " + (this.paddingBytes/INT_SIZE) + "(padding bytes: " + paddingBytes + ")"
				);
		int size = allocationInfoSet.size();
		for (int i = 0; i < size; i++) {
			AllocationInfo info = allocationInfoSet.get(i);
			int startSectorIndex = info.getStartSectorIndex();
			int allocatedSectorCount = info.getAllocatedSectorCount();
			System.out.println("\t" + info.getTypeString()
					+ ": " + startSectorIndex + "->"
					+ ((startSectorIndex + allocatedSectorCount)-1)
					+ " (" + allocatedSectorCount + " sectors allocated)"
					);
		}
	}

	private String getTypeString() {
		return (this.chainType == TYPE_FAT_CHAIN) ? "FAT Chain" : "Mini-FAT Chain";
	}
}
