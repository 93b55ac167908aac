/*
 * Gives streams of one kind consecutive runs of sectors, numbered from 0. It records each run as
 * an AllocationInfo and queues a padded StreamBlock for writing later.
 */
package com.tf.fastole2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class StreamAllocationManager {
	
	private final byte STREAM_TYPE;
	private final int SECTOR_SIZE;
	
	private int currentSectorIndex;
	private List<AllocationInfo> allocationTable;
	private List<IWritableBlock> allocatedStreamList;
	
	StreamAllocationManager( byte STREAM_TYPE, int SECTOR_SIZE ){
		this.STREAM_TYPE = STREAM_TYPE;
		this.SECTOR_SIZE = SECTOR_SIZE;
		
		this.currentSectorIndex = 0;
		this.allocationTable = new ArrayList<AllocationInfo>();
		this.allocatedStreamList = new ArrayList<IWritableBlock>();
	}
	/*package*/ void allocateSector(TFStreamEntry streamEntry){
		//allocate sectors for the stream
		int size = streamEntry.getSize();
		final StructuredStorageDirectoryEntry dirEntry = streamEntry.getDirectoryEntry();
		// Streams are packed one after another. For example, if the first stream takes 2 sectors,
		// the next one starts at sector 2.
		dirEntry.startSectorIndex = currentSectorIndex;
		int allocatedSectorCount = FATUtils.calculateAllocatedSectorCount(size, SECTOR_SIZE);
		
		allocationTable.add(
				new AllocationInfo( STREAM_TYPE, currentSectorIndex, allocatedSectorCount ));
		currentSectorIndex += allocatedSectorCount;
		
		//register Data -> 대량의 STREAM 저장은 후반부에 진행됨.
		allocatedStreamList.add(new StreamBlock( streamEntry
				, FATUtils.calculatePaddingBytes(size, SECTOR_SIZE)));
	}
	int getSectorSize(){
		return SECTOR_SIZE;
	}
	
	/*package*/ int getCurrentSectorIndex() {
		return currentSectorIndex;
	}
	
	/*package*/ int getTotalAllocatedSectorCount(){
		// Adds up the same counts that advance currentSectorIndex, so the result always equals
		// getCurrentSectorIndex().
		int totalSectorCount = 0;
		for (Iterator<AllocationInfo> iterator = allocationTable.iterator(); iterator
				.hasNext();) {
			AllocationInfo allocationInfo = iterator.next();
			totalSectorCount += allocationInfo.getAllocatedSectorCount();
		}
		return totalSectorCount;
	}

	/*package*/ List<AllocationInfo> getAllocationTable(){
		return allocationTable;
	}
	
	/*package*/ List<IWritableBlock> getAllocatedStreamList(){
		return allocatedStreamList;
	}

}
