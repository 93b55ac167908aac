/*
 * Serializes a TFStorageEntry tree into a compound binary file on an OutputStream. The tree is
 * first flattened in preorder, and each directory entry's index is set to its list position. Each
 * storage's children are then relinked as a balanced sibling tree through those indices.
 * FileAllocationManager places everything into sectors, and the resulting blocks are written in
 * list order.
 */
package com.tf.fastole2;

import com.tf.base.Debug;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class FileSystemWriter {
	
	FileSystemWriter(){}

	void writeFileSystem(TFStorageEntry root, OutputStream os) throws Exception {
		if(root == null){
			throw new IllegalArgumentException("The Root Entry is null!!");
		}

		// convert entry tree to list
		List<TFEntry> entryList = new ArrayList<TFEntry>();
		// Indices must all be set before convertBinarySearchTree runs, because the sibling links
		// are built from index values.
		convertTreeToArray(entryList, root);

		// convert binary search tree
		for (Iterator<TFEntry> iterator = entryList.iterator(); iterator.hasNext();) {
			TFEntry entry = iterator.next();
			if(entry instanceof TFStorageEntry){
				convertBinarySearchTree((TFStorageEntry)entry);
			}
		}
		
		//create StructuredStorageHeader
		StructuredStorageHeader header = StructuredStorageHeader.createHeader();

		//allocate Sector
		FileAllocationManager fam = new FileAllocationManager(header);
		fam.setRootDirectoryEntry(root.getDirectoryEntry());
		fam.executeFileAllocation(entryList);

		//write blocks to OutputStream
		BufferedOutputStream bos = new BufferedOutputStream(os);
		List<IWritableBlock> blockList = fam.getWritableBlockList();
		for (Iterator<IWritableBlock> iterator = blockList.iterator(); iterator.hasNext();) {
			IWritableBlock wb = iterator.next();
			if(Debug.isDebug()) wb.logBlock();
			wb.writeTo( bos );
		}
		// The buffer is flushed but os is not closed; the caller still owns it.
		bos.flush();
	}

	private void convertTreeToArray(List<TFEntry> entryList, TFEntry tfEntry) {
		StructuredStorageDirectoryEntry rawDirectoryEntry = tfEntry.getDirectoryEntry();
		rawDirectoryEntry.index = entryList.size();
		entryList.add( tfEntry );
		
		if(tfEntry instanceof TFStorageEntry){
			TFStorageEntry tfsEntry = (TFStorageEntry)tfEntry;
			String[] entryNames = tfsEntry.getEntryNames();
			for (int i = 0; i < entryNames.length; i++) {
				TFEntry childEntry = (TFEntry)tfsEntry.getEntry(entryNames[i]);
				convertTreeToArray(entryList, childEntry);
			}
		}
	}

	/**
	 * Sorts the children with DirectoryEntryComparator and makes the middle one the storage's
	 * child. The lower half is chained through left links and the upper half through right links.
	 * For example, sorted A to E gives child C, with C.left=B, B.left=A, C.right=D and D.right=E.
	 */
	private void convertBinarySearchTree(TFStorageEntry entry) {
		StructuredStorageDirectoryEntry rawDirectoryEntry = entry.getDirectoryEntry();
		List<StructuredStorageDirectoryEntry> children = rawDirectoryEntry.getChildren();
		
		//no children, nothing to convert.
		if(children.size() > 0){
			StructuredStorageDirectoryEntry[] entryTreeList = children.toArray(new StructuredStorageDirectoryEntry[0]);
			Arrays.sort( entryTreeList, new DirectoryEntryComparator() );
			
			// With one child rootIndex is 0, and that child ends up with both links at -1. With
			// two children the second is the root and the first is its left link.
			int rootIndex = entryTreeList.length/2;
			rawDirectoryEntry.childIndex = entryTreeList[rootIndex].index;
			
			//Left Side;
			entryTreeList[0].leftSiblingIndex = -1;
			entryTreeList[0].rightSiblingIndex = -1;
			
			for (int i = 1; i < rootIndex; i++) {
				entryTreeList[i].leftSiblingIndex = entryTreeList[i-1].index;
				entryTreeList[i].rightSiblingIndex = -1;
			}

			if(rootIndex != 0){//if(rootIndex==0) leftSide is already -1
				entryTreeList[rootIndex].leftSiblingIndex = entryTreeList[rootIndex-1].index;
			}
			
			if(rootIndex == entryTreeList.length-1){//last one
				entryTreeList[rootIndex].rightSiblingIndex = -1;
			} else {
				entryTreeList[rootIndex].rightSiblingIndex = entryTreeList[rootIndex+1].index;
				//Right Side;
				for (int i = rootIndex + 1; i < entryTreeList.length-1; i++) {
					entryTreeList[i].leftSiblingIndex = -1;
					entryTreeList[i].rightSiblingIndex =entryTreeList[i+1].index;
				}
				
				entryTreeList[entryTreeList.length-1].leftSiblingIndex= -1;
				entryTreeList[entryTreeList.length-1].rightSiblingIndex = -1;
			}
		}
	
	}
}
