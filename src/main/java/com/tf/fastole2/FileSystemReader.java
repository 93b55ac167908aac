/*
 * Opens a compound binary (structured storage) file for the calling thread and rebuilds its entry
 * tree. readFileSystem drives a fixed sequence: read and size-check the header, collect the FAT
 * from the header and the DIF chain, read every directory entry and link them into a tree, map the
 * mini stream, then wrap each entry. Storages become TFStorageEntry objects and streams become
 * TFStreamEntry objects backed by lists of file offsets. Each step reads fields filled by the one
 * before it, so the order cannot change. The lookup tables are dropped at the end, because every
 * stream already carries its own offsets.
 */
package com.tf.fastole2;

import com.tf.base.Debug;
import com.tf.base.measure.TimeMeasure;
import com.tf.common.collection.IntArrayList;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class FileSystemReader 
				implements CompoundBinaryConstants {

	/**
	 * Parsed from the first 512 bytes by createHeader; every later step takes its sector sizes and
	 * chain starts from it.
	 */
	private StructuredStorageHeader header;
	
	private RandomAccessFile raf = null;
	
	/**
	 * Next-sector links from all FAT sectors: entry i holds the sector that follows sector i, and
	 * -2 ends a chain.
	 */
	private IntArrayList FATEntryIndexList;
	/**
	 * Next-mini-sector links from the mini FAT, indexed by mini sector number.
	 */
	private IntArrayList miniFATEntryIndexList;
	/**
	 * Absolute file offset of each mini sector, in mini stream order, filled by parseMiniFAT and
	 * read through the miniFAT links in buildEntryTree.
	 */
	private IntArrayList miniFATEntryOffsetList;
	
	private StructuredStorageDirectoryEntry rootEntry;
	
	FileSystemReader(){
		
	}

	/**
	 * Returns the root storage entry, or null if any step throws; the Throwable is only printed.
	 * Each debug line prints the time elapsed since t1, so the reported times add up from step to
	 * step.
	 */
	TFStorageEntry readFileSystem(PerThreadData ptd) {
		try {
            TimeMeasure tm = null;
            if(Debug.isDebug()){
                tm = new TimeMeasure("FileSystemReader/readFileSystem");
                tm.startOrResume();
            }
            
            long t1 = System.currentTimeMillis();
            
            raf = ptd.getRafForThread();
            
            if(Debug.isDebug()){
                Debug.println("[FileSystemReader] open random access file: " + (System.currentTimeMillis()-t1) + " ms");
            }
            
            initialize();
            
            if(Debug.isDebug()){
                Debug.println("[FileSystemReader] initialize reader: " + (System.currentTimeMillis()-t1) + " ms");
            }
            
            parseFileAllocationTable();
            
            if(Debug.isDebug()){
                Debug.println("[FileSystemReader] parse FAT(include DIF): " + (System.currentTimeMillis()-t1) + " ms");
            }

			parseDirectorySector();
			
            if(Debug.isDebug()){
                Debug.println("[FileSystemReader] parse Directory Sector: " + (System.currentTimeMillis()-t1) + " ms");
            }

			parseMiniFAT();
			
            if(Debug.isDebug()){
                Debug.println("[FileSystemReader] parse mini-FAT: " + (System.currentTimeMillis()-t1) + " ms");
            }

			// The root wrapper has no parent; buildEntryTree fills it from the directory tree that
			// parseDirectorySector linked under rootEntry.
			TFStorageEntry rootTFEntry = new TFStorageEntry( rootEntry, null );
			buildEntryTree(ptd, rootEntry, rootTFEntry);
			
            if(Debug.isDebug()){
                Debug.println("[FileSystemReader] create Entries: " + (System.currentTimeMillis()-t1) + " ms");
            }

			// Safe to drop here, because buildEntryTree has already copied every stream's sector
			// offsets into its own chain.
			destroyTables();
			
            if(Debug.isDebug()){
                tm.stop();
            }
			return rootTFEntry;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	/**
	 * The length is cast to int, so offsets are handled as int. The 512-byte check must pass
	 * before the header is read, and the second check then needs at least three sectors, for
	 * example 1536 bytes with 512-byte sectors. The lists must be created here, before any parse
	 * step appends to them.
	 */
	private void initialize() throws Exception {
		//structured storage initialize
		int fileLength = (int)raf.length();
		if(Debug.isDebug()) Debug.println("[FileSystemReader] File size: " + fileLength + " Bytes");
		
		if(fileLength < StructuredStorageHeader.SIZE){
            throw new RuntimeException("The current compound file is too small!!");
        }
		header = createHeader();
		if(fileLength < 3*header.getSectorSize()){
            throw new RuntimeException("The current compound file is too small!!");
        }
		
		FATEntryIndexList = new IntArrayList(5);
		miniFATEntryIndexList = new IntArrayList(5);
		miniFATEntryOffsetList = new IntArrayList(5);
	}

	private void destroyTables() {
		FATEntryIndexList = null;
		miniFATEntryIndexList = null;
		miniFATEntryOffsetList = null;
	}

	private StructuredStorageHeader createHeader() throws Exception {
		byte[] headerBuffer = new byte[StructuredStorageHeader.SIZE];
		CompoundBinaryUtil.readBytes(raf, 0, headerBuffer, 0, StructuredStorageHeader.SIZE);
		
		StructuredStorageHeader ssHeader = new StructuredStorageHeader();
		ssHeader.readHeader( headerBuffer );
		
		if(Debug.isDebug()) Debug.println("[FileSystemReader] Sector Size: " + ssHeader.getSectorSize());
		
		return ssHeader;
		
	}

	/**
	 * Collects the index of every FAT sector, then reads those sectors into FATEntryIndexList. The
	 * first indices come from the array in the header. If the header's count exceeds that array,
	 * the rest are read from the DIF sector chain.
	 */
	private void parseFileAllocationTable() {

		int numFATBlocks = header.fatChainSectorCount;
		int[] fatBlocks = header.fatSectorIndice;
		int numDIFBlocks = header.difChainSectorCount;

		if(numFATBlocks<=0)
			throw new RuntimeException("Illegal block count; minimum count is 1, got " + numFATBlocks + " instead");
		IntArrayList intList = new IntArrayList( 127 );
		
		int nSectorIndex;
		int maxFATBlocks = fatBlocks.length;
		// Takes no more than the header array holds, even when the count is larger.
		int limit = Math.min(numFATBlocks, maxFATBlocks);
		for (nSectorIndex = 0; nSectorIndex < limit ; nSectorIndex++) {
			int nVal = fatBlocks[nSectorIndex];
			intList.add(nVal);
		}

		// Reached only when the header array could not hold all FAT sector indices.
		if (nSectorIndex < numFATBlocks) {

			int nDIFIndex = header.difChainFirstSectorIndex;
			if(nDIFIndex < 0) {
			  throw new RuntimeException("FAT count exceeds limit, yet DIF index indicates no valid entries");
			}
			int nSectorSize = header.getSectorSize();
			// the last 4-byte entry of a DIF sector links to the next DIF sector
			int nEntriesPerSector = nSectorSize / INT_SIZE - 1;
			// Byte position of the link to the next DIF sector. For example, a 512-byte sector
			// holds 127 entries and the link sits at byte 508.
			int nPos = INT_SIZE*nEntriesPerSector;
			byte sectorBuffer[] = new byte[nSectorSize];
			
			for(int nDIFSector = 0; nDIFSector < numDIFBlocks; nDIFSector++){
				// The last DIF sector may be only partly used, so reading stops at the remaining
				// count.
				int maxNumBlocks = Math.min(numFATBlocks - nSectorIndex, nEntriesPerSector);
				
				CompoundBinaryUtil.readBytes(raf, calculateOffset(nDIFIndex), sectorBuffer, 0, nSectorSize);
				
				//Allocation 1 Sector Size.
				intList.ensureCapacity(intList.getSize()+maxNumBlocks);
				
				for (int block = 0; block < maxNumBlocks; block++) {
					int nVal = CompoundBinaryUtil.getInt(sectorBuffer, block*INT_SIZE);
					intList.add(nVal);
					nSectorIndex++;
				}

				nDIFIndex = CompoundBinaryUtil.getInt(sectorBuffer, nPos);
				//end of DIF chain
				if (nDIFIndex == END_OF_CHAIN)
				  break;
			}
		}
		// Fails when the DIF chain ends early or when numDIFBlocks is too small to reach the count
		// the header declares.
		if (nSectorIndex != numFATBlocks)
			throw new RuntimeException("Could not find all blocks");
	
		setEntryIndexList(intList, FATEntryIndexList);
		
	}

	/**
	 * Reads every 128-byte directory entry in the directory sector chain. Each entry's position in
	 * the list is its SID, which the sibling and child links refer to.
	 */
	private void parseDirectorySector() throws IOException {
		//Get BlockList;
		int startingBlock = header.directoryEntryChainFirstSectorIndex;
		IntArrayList blockList = getSectorIndexList(startingBlock, FATEntryIndexList);
		
		//Create All Entry;
		List<StructuredStorageDirectoryEntry> directoryEntryList = new ArrayList<StructuredStorageDirectoryEntry>();
		int numBlocks = blockList.getSize();
		// For example, 512-byte sectors give 4 entries per sector and 4096-byte sectors give 32.
		int nEntriesPerSector =  (header.getSectorSize())/StructuredStorageDirectoryEntry.SIZE;
		int nSID = 0;
        for ( int k = 0 ; k < numBlocks; k++)
        {
			int startingPoint = calculateOffset(blockList.get(k));
            for ( int l = 0; l < nEntriesPerSector; l++) 
            {
            	byte data[] = new byte[StructuredStorageDirectoryEntry.SIZE];
                CompoundBinaryUtil.readBytes(raf, startingPoint, data, 0, data.length);
                StructuredStorageDirectoryEntry rawDirectoryEntry = new StructuredStorageDirectoryEntry();
                rawDirectoryEntry.readDirectoryEntry( data );
                
				// The ST_ROOT case falls through, so the root is both remembered and added at its
				// SID. Other types are stored as null, which keeps the list positions aligned with
				// the SIDs.
				switch (rawDirectoryEntry.type){
				case StructuredStorageDirectoryEntry.ST_ROOT: // root storage
					rootEntry = rawDirectoryEntry;
				case StructuredStorageDirectoryEntry.ST_DIRECTORY: // user storage
				case StructuredStorageDirectoryEntry.ST_STREAM: // user stream
					directoryEntryList.add(rawDirectoryEntry);//SID는 List의 Index가 된다.
					break;
				default://EMPTY SID
					directoryEntryList.add(null);
				}
				
            	startingPoint += StructuredStorageDirectoryEntry.SIZE;
                if(Debug.isDebug()){
                	Debug.println("[FileSystemReader] SID: " + nSID++
                		+ ", Type: " + rawDirectoryEntry.getTypeToString()
                		+ ", Name: " + rawDirectoryEntry.name
                		+ ", Size: " + rawDirectoryEntry.size 
                		+ ", Color: " + rawDirectoryEntry.getColorFlagToString()
                		+ ", ClsID: "+ rawDirectoryEntry.clsId.toString());
                }
            }
        }      
		
		buildDirectoryTree( directoryEntryList, rootEntry );
		
	} 
	
	/**
	 * 바이너리의 디렉토리 정보(자식, 동일레벨, 부모)로부터 트리구조를 만듬.
	 * */
	private void buildDirectoryTree(List<StructuredStorageDirectoryEntry> directoryEntryList, StructuredStorageDirectoryEntry directoryEntry) {
		// An identity set, so two entries that are equal but separate objects are not mistaken for
		// each other. The root is marked first, so a link that points back to it is rejected.
		Set<StructuredStorageDirectoryEntry> visited =
			Collections.newSetFromMap(new IdentityHashMap<StructuredStorageDirectoryEntry, Boolean>());
		visited.add(directoryEntry);
		buildDirectoryTree(directoryEntryList, directoryEntry, visited);
	}

	/**
	 * The children of one storage are stored as a binary tree joined by left and right sibling
	 * links. A stack walks that tree and adds every node directly to the parent. Storages recurse
	 * for their own children. Because of visited, each SID is taken at most once, so a cycle
	 * throws instead of looping forever.
	 */
	private void buildDirectoryTree(List<StructuredStorageDirectoryEntry> directoryEntryList, StructuredStorageDirectoryEntry directoryEntry,
			Set<StructuredStorageDirectoryEntry> visited) {
		int childIndex = directoryEntry.childIndex;
		
		if(childIndex == StructuredStorageDirectoryEntry.SSDE_INVALID_CHILD_INDEX){
			return;
		}
		
		Stack<StructuredStorageDirectoryEntry> stack = new Stack<StructuredStorageDirectoryEntry>();
		stack.push( getDirectoryEntry(directoryEntryList, childIndex, visited) );
		while(!stack.empty()){
			StructuredStorageDirectoryEntry currentDirectoryEntry = stack.pop();
			directoryEntry.addChild(currentDirectoryEntry);
			
			if ( currentDirectoryEntry.type==StructuredStorageDirectoryEntry.ST_DIRECTORY ) {
				buildDirectoryTree( directoryEntryList, currentDirectoryEntry, visited );
			}
			
			int leftSidN = currentDirectoryEntry.leftSiblingIndex;
			if ( leftSidN != StructuredStorageDirectoryEntry.SSDE_INVALID_CHILD_INDEX ) {
				stack.push(getDirectoryEntry(directoryEntryList, leftSidN, visited));
			}
			
			int rightSidN = currentDirectoryEntry.rightSiblingIndex;
			if ( rightSidN != StructuredStorageDirectoryEntry.SSDE_INVALID_CHILD_INDEX ) {
				stack.push( getDirectoryEntry(directoryEntryList, rightSidN, visited) );
			}
		}
		

	}

	/**
	 * Rejects an SID that is out of range, unused (null) or already placed in the tree.
	 */
	private StructuredStorageDirectoryEntry getDirectoryEntry(List<StructuredStorageDirectoryEntry> directoryEntryList, int index,
			Set<StructuredStorageDirectoryEntry> visited) {
		if (index < 0 || index >= directoryEntryList.size() || directoryEntryList.get(index) == null) {
			throw new RuntimeException("Invalid directory entry index: " + index);
		}
		StructuredStorageDirectoryEntry entry = directoryEntryList.get(index);
		if (!visited.add(entry)) {
			throw new RuntimeException("Duplicate directory entry index: " + index);
		}
		return entry;
	}

	/**
	 * MINIFAT
	 * @throws IOException 
	 */
	private void parseMiniFAT() throws IOException {
		//Get BlockList;
		int startingBlock = rootEntry.startSectorIndex;
		// The mini stream is kept in regular sectors, chained from the root entry's start sector.
		// Its mini sectors are numbered in the order of that chain.
		IntArrayList blockList = getSectorIndexList(startingBlock, FATEntryIndexList);
				
		int miniSectorSize = header.getMiniSectorSize();
		// For example, 512-byte sectors with 64-byte mini sectors give 8 mini sector offsets per
		// sector: base, base+64 and so on up to base+448.
		int numsMiniSectorFromSector = header.getSectorSize() / miniSectorSize;
		
		int numBlocks = blockList.getSize();
		
        for ( int k = 0 ; k < numBlocks; k++)
        {
			int offset = calculateOffset(blockList.get(k));
				
			for(int nMiniSector = 0; nMiniSector < numsMiniSectorFromSector; nMiniSector++){
				//Save Block number.
				miniFATEntryOffsetList.add(offset);
				offset+=miniSectorSize;
			}
        }
        
		// The mini FAT sectors are a regular FAT chain. Their contents become the mini sector
		// links.
		setEntryIndexList(getSectorIndexList(header.miniFatChainFirstSectorIndex, FATEntryIndexList)
						, miniFATEntryIndexList);
	}

	/**
	 * Follows FAT links from startingBlock until -2 and returns the visited sector indices in
	 * chain order. An index out of range or repeated throws an error. The j bound also caps the
	 * chain at the table length.
	 */
	private IntArrayList getSectorIndexList(int startingBlock, IntArrayList fatEntryIndexList) {
		IntArrayList intList = new IntArrayList( 5 );
	
		for (int j = 0, b = startingBlock; 
			j < fatEntryIndexList.getSize()
			&& b != END_OF_CHAIN; 
			b = fatEntryIndexList.get(b), j++
		) {
			if (b < 0 || b >= fatEntryIndexList.getSize()) {
				throw new RuntimeException("Invalid sector index: " + b);
			}
			if (intList.contains(b)) {
				throw new RuntimeException("cann't insert a duplicate sector index");
			}
			intList.add(b);
		}
		return intList;
	}

	/**
	 * Appends each sector's 32-bit entries to entryList in sector order. For example, 512-byte
	 * sectors add 128 entries each, so entry n is found in sector n/128.
	 */
	private void setEntryIndexList(IntArrayList sectorList, IntArrayList entryList) {
		int numEntryFromSector = header.getSectorSize()/INT_SIZE;
			
		int numBlocks = sectorList.getSize();
		
		int nPos;
        for ( int nSector = 0 ; nSector < numBlocks; nSector++)
        {
			int startingPoint = calculateOffset(sectorList.get(nSector));
			byte buffer[] = new byte[header.getSectorSize()];
			CompoundBinaryUtil.readBytes(raf, startingPoint, buffer, 0, buffer.length);
			entryList.ensureCapacity(entryList.getSize()+numEntryFromSector);
				
			for(nPos = 0; nPos < numEntryFromSector; nPos++){
				//Save Entry Index
				int nVal = CompoundBinaryUtil.getInt(buffer, nPos*INT_SIZE);
				entryList.add(nVal);
			}
        }
	}

	/**
	 * Wraps each child of rootEntry and recurses into storages. Each stream gets a VirtualStream
	 * built from the file offsets of its sectors, taken from the regular FAT or the mini FAT
	 * according to its size.
	 */
	private void buildEntryTree(PerThreadData ptd,
					StructuredStorageDirectoryEntry rootEntry,
					TFStorageEntry rootTFEntry) 
	{
		List<StructuredStorageDirectoryEntry> childrenList = rootEntry.getChildren();

		int numChildren = childrenList.size();
		for (int i = 0; i < numChildren; i++) {
			StructuredStorageDirectoryEntry childEntry = childrenList.get(i);

			TFEntry childTFEntry;
			if (childEntry.type == StructuredStorageDirectoryEntry.ST_DIRECTORY) {
				childTFEntry = new TFStorageEntry( childEntry, rootTFEntry );
				buildEntryTree( ptd, childEntry, (TFStorageEntry)childTFEntry );	
			} else {
				IntArrayList chain = new IntArrayList(5);
				int bodyBlock = childEntry.startSectorIndex;
				final int size = childEntry.size;
				int sectorSize;

				// size를 묶음 단위로 나눠야하는지 검사 
				// size가 miniFAT Size 보다 작으면 mini 단위 사용 
				if( size < header.miniFatStreamMaximumSize ){
					// mini
					sectorSize = header.getMiniSectorSize();
					// Rounds up. For example, size 1000 with 64-byte mini sectors gives 15 + 1 =
					// 16 links. The loop also stops early at -2.
					int numberOfChainLinks = size / sectorSize + (size % sectorSize == 0 ? 0 : 1);
					for (int k = 0, b = bodyBlock; 
						k < numberOfChainLinks 
						&& b != END_OF_CHAIN; 
						b = miniFATEntryIndexList.get(b), k++
					) {
						// The index must be valid in both mini tables, because one gives the
						// offset and the other gives the next link.
						if (b < 0 || b >= miniFATEntryOffsetList.getSize() || b >= miniFATEntryIndexList.getSize()) {
							throw new RuntimeException("Invalid mini sector index: " + b);
						}
						int offset = miniFATEntryOffsetList.get(b);
						chain.add(offset);
					}
				} else{
					// Streams of at least miniFatStreamMaximumSize bytes use regular sectors and
					// FAT links.
					sectorSize = header.getSectorSize();
					int numberOfChainLinks = size / sectorSize + (size % sectorSize == 0 ? 0 : 1);
					for (int k = 0, b = bodyBlock; 
						k < numberOfChainLinks 
						&& b != END_OF_CHAIN; 
						b = FATEntryIndexList.get(b), k++
					) {
						if (b < 0 || b >= FATEntryIndexList.getSize()) {
							throw new RuntimeException("Invalid sector index: " + b);
						}
						int offset = calculateOffset(b);
						chain.add(offset);
					}
				}
				// chain holds absolute byte offsets, one for each sector, so VirtualStream needs
				// only sectorSize and size to find any byte.
				chain.trimToSize();
								
				VirtualStream vs = new VirtualStream(ptd, sectorSize, chain, VirtualStream.WRAPPER_TYPE_ROBINARY_FROM_STREAM_ENTRY, childEntry.name, size);
				if (Debug.isDebug()) VirtualStream.addVirtualStream(vs);
				TFRoBinary bin = new TFRoBinary(vs);

				childTFEntry = new TFStreamEntry( childEntry, rootTFEntry, bin );
			}

			rootTFEntry.addChildEntry( childTFEntry );
		}
	}
	
	/** @param sectorIndex index of target sector */
	private int calculateOffset(int sectorIndex){
		// The header fills the first sector, so sector i starts one sector later. For example,
		// index 3 with 512-byte sectors gives 2048.
		int sectorSize = header.getSectorSize();
		return sectorSize + sectorIndex * sectorSize;
	}
}
