/*
 * A growable list of primitive ints.
 */
package com.tf.common.collection;

import java.util.Arrays;

public class IntArrayList {
	private int[] data;
	private int size;

	public IntArrayList(int initialCapacity) {
		data = new int[initialCapacity];
	}

	public void add(int value) {
		ensureCapacity(size + 1);
		data[size++] = value;
	}

	public int get(int index) {
		// Only the upper bound is checked against size. A negative index reaches the array and
		// throws ArrayIndexOutOfBoundsException.
		if (index >= size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
		return data[index];
	}

	public int getSize() {
		return size;
	}

	public boolean contains(int value) {
		for (int i = 0; i < size; i++) {
			if (data[i] == value) {
				return true;
			}
		}
		return false;
	}

	public void ensureCapacity(int minCapacity) {
		if (data.length < minCapacity) {
			// Grows to at least double: capacity 4 needing 5 becomes max(5, 8) = 8, and capacity 0
			// needing 1 becomes 1.
			data = Arrays.copyOf(data, Math.max(minCapacity, data.length * 2));
		}
	}

	public void trimToSize() {
		// Shrinks the array to exactly size, so a later add grows it again.
		data = Arrays.copyOf(data, size);
	}
}
