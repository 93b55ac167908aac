/*
 * Lays out the compound file's sectors in a fixed order: regular-size streams, the mini stream run
 * and its mini FAT, the directory records, the FAT, and DIF sectors when the header's 109 FAT
 * slots are not enough. Each step starts at currentSectorIndex, records an AllocationInfo,
 * advances the index and appends a matching block, so the table and the block list stay in sector
 * order. It also fills header fields and the root entry's mini stream location. Call
 * setRootDirectoryEntry before executeFileAllocation when any mini streams exist.
 */
package com.tf.fastole2;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * <code>FileAllocationManager</code> class manages the file
 * allocation of Compound Binary File. It allocates sectors to the
 * streams, the mini stream set, the mini FAT chain, the directory
 * chain, the FAT chain and, if needed, the DIF chain, and collects
 * the blocks to write into the final file.</p>
 * 
 * @see IWritableBlock
 * @see com.tf.fastole2.TFEntry
 */
class FileAllocationManager implements CompoundBinaryConstants {
	/** the file allocation table entry which handled by this manager */
	private List<AllocationInfo> fileAllocationTable;

	/** the root entry used to record additional info like the
	 * mini stream set and its size */
	private StructuredStorageDirectoryEntry rootDirectoryEntry;
	
	/** the blocks which write into the final file */
	private List<IWritableBlock> writableEntries;

	/** the header block */
	private StructuredStorageHeader header;
	
	/** the last consumed sector index */
	private int currentSectorIndex;

	/** the constants for writing output stream */
	private final int EXPORT_SECTOR_SIZE;
	private final int EXPORT_MINI_SECTOR_SIZE;
	/**
	 * A stream strictly smaller than this goes into the mini stream; an equal or larger one gets
	 * regular sectors.
	 */
	private final int EXPORT_MINI_STREAM_MAX_SIZE;
	
	/** the number of FAT sector indices held by one DIF sector */
	private final int INDEX_COUNT_PER_DIF;
	
	/**
	 * <p>Creates a new instance of FileAllocationManager.</p>
	 *
	 * @param header		the initial <code>StructuredStorageHeader</code> instance
	 */
	FileAllocationManager(StructuredStorageHeader header) {
		this.header = header;
		// Sector numbering starts at 0. The header block is written first but takes no sector
		// index here.
		currentSectorIndex = 0;
		
		// compute the constants for write output stream
		EXPORT_SECTOR_SIZE	= header.getSectorSize();
		EXPORT_MINI_SECTOR_SIZE = header.getMiniSectorSize();
		EXPORT_MINI_STREAM_MAX_SIZE = header.miniFatStreamMaximumSize;

		// compute the number of FAT sector indices per DIF sector (the last slot holds the next DIF index)
		INDEX_COUNT_PER_DIF 
		= (EXPORT_SECTOR_SIZE / INT_SIZE) - 1;
	}
	
	/**
	 * <p>Sets the Root Directory Entry instance to add
	 * the mini stream file contents and its corresponding 
	 * file allocation table.</p>
	 *
	 * @param rootDirectoryEntry	a <code>StructuredStorageDirectoryEntry</code> 
	 * having the specification information of the Root Entry
	 * @see 							StructuredStorageHeader
	 * @see						com.tf.fastole2.TFEntry
	 */
	void setRootDirectoryEntry(StructuredStorageDirectoryEntry rootDirectoryEntry){
		// Must be set before executeFileAllocation when mini streams exist, because
		// allocateMiniStream writes the mini stream's start and size into this entry.
		this.rootDirectoryEntry = rootDirectoryEntry;
	}
	
	/**
	 * <p>Gets the <code>List</code> of the export blocks which write
	 * into the final set.</p>
	 * 
	 * @return 		a <code>List</code> of <code>IWritabeEntry</code> blocks ready to write into the file
	 * @see			IWritableBlock
	 * @see 			StructuredStorageHeader
	 */
	List<IWritableBlock> getWritableBlockList() {
		// Null until executeFileAllocation has run. Afterwards the header block comes first,
		// followed by the blocks in sector order.
		return writableEntries;
	}
	
	/**
	 * <p>Executes the file allocation procedure based on the input parameter.</p>
	 * 
	 * @param workingDirectoryEntries	a <code>List</code> of working 
	 * 		directory entries to process
	 */
	void executeFileAllocation(List<TFEntry> workingDirectoryEntries) {
		// create the allocation manager for FAT and Mini-FAT
		StreamAllocationManager fatChainAllocationManager = 
			new StreamAllocationManager(FATChainBlock.TYPE_FAT_CHAIN, this.EXPORT_SECTOR_SIZE);
		StreamAllocationManager miniFatChainAllocationManager = 
			new StreamAllocationManager(FATChainBlock.TYPE_MINI_FAT_CHAIN, this.EXPORT_MINI_SECTOR_SIZE);
		
		// allocate stream sectors to the storage/stream entries
		for (TFEntry entry : workingDirectoryEntries) {
			// Only stream entries take data sectors; every other entry gets only its directory
			// record.
			if (entry instanceof TFStreamEntry) {
				TFStreamEntry streamEntry = (TFStreamEntry) entry;
				
				// if the entry size is less than 'EXPORT_MINI_STREAM_MAX_SIZE', 
				// allocate into the mini stream set
				if (streamEntry.getSize() < this.EXPORT_MINI_STREAM_MAX_SIZE) {
					// allocate a sector block for the mini stream
					miniFatChainAllocationManager.allocateSector(streamEntry);
				} else {
					// allocate a normal stream with the FAT chain
					fatChainAllocationManager.allocateSector(streamEntry);
				}
			}
		}
		
		// update the current sector index referencer
		this.currentSectorIndex 
		= fatChainAllocationManager.getCurrentSectorIndex();
		
		// attach the allocation manager information into each buffer
		this.fileAllocationTable = fatChainAllocationManager.getAllocationTable();
		// Later steps append to these lists, and the FAT chain block reads the table, so both
		// start with the regular stream runs. The steps below must keep their order: each starts
		// where the previous one ended, and the FAT step counts every earlier run.
		this.writableEntries = fatChainAllocationManager.getAllocatedStreamList();
		
		// insert the header into the first of the list
		this.writableEntries.add(0, new HeaderBlock(this.header));
		

		/* Performs the mini stream export block allocation here */
		allocateMiniStream(miniFatChainAllocationManager);
		
		/* Performs the directory chain allocation here */		
		allocateDirectoryChain(workingDirectoryEntries);

		/* Performs the DIF/FAT allocation here */		
		allocateFATChain();
	}
	
	/**
	 * <p>Allcates the mini stream set in the given <code>StreamAllocationManager</code>
	 * instance.</p> 
	 * 
	 * @param miniFatChainAllocationManager		a <code>StreamAllocationManager</code> instance with mini-stream mode
	 */
	private void allocateMiniStream(StreamAllocationManager miniFatChainAllocationManager) {
		// add the allocated mini stream list, if any
		int allocatedSectorCount = miniFatChainAllocationManager.getTotalAllocatedSectorCount();
		// With no mini streams nothing is allocated, so the root entry and the header's mini FAT
		// fields stay as they were.
		if (allocatedSectorCount > 0) {
			// determine the size of mini stream to write
			int usedSize = allocatedSectorCount * miniFatChainAllocationManager.getSectorSize();

			// create the mini stream block
			AllocationInfo allocationInfo = new AllocationInfo(
					AllocationInfo.TYPE_MINI_STREAM_SET,
					this.currentSectorIndex,
					FATUtils.calculateAllocatedSectorCount(usedSize, this.EXPORT_SECTOR_SIZE)
					);
			// Worked example with 64-byte mini sectors and 512-byte sectors: 10 mini sectors use
			// 640 bytes, which take 2 sectors with 384 padding bytes.
			this.fileAllocationTable.add(allocationInfo);
			
			// update the current sector index
			this.currentSectorIndex += allocationInfo.getAllocatedSectorCount();
			
			// attach the mini stream block
			this.writableEntries.add(new MiniStreamBlock(miniFatChainAllocationManager.getAllocatedStreamList(),
					FATUtils.calculatePaddingBytes(usedSize, this.EXPORT_SECTOR_SIZE)));
			
			// update the root directory entry
			this.rootDirectoryEntry.startSectorIndex = allocationInfo.getStartSectorIndex();
			// The root entry records the mini stream run: its first sector and its length in
			// bytes, counted in whole mini sectors.
			this.rootDirectoryEntry.size = miniFatChainAllocationManager.getSectorSize() * allocatedSectorCount;

			// create the mini file allocation table (4 bytes per sector )
			int miniFATBlockSize = allocatedSectorCount * INT_SIZE;
			
			// create the mini FAT chain
			allocationInfo = new AllocationInfo(
					AllocationInfo.TYPE_MINI_FAT_CHAIN,
					this.currentSectorIndex,
					FATUtils.calculateAllocatedSectorCount(miniFATBlockSize, this.EXPORT_SECTOR_SIZE)
					);
			// Each mini sector needs a 4-byte mini FAT entry, so 10 mini sectors give 40 bytes:
			// one 512-byte sector with 472 padding bytes.
			this.fileAllocationTable.add(allocationInfo);
			
			// update the current sector index
			this.currentSectorIndex += allocationInfo.getAllocatedSectorCount();
			
			// attach the mini FAT chain block
			this.writableEntries.add(new FATChainBlock(FATChainBlock.TYPE_MINI_FAT_CHAIN,
					miniFatChainAllocationManager.getAllocationTable(),
					FATUtils.calculatePaddingBytes(miniFATBlockSize, this.EXPORT_SECTOR_SIZE)));
			
			// update the StructuredStorageHeader
			this.header.miniFatChainFirstSectorIndex = allocationInfo.getStartSectorIndex();
			// The header points readers to the mini FAT run and its length.
			this.header.miniFatChainSectorCount = allocationInfo.getAllocatedSectorCount();
		}
	}
	
	/**
	 * <p>Allocates the Directory Chain for a given list of the TFEntry, which is ready 
	 * to write the output file.</p>
	 * 
	 * @param workingDirectoryEntries	a <code>List</code> of working directory entries to process
	 */
	private void allocateDirectoryChain(List<TFEntry> workingDirectoryEntries) {
		// create the directory chain ( 128 bytes per directory entry )
		AllocationInfo allocationInfo = new AllocationInfo(
				AllocationInfo.TYPE_DIRECTORY_CHAIN,
				this.currentSectorIndex,
				FATUtils.calculateAllocatedSectorCount(
					workingDirectoryEntries.size() * StructuredStorageDirectoryEntry.SIZE,
					this.EXPORT_SECTOR_SIZE)
				);
		// Each directory record counts as 128 bytes. With 512-byte sectors, 5 entries give 640
		// bytes, so 2 sectors with 384 padding bytes.
		this.fileAllocationTable.add(allocationInfo);
		
		// update the current sector index
		this.currentSectorIndex += allocationInfo.getAllocatedSectorCount();
			
		// add the Directory entry chain block
		this.writableEntries.add(new DirectoryChainBlock(workingDirectoryEntries,
				FATUtils.calculatePaddingBytes(
						workingDirectoryEntries.size() * StructuredStorageDirectoryEntry.SIZE,
						this.EXPORT_SECTOR_SIZE
				)));
		
		// update the header
		this.header.directoryEntryChainFirstSectorIndex = allocationInfo.getStartSectorIndex();
		// The header gets the directory run's first sector and the record count.
		this.header.setDirectoryEntryCount(workingDirectoryEntries.size());
	}
	
	/**
	 * <p>Allocates the FAT Chain with the DIF allocation if any.</p>
	 */
	private void allocateFATChain() {
		// calculate the number of the FAT and DIF sectors. ( 4 bytes per FAT entry )
		int currentAllocatedSectorCount = getCurrentAllocatedSectorCount();
		// FAT entries are 4 bytes each. The first estimate covers only the sectors already
		// allocated; each pass then also counts entries for the FAT and DIF sectors themselves,
		// until the FAT sector count no longer grows.
		int allocatedFATSectorCount = 0;
		int totalAllocatedFATSectorCount = FATUtils.calculateAllocatedSectorCount(
				currentAllocatedSectorCount * INT_SIZE,
				this.EXPORT_SECTOR_SIZE);
		int allocatedDIFSectorCount = 0;
		while (allocatedFATSectorCount < totalAllocatedFATSectorCount) {
			allocatedFATSectorCount = totalAllocatedFATSectorCount;
			// the header holds up to 109 FAT sector indices
			if (StructuredStorageHeader.MAX_FAT_SECTOR_INDEX_COUNT_IN_HEADER < allocatedFATSectorCount) {
				allocatedDIFSectorCount
				= this.calculateAllocatedDIFSectorCount(allocatedFATSectorCount);
			}
			totalAllocatedFATSectorCount = FATUtils.calculateAllocatedSectorCount(
					(currentAllocatedSectorCount + allocatedFATSectorCount + allocatedDIFSectorCount) * INT_SIZE,
					this.EXPORT_SECTOR_SIZE);
		}
		// Worked example with 512-byte sectors: 300 allocated sectors need ceil(1200/512) = 3 FAT
		// sectors. The total estimate ceil(1212/512) is also 3, so no DIF is needed, and 303
		// entries fit in 3 FAT sectors.
		int unusedSectorIndexCount = currentAllocatedSectorCount
									 + allocatedFATSectorCount
									 + allocatedDIFSectorCount;

		// create the FAT chain block and its allocation table entry
		AllocationInfo allocationInfo = new AllocationInfo(
				AllocationInfo.TYPE_FAT_CHAIN,
				this.currentSectorIndex,
				FATUtils.calculateAllocatedSectorCount(unusedSectorIndexCount * INT_SIZE,
															  this.EXPORT_SECTOR_SIZE)
				);
		// The FAT run follows every run allocated so far; only a DIF run can come after it.
		this.fileAllocationTable.add(allocationInfo);
		
		// update the current sector index
		this.currentSectorIndex += allocationInfo.getAllocatedSectorCount();

		// add the FAT chain
		unusedSectorIndexCount = this.getCurrentAllocatedSectorCount() + allocatedDIFSectorCount;
		// The padding covers every run now in the table plus the DIF run added below. The block
		// holds the table itself, so that DIF run's entries are written when writeTo runs. In the
		// example, 303 entries use 1212 bytes, leaving 324 padding bytes, i.e. 81 UNUSED_BLOCK
		// entries.
		this.writableEntries.add(new FATChainBlock(FATChainBlock.TYPE_FAT_CHAIN,
				this.fileAllocationTable,
				FATUtils.calculatePaddingBytes(unusedSectorIndexCount*INT_SIZE, 
									    this.EXPORT_SECTOR_SIZE)));

		// update the header, and its FAT sector indice
		this.header.fatChainSectorCount = allocationInfo.getAllocatedSectorCount();
		int[] fatSectorIndice = this.header.fatSectorIndice;
		// The header lists at most the first 109 FAT sectors, which are consecutive from the FAT
		// run's start.
		int count = Math.min(allocationInfo.getAllocatedSectorCount(), StructuredStorageHeader.MAX_FAT_SECTOR_INDEX_COUNT_IN_HEADER);
		int startSectorIndex = allocationInfo.getStartSectorIndex();
		for (int i = 0; i < count; i++) {
			fatSectorIndice[i] = startSectorIndex + i;
		}

		// locate the DIF chain
		if (allocatedDIFSectorCount > 0) {
			// The DIF run starts directly after the FAT run.
			AllocationInfo difAllocationInfo = new AllocationInfo(
					AllocationInfo.TYPE_DIF_CHAIN,
					this.currentSectorIndex,
					allocatedDIFSectorCount
					);
			this.fileAllocationTable.add(difAllocationInfo);

			// locate a DIF chain block
			// ( skip the FAT Sector Block index already written into the header )
			int offset = allocationInfo.getStartSectorIndex() + StructuredStorageHeader.MAX_FAT_SECTOR_INDEX_COUNT_IN_HEADER;
			int unallocatedEntryCount = allocationInfo.getAllocatedSectorCount() - StructuredStorageHeader.MAX_FAT_SECTOR_INDEX_COUNT_IN_HEADER;
			// DIF sectors are consecutive, so DIF block i links to the sector right after its own.
			int firstNextDIFSectorIndex = difAllocationInfo.getStartSectorIndex() + 1;

			// write the DIFChain block
			List<DIFBlock> chainList = new ArrayList<DIFBlock>();
			for (int i = 0; i < allocatedDIFSectorCount; i++) {
				// Each full DIF sector takes INDEX_COUNT_PER_DIF indices. The last one takes what
				// remains, fills the rest with UNUSED_BLOCK and ends with END_OF_CHAIN. With 127
				// per DIF, 200 FAT sectors leave 91, written as 91 indices, 36 unused and
				// END_OF_CHAIN: 128 ints in all.
				if (INDEX_COUNT_PER_DIF < unallocatedEntryCount) {
					chainList.add(new DIFBlock(offset, 
							INDEX_COUNT_PER_DIF, 
							0, 
							firstNextDIFSectorIndex + i));
				} else {
					// the last DIF sector to export
					chainList.add(new DIFBlock(offset, 
							unallocatedEntryCount, 
							(INDEX_COUNT_PER_DIF-unallocatedEntryCount), 
							END_OF_CHAIN));
				}
				// The offset and the remaining count both advance by one full DIF sector's worth
				// each pass.
				offset += INDEX_COUNT_PER_DIF;
				unallocatedEntryCount -= INDEX_COUNT_PER_DIF;
			}
			
			// attach the DIF chain block
			this.writableEntries.add(new DIFChainBlock(chainList));
			
			// update the header
			this.header.difChainFirstSectorIndex = difAllocationInfo.getStartSectorIndex();
			// The header records where the DIF chain starts and how many sectors it holds.
			this.header.difChainSectorCount 	   = difAllocationInfo.getAllocatedSectorCount();
		}
	}
	
	// helper. get current allocated sector index count for every entry type
	private int getCurrentAllocatedSectorCount() {
		// Sums every run in the table, so the value grows as each step appends its run.
		int result = 0;
		for (AllocationInfo allocationInfo : fileAllocationTable) {
			result += allocationInfo.getAllocatedSectorCount();
		}
		return result;
	}
	
	// helper. get the allocated DIF chain sector count, 
	// calculated from the totalAllocatedSectorCount
	private int calculateAllocatedDIFSectorCount(int totalAllocatedFATBlockCount) {
		// compute the number of DIF sectors 
		int count = 1;
		// Counts ceil(diff / INDEX_COUNT_PER_DIF) DIF sectors; diff is always above 0 here,
		// because this runs only past 109 FAT sectors. With 127 per DIF, 300 FAT sectors leave
		// 191, which takes 2 DIF sectors.
		int diff = (totalAllocatedFATBlockCount - StructuredStorageHeader.MAX_FAT_SECTOR_INDEX_COUNT_IN_HEADER);
		while (INDEX_COUNT_PER_DIF < diff) {
			// each further DIF sector holds INDEX_COUNT_PER_DIF more FAT sector indices
			diff -= INDEX_COUNT_PER_DIF;
			count++;
		}
		return count;
	}
}
