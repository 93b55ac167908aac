/*
 * Writes a group of blocks back to back as one mini stream region, then pads the region with zero
 * bytes.
 */
package com.tf.fastole2;

import com.tf.base.Debug;

import java.io.OutputStream;
import java.util.List;

final class MiniStreamBlock 
		extends AbstractBlock {

	private List<IWritableBlock> miniStreamSet;

	MiniStreamBlock(List<IWritableBlock> miniStreamSet, int paddingBytes) {
		super(paddingBytes);
		this.miniStreamSet = miniStreamSet;
	}

	public void writeTo(OutputStream os) throws Exception {
		try {
			int numData = miniStreamSet.size();
			for(int nPos = 0; nPos < numData; nPos++){
				IWritableBlock writableBlock = miniStreamSet.get(nPos);
				if(Debug.isDebug()) writableBlock.logBlock();
				writableBlock.writeTo(os);
			}
			// Padding follows all contained blocks, so one padding run covers the whole group.
			writePaddingByte(os, (byte)0);
		}catch(Exception t){
			t.printStackTrace();
			throw t;
		}
	}

	public void logBlock() {
		System.out.println("[MiniStreamBlock] Mini-Stream set" + ", padding: " + paddingBytes);
	}
}
