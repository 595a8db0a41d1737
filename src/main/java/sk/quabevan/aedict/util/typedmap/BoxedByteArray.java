/*
 * Wraps a byte array so that equality and hashing compare contents, as stored map values need, and
 * writes or reads it length-prefixed.
 */
package sk.quabevan.aedict.util.typedmap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/** A byte array: an int length, then the bytes. */
final class BoxedByteArray {
	@NotNull
	final byte[] bytes;

	BoxedByteArray(@NotNull byte[] bytes) {
		this.bytes = bytes;
	}

	void writeTo(DataOutput out) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	static BoxedByteArray readFrom(DataInput in) throws IOException {
		// The array is sized from the length just read, and readFully throws EOFException if the
		// input ends before it is full.
		final byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new BoxedByteArray(bytes);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BoxedByteArray && Arrays.equals(bytes, ((BoxedByteArray) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		return Arrays.toString(bytes);
	}
}
