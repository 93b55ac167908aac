/*
 * Writes the directory sector run: each entry's directory record in list order, then zero bytes up
 * to the sector boundary. FileAllocationManager counts each record as 128 bytes when sizing the
 * padding. The list order decides where each record lands in the file.
 */
package com.tf.fastole2;

import java.io.OutputStream;
import java.util.List;

/**
 * <p><code>DirectoryChainBlock</code>.</p>
 *
 * @see IWritableBlock
 * @see TFEntry
 */
final class DirectoryChainBlock extends AbstractBlock {
	// the Directory list to export
	private List<TFEntry> directoryChain;

	/**
	 * <p>Creates a new instance of DirectoryChainBlock.</p>
	 *
	 * @param directoryChain	the entries whose directory entries are written
	 * @param paddingBytes		specifies the paddings of unused bytes in the block
	 */
	DirectoryChainBlock(List<TFEntry> directoryChain, int paddingBytes) {
		// call the super class's constructor 
		super(paddingBytes); 
		this.directoryChain = directoryChain;
	}
	
	/* ---------------------------------------
	 * override the abstract methods
	 * --------------------------------------- */
	// override the interface method
	public void writeTo(OutputStream out) throws Exception {
		try {
			int size = directoryChain.size();
			for (int i = 0; i < size; i++) {
				// write the Directory Entry
				TFEntry entry = directoryChain.get(i);
				StructuredStorageDirectoryEntry dirEntry = entry.getDirectoryEntry();
				// The record writes itself. The padding computed for this block assumes each
				// record takes 128 bytes.
				dirEntry.writeDirectoryEntry(out);
			}

			// export the padding byte ( value '0x0' )
			writePaddingByte(out, (byte)0);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	// override the interface method to log the directory chain
	public void logBlock() {
		// Unused directory slots are the padding divided by 128 bytes per record, so 384 padding
		// bytes are 3 empty slots.
		System.out.println("[DirectoryChainBlock] "
				+ "chain count : " + directoryChain.size()
				+ ", unused: " + (paddingBytes/StructuredStorageDirectoryEntry.SIZE) + "(padding bytes: " + paddingBytes + ")"
				);

		int size = directoryChain.size();
		for (int i = 0; i < size; i++) {
			TFEntry entry = directoryChain.get(i);
			StructuredStorageDirectoryEntry dirEntry = entry.getDirectoryEntry();
			// This compares references, so it matches only when name holds the ROOT_ENTRY_NAME
			// constant object itself. In that case the start sector and size set for the mini
			// stream are printed as well.
			if (dirEntry.name == CompoundBinaryConstants.ROOT_ENTRY_NAME) {
				System.out.println("\tSID[" + dirEntry.index
						+ "] " + dirEntry.name
						+ ", start index: " + dirEntry.startSectorIndex
						+ ", size: " + dirEntry.size
						);
			} else {
				System.out.println("\tSID[" + dirEntry.index+ "] " + dirEntry.name);
			}
		}
	}
}
