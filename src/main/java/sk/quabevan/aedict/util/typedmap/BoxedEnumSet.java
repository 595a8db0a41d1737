/*
 * Stores an enum set as a java.util.BitSet of ordinals, independent of the enum class, and turns
 * it back into an EnumSet once the caller supplies the class. Equality compares the bit sets, so
 * two sets with the same ordinals are equal even for different enums.
 */
package sk.quabevan.aedict.util.typedmap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

/**
 * An enum set kept as the bits of its ordinals, so no class name is written: a byte count, then
 * the bytes of java.util.BitSet.toByteArray(). Ordinals go up to Box.MAX_ENUM_LENGTH.
 */
final class BoxedEnumSet {
	@NotNull
	final java.util.BitSet ordinals;

	private BoxedEnumSet(@NotNull java.util.BitSet ordinals) {
		this.ordinals = ordinals;
	}

	BoxedEnumSet(@NotNull Collection<? extends Enum<?>> set) {
		this(new java.util.BitSet());
		for (Enum<?> e : set) {
			// Checked when the set is built, not when written, so an out-of-range ordinal fails at
			// put time with the constant named.
			if (e.ordinal() >= Box.MAX_ENUM_LENGTH) {
				throw new IllegalArgumentException("Parameter set: " + e + " has ordinal " + e.ordinal() + ", max " + (Box.MAX_ENUM_LENGTH - 1));
			}
			ordinals.set(e.ordinal());
		}
	}

	<E extends Enum<E>> EnumSet<E> toEnumSet(@NotNull Class<E> clazz) {
		final EnumSet<E> result = EnumSet.noneOf(clazz);
		final E[] constants = clazz.getEnumConstants();
		// Walks the set bits in ascending order, for example bits {0, 3} add the first and fourth
		// constants.
		for (int i = ordinals.nextSetBit(0); i >= 0; i = ordinals.nextSetBit(i + 1)) {
			result.add(constants[i]);
		}
		return result;
	}

	void writeTo(DataOutput out) throws IOException {
		final byte[] bytes = ordinals.toByteArray();
		out.writeByte(bytes.length);
		out.write(bytes);
	}

	static BoxedEnumSet readFrom(DataInput in) throws IOException {
		final byte[] bytes = new byte[in.readByte()];
		in.readFully(bytes);
		return new BoxedEnumSet(java.util.BitSet.valueOf(bytes));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BoxedEnumSet && ordinals.equals(((BoxedEnumSet) o).ordinals);
	}

	@Override
	public int hashCode() {
		return ordinals.hashCode();
	}

	@Override
	public String toString() {
		return ordinals.toString();
	}
}
