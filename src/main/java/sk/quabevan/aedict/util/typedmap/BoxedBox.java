/*
 * Wraps a Box so it can be stored as a value inside another Box and written or read in place, with
 * equality, hash and text taken from the wrapped Box.
 */
package sk.quabevan.aedict.util.typedmap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** A Box nested in another Box. */
final class BoxedBox {
	@NotNull
	final Box box;

	BoxedBox(@NotNull Box box) {
		this.box = box;
	}

	void writeTo(DataOutput out) throws IOException {
		box.writeTo(out);
	}

	static BoxedBox readFrom(DataInput in) throws IOException {
		return new BoxedBox(Box.readFrom(in));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BoxedBox && box.equals(((BoxedBox) o).box);
	}

	@Override
	public int hashCode() {
		return box.hashCode();
	}

	@Override
	public String toString() {
		return box.toString();
	}
}
