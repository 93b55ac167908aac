/*
 * Writes the header as the first writable block through StructuredStorageHeader.writeHeader. It
 * can also print the header's chain counts and start indices.
 */
package com.tf.fastole2;

import java.io.OutputStream;

final class HeaderBlock
		implements IWritableBlock, CompoundBinaryConstants{
	
	private StructuredStorageHeader headerData;
	
	HeaderBlock( StructuredStorageHeader headerData ){
		this.headerData = headerData;
	}

	/**
	 * Failures are printed, then rethrown so the whole write aborts.
	 */
	public void writeTo(OutputStream os) throws Exception {
		try{
			headerData.writeHeader(os);
		}catch(Exception t){
			t.printStackTrace();
			throw t;
		}
	}

	public void logBlock() {
		System.out.println("[HeaderBlock] StructuredStorageHeader");
		System.out.println("\tFAT Chain count: "+headerData.fatChainSectorCount);
		System.out.println("\tFAT index: "+getFirstFATIndex()+"->" + getLastFATIndex());
		System.out.println("\tDIF Chain count: "+
				headerData.difChainSectorCount);
		System.out.println("\tDIF index: "+headerData.difChainFirstSectorIndex);
		System.out.println("\tMini-FAT index: "+
				headerData.miniFatChainFirstSectorIndex);
		System.out.println("\tMini-FAT Chain count: "+
				headerData.miniFatChainSectorCount);
		System.out.println("\tDirectory entry chain index: "+
				headerData.directoryEntryChainFirstSectorIndex);
	}
	
	private int getFirstFATIndex() {
		return headerData.fatSectorIndice[0];
	}
	
	/**
	 * Returns the value before the first -1 slot, or the last slot when none is -1. It returns -1
	 * when slot 0 is already -1.
	 */
	private int getLastFATIndex() {
		int lastNFATIndex = -1;
		int nSize = headerData.fatSectorIndice.length;
		for(int nSector = 0; nSector < nSize; nSector++){
			int nVal = headerData.fatSectorIndice[nSector];
			// -1 marks an unused slot
			if(nVal == UNUSED_BLOCK) break;
			lastNFATIndex = nVal;
		}
		return lastNFATIndex;
	}
}
