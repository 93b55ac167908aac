/*
 * Orders directory entries by name length first. Among equal-length names, exactly "_VBA_PROJECT"
 * sorts after the other, and a name starting with "__" sorts after one that does not. Two "__"
 * names, or two names with neither trait, compare case-insensitively.
 */
package com.tf.fastole2;

import java.util.Comparator;

/**
 * <p><code>DirectoryEntryComparator</code> class implements the
 * <code>Comparator</code> <code>interface</code> to compare two
 * <code>StructuredStorageDirectoryEntry</code> instances by the
 * length of their names first, then by the names themselves.</p>
 *
 */
class DirectoryEntryComparator implements Comparator<StructuredStorageDirectoryEntry> {
	/**
	 * Equal only to this same comparator instance.
	 */
	@Override
	public boolean equals(Object obj) {
		return this == obj;
	}

	/**
	 * <p>Implements the <code>compare</code> method of the 
	 * <code>Comparator</code> <code>interface</code>.</p> 
	 *
	 * @param firstEntry	the first <code>StructuredStorageDirectoryEntry</code> instance
	 * @param secondEntry	the second <code>StructuredStorageDirectoryEntry</code> instance 
	 * @return				integer of ( negative, zero, positive ) the first is less than,
	 *						equal to, or greater than the second
	 * @see 					StructuredStorageDirectoryEntry
	 * @see					TFStreamEntry
	 * @see					TFStorageEntry
	 * @see					com.tf.fastole2.TFEntry
	 */
	public int compare(StructuredStorageDirectoryEntry firstEntry, 
			StructuredStorageDirectoryEntry secondEntry) {
		// the compared value
		int result = 1;

		// for convenience
		String firstEntryName = firstEntry.name;
		String secondEntryName = secondEntry.name;
		final String K_VBA_PROJECT_STRING = "_VBA_PROJECT";
		final String K_START_STRING = "__";

		// compare by the length
		int lenDiff = firstEntryName.length() - secondEntryName.length();
		// Length decides first. "abc" against "ab" gives lenDiff 1, so the longer name sorts after
		// the shorter one whatever its letters.
		if (lenDiff == 0) {
			// both have the same length --> compare by String value
			if (firstEntryName.compareTo(K_VBA_PROJECT_STRING) == 0) {
				// the first entry is "_VBA_PROJECT" and is greater than the second entry
			} else if (secondEntryName.compareTo(K_VBA_PROJECT_STRING) == 0) {
				// the second entry is "_VBA_PROJECT" and is greater than the first entry
				result = -1;
			} else if (firstEntryName.startsWith(K_START_STRING) 
					&& secondEntryName.startsWith(K_START_STRING)) {
				// Both names start with "__", so the prefix gives no order and the names are
				// compared ignoring case; "__ab" therefore sorts before "__AC".
				result = firstEntryName.compareToIgnoreCase(secondEntryName);
			} else if (firstEntryName.startsWith(K_START_STRING)) {
				// the first entry ( name starts with "__" ) is greater than the second entry
			} else if (secondEntryName.startsWith(K_START_STRING)) {
				// the second entry ( name starts with "__" ) is greater than the first entry
				result = -1;
			} else {
				// compare by ignoring the case problem
				result = firstEntryName.compareToIgnoreCase(secondEntryName);
			}
		} else {
			// the shorter name comes first
			result = lenDiff;
		}
		// Branches that set nothing return the initial 1, meaning the first entry sorts after the
		// second, as for "__x" against "abc".
		return result;
	}
}
