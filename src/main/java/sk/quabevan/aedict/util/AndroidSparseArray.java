/*
 * Keeps the keys ascending in the first size slots of keys, with each value at the same index of
 * values; slots past size are spare capacity. Lookups binary-search that prefix, and put and
 * remove shift the tail to keep it sorted. equals and hashCode look at the prefix only, so two
 * arrays with different capacities can still compare equal.
 */
package sk.quabevan.aedict.util;

import java.io.Serializable;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * Maps int keys to values in two arrays kept sorted by key, as android.util.SparseArray does, but
 * usable off Android and comparable with equals.
 */
public final class AndroidSparseArray<E> implements Serializable {
	private int[] keys;
	private Object[] values;
	private int size;

	public AndroidSparseArray() {
		this(10);
	}

	public AndroidSparseArray(int initialCapacity) {
		// A negative capacity is taken as 0, and the first put then grows the arrays to 4.
		keys = new int[Math.max(0, initialCapacity)];
		values = new Object[keys.length];
	}

	public int size() {
		return size;
	}

	/**
	 * index runs from 0 to size()-1 in key order; it is not a key.
	 */
	public int keyAt(int index) {
		return keys[index];
	}

	@SuppressWarnings("unchecked")
	public E valueAt(int index) {
		return (E) values[index];
	}

	public boolean containsKey(int key) {
		return Arrays.binarySearch(keys, 0, size, key) >= 0;
	}

	@Nullable
	@SuppressWarnings("unchecked")
	public E get(int key) {
		final int i = Arrays.binarySearch(keys, 0, size, key);
		// Returns null both for an absent key and for a key stored with a null value.
		return i < 0 ? null : (E) values[i];
	}

	public void put(int key, E value) {
		int i = Arrays.binarySearch(keys, 0, size, key);
		if (i >= 0) {
			values[i] = value;
			return;
		}
		// binarySearch returned -(insertion point)-1. With keys 2 and 5, putting 3 gives -2, so i
		// is 1; 5 shifts right, leaving 2, 3, 5.
		i = ~i;
		if (size == keys.length) {
			// Doubles the capacity, with a minimum of 4.
			final int capacity = Math.max(4, size * 2);
			keys = Arrays.copyOf(keys, capacity);
			values = Arrays.copyOf(values, capacity);
		}
		System.arraycopy(keys, i, keys, i + 1, size - i);
		System.arraycopy(values, i, values, i + 1, size - i);
		keys[i] = key;
		values[i] = value;
		size++;
	}

	public void remove(int key) {
		final int i = Arrays.binarySearch(keys, 0, size, key);
		if (i >= 0) {
			System.arraycopy(keys, i + 1, keys, i, size - i - 1);
			System.arraycopy(values, i + 1, values, i, size - i - 1);
			size--;
			// Clears the freed slot so the array no longer holds the removed value.
			values[size] = null;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AndroidSparseArray)) return false;
		final AndroidSparseArray<?> other = (AndroidSparseArray<?>) o;
		// Cuts both arrays to size first, so spare slots are ignored; deepEquals compares array
		// values by content.
		return size == other.size && Arrays.equals(Arrays.copyOf(keys, size), Arrays.copyOf(other.keys, size))
				&& Arrays.deepEquals(Arrays.copyOf(values, size), Arrays.copyOf(other.values, size));
	}

	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(Arrays.copyOf(keys, size)) + Arrays.deepHashCode(Arrays.copyOf(values, size));
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < size; i++) {
			if (i > 0) sb.append(", ");
			sb.append(keys[i]).append('=').append(values[i]);
		}
		return sb.append('}').toString();
	}
}
