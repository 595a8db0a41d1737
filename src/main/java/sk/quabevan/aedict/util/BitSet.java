/*
 * Adds a factory that returns this subclass. java.util.BitSet.valueOf builds the base class, so
 * its bits are or-ed into a new instance; the bytes {5} give bits 0 and 2.
 */
package sk.quabevan.aedict.util;

/**
 * A java.util.BitSet that a Box can hold; it is stored as the bytes of toByteArray().
 */
public class BitSet extends java.util.BitSet {
	private static final long serialVersionUID = 1L;

	public static BitSet valueOf(byte[] bytes) {
		final java.util.BitSet bits = java.util.BitSet.valueOf(bytes);
		final BitSet result = new BitSet();
		result.or(bits);
		return result;
	}
}
