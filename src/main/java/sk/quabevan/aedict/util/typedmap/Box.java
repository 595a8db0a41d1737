/*
 * Stores up to 127 values under the hash codes of their string keys and serialises them into a
 * tagged binary format. writeTo emits the entry count as one byte, then for each entry the key
 * hash as an int followed by writeObject's type tag and payload. readFrom reverses this through
 * decodeObject, so the tag codes and payload orders of the two switch statements must stay in
 * step. Lists and maps recurse element by element, while nested boxes, enum sets, box lists and
 * byte arrays delegate to their own writeTo and readFrom. The deprecated static helpers forward to
 * Writables and Boxables.
 */
package sk.quabevan.aedict.util.typedmap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import sk.quabevan.aedict.util.AndroidSparseArray;
import sk.quabevan.aedict.util.Boxable;
import sk.quabevan.aedict.util.Boxables;
import sk.quabevan.aedict.util.Writable;
import sk.quabevan.aedict.util.Writables;

/**
 * Binary content suitable for saving onto harddisk.
 */
public final class Box extends AbstractTypedMap<Box> implements Writable, Boxable {

	static final int MAX_ENUM_LENGTH = 127;
	/**
	 * Caps the entry count so that writeTo's single signed byte can always hold it.
	 */
	private static final byte MAX_SIZE = 127; // inclusive
	public static final boolean USE_OLD_STRINGS = true;
	/**
	 * Type tags written before each value; decodeObject picks its branch by these numbers, so
	 * changing one breaks reading of data written with the old number.
	 */
	private static final byte VAL_STRING = 0, VAL_INTEGER = 1, VAL_SHORT = 2, VAL_BYTE = 3, VAL_BOX = 4, VAL_ENUMSET = 5;
	private static final byte VAL_BOOL = 6,
		VAL_LIST = 7, VAL_LIST_OF_BOXES = 8, VAL_BYTE_ARRAY = 9, VAL_LONG = 10, VAL_FLOAT = 11, VAL_MAP=13;

	/**
	 * Fast string type: the string is written as its char length followed by its UTF-16BE bytes.
	 * Strings longer than 65535 chars can not be written.
	 */
	@Deprecated
	private static final byte VAL_STRING2 = 12;

	private static final byte VAL_UUID = 14;

	/**
	 * getTypeNull returns this for unsupported classes; writeObject never writes it, because
	 * getType throws first.
	 */
	static final byte VAL_INVALID_TYPE = -10;

	/**
	 * A null value is written as this tag alone, with no payload.
	 */
	private static final byte VAL_NULL = -1;
	/**
	 * UTF-16BE encodes each Java char as exactly two bytes with no byte-order mark, which lets the
	 * reader size its buffer as length * 2.
	 */
	private static final Charset FAST_STRING_CH = Charset.forName("UTF-16BE");

	@Override
	public void writeTo(DataOutput output) throws IOException {
		// put refuses a 128th key, so the count stays within 0..127 and readFrom's readByte
		// recovers it unchanged.
		output.writeByte(contents.size());
		int count = contents.size();
		for (int i = 0; i < count; i++) {
			// Only the key's hash is stored; the key names themselves are not part of the stream.
			output.writeInt(contents.keyAt(i));
			writeObject(contents.valueAt(i), output);
		}
	}

	/**
	 * Writes this box to the file uncompressed; writeToGzipped passes true to compress instead.
	 */
	@Deprecated
	public void writeTo(File file) throws IOException {
		Writables.write(this, file, false);
	}

	@Deprecated
	public void writeToGzipped(File file) throws IOException {
		Writables.write(this, file, true);
	}

	@Deprecated
	public byte[] write() {
		return Writables.write(this);
	}

	/**
	 * The first matching check wins. Any Collection is tagged VAL_LIST and decodes as an
	 * ArrayList, and any Map decodes as a HashMap. Unlike getType, this method reports an
	 * unsupported class by returning VAL_INVALID_TYPE instead of throwing.
	 */
	static byte getTypeNull(final Object object) {
		if (object == null) return VAL_NULL;
		if (object instanceof String) return VAL_STRING;
		if (object instanceof Integer) return VAL_INTEGER;
		if (object instanceof Short) return VAL_SHORT;
		if (object instanceof Byte) return VAL_BYTE;
		if (object instanceof BoxedBox) return VAL_BOX;
		if (object instanceof BoxedEnumSet) return VAL_ENUMSET;
		if (object instanceof Boolean) return VAL_BOOL;
		if (object instanceof Collection) return VAL_LIST;
		if (object instanceof BoxedListOfBoxes) return VAL_LIST_OF_BOXES;
		if (object instanceof BoxedByteArray) return VAL_BYTE_ARRAY;
		if (object instanceof Long) return VAL_LONG;
		if (object instanceof Float) return Box.VAL_FLOAT;
		if (object instanceof Map) return Box.VAL_MAP;
		if (object instanceof UUID) return Box.VAL_UUID;
		return VAL_INVALID_TYPE;
	}

	private static byte getType(Object object) {
		byte result = getTypeNull(object);
		if (result == VAL_INVALID_TYPE) {
			// The object is non-null here because null maps to VAL_NULL.
			throw new IllegalStateException("Invalid state: unsupported content type: " + object.getClass());
		} else {
			return result;
		}
	}

	private static void writeObject(final Object object, DataOutput output) throws IOException {
		final byte type = getType(object);
		output.writeByte(type);
		if (type == VAL_NULL) return; // nothing else here!
		switch (type) {
			// writeUTF stores a two-byte length and fails with an IOException when the modified
			// UTF-8 encoding exceeds 65535 bytes.
			case VAL_STRING: output.writeUTF((String) object); break;
			case VAL_INTEGER: output.writeInt(((Integer) object)); break;
			case VAL_SHORT: output.writeShort(((Short) object)); break;
			case VAL_BYTE: output.writeByte(((Byte) object)); break;
			case VAL_BOX: ((BoxedBox) object).writeTo(output); break;
			case VAL_ENUMSET: ((BoxedEnumSet) object).writeTo(output); break;
			case VAL_BOOL:  output.writeBoolean(((Boolean) object)); break;
			// Writes an int size, then each element with its own tag, so elements may be of mixed
			// types and may nest lists or maps.
			case VAL_LIST: {
				Collection list = (Collection) object;
				output.writeInt(list.size());
				for (Object ob: list) {
					writeObject(ob, output);
				}
				break;
			}
			case Box.VAL_MAP: {
				Map map = (Map) object;
				output.writeInt(map.size());
				// Writes the key, then the value, for each entry, in the map's iteration order.
				for (Object ob: map.entrySet()) {
					Map.Entry<Object, Object> entry = (Map.Entry) ob;
					writeObject(entry.getKey(), output);
					writeObject(entry.getValue(), output);
				}
				break;
			}
			case VAL_LIST_OF_BOXES: ((BoxedListOfBoxes) object).writeTo(output); break;
			case VAL_BYTE_ARRAY: ((BoxedByteArray) object).writeTo(output); break;
			case VAL_LONG: output.writeLong(((Long) object)); break;
			case Box.VAL_FLOAT: output.writeFloat(((Float) object)); break;
			// Writes the char count as a short, then the raw bytes. For example, "abc" becomes a
			// short 3 followed by 6 bytes.
			case Box.VAL_STRING2: {
				final String string = (String) object;
				final int length = string.length();
				if (length > 65535) {
					throw new RuntimeException("String too long: " + length);
				} else {
					output.writeShort(length);
					final byte[] data = string.getBytes(FAST_STRING_CH);
					output.write(data);
					break;
				}
			}
			case Box.VAL_UUID:
				final UUID uuid = (UUID) object;
				// Writes the least significant half first; decodeObject reads the halves in this
				// same order.
				output.writeLong(uuid.getLeastSignificantBits());
				output.writeLong(uuid.getMostSignificantBits());
				break;
			default: throw new AssertionError("Unimplemented write for " + type);
		}
	}

	@SuppressWarnings("null")
	private static Object decodeObject(DataInput input) throws IOException {
		// Reads the tag that writeObject wrote first; every branch then consumes exactly the
		// payload that the matching write branch produced.
		final byte type = input.readByte();
		switch (type) {
			case VAL_STRING: return input.readUTF();
			case VAL_INTEGER: return input.readInt();
			case VAL_SHORT: return input.readShort();
			case VAL_BYTE: return input.readByte();
			case VAL_BOX: return BoxedBox.readFrom(input);
			case VAL_ENUMSET: return BoxedEnumSet.readFrom(input);
			case VAL_BOOL: return input.readBoolean();
			case VAL_LIST: {
				int length = input.readInt();
				List<Object> result = new ArrayList<Object>(length);
				for (int i = 0; i < length; i++) {
					result.add(decodeObject(input));
				}
				return result;
			}
			case VAL_MAP: {
				int length = input.readInt();
				Map<Object, Object> result = new HashMap<Object, Object>(length);
				for (int i = 0; i < length; i++) {
					// Java evaluates arguments left to right, so the key is read before the value,
					// matching the write order.
					result.put(decodeObject(input), decodeObject(input));
				}
				return result;
			}
			case VAL_LIST_OF_BOXES: return BoxedListOfBoxes.readFrom(input);
			case VAL_BYTE_ARRAY: return BoxedByteArray.readFrom(input);
			case VAL_LONG: return input.readLong();
			case VAL_FLOAT: return input.readFloat();
			case Box.VAL_NULL: return null;
			case Box.VAL_STRING2: {
				// The mask restores the unsigned count. For example, 40000 written as a short
				// reads back as -25536, and & 0xFFFF turns it into 40000 again.
				final int length = input.readShort() & 0xFFFF;
				byte[] buffer = new byte[length * 2];
				input.readFully(buffer);
				return new String(buffer, FAST_STRING_CH);
			}
			case Box.VAL_UUID: {
				final long leastSigBits = input.readLong();
				final long mostSigBits = input.readLong();
				// The UUID constructor takes the most significant half first, hence the swapped
				// order relative to the reads.
				return new UUID(mostSigBits, leastSigBits);
			}
			default:
				// An unknown tag aborts decoding, since the payload length can't be known.
				throw new RuntimeException("Unsupported value type:" + type);

		}
	}

	public static Box readFrom(final DataInput input) throws IOException {
		// Read as a signed byte, which matches the 0..127 range writeTo produces.
		final int size = input.readByte();
		final AndroidSparseArray<Object> result = new AndroidSparseArray<Object>(size);

		for (int i = 0; i < size; i++) {
			int key = input.readInt();
			result.put(key, decodeObject(input));
		}
		return new Box(result);
	}

	public Box() {
		this(new AndroidSparseArray<Object>());
	}

	private final AndroidSparseArray<Object> contents;

	private Box(final AndroidSparseArray<Object> data) {
		contents = data;
	}

	@Override
	public Value<Object> get(final String key) {
		// Looks the value up by the key's hash. The returned Value carries the key name, because
		// the box itself keeps only hashes.
		return new Value<Object>(key, contents.get(key.hashCode()));
	}

	@Override
	protected Box put(String key, Object value) {
		final int keyHashCode = key.hashCode();

		// A null value removes the entry instead of storing it. Either way this returns the box
		// for chaining.
		if (value == null) {
			contents.remove(keyHashCode);
		} else {
			// Two distinct key names with equal hash codes address the same slot, so the second
			// one is rejected here as well.
			if (contents.containsKey(keyHashCode)) {
				throw new IllegalStateException("Invalid state: " + key + " mapped multiple times, last mapped to " + contents.get(keyHashCode));
			}
			// Checked only when adding a new key; a removal never hits this limit.
			if (contents.size() >= MAX_SIZE) {
				throw new IllegalStateException("Invalid state: cannot add another key, max " + MAX_SIZE + " keys allowed");
			}

			contents.put(keyHashCode, value);
		}
		return this;
	}

	/** @deprecated use {@link Boxables#read(java.lang.Class, java.io.File)} */
	@Deprecated
	public static <T extends Boxable> T unbox(Class<T> type, File file) throws IOException {
		return Boxables.read(type, file);
	}

	/** @deprecated use {@link Boxables#readGZipped(java.lang.Class, java.io.File)} */
	@Deprecated
	public static <T extends Boxable> T unboxGZipped(Class<T> type, File file) throws IOException {
		return Boxables.readGZipped(type, file);
	}

	/** @deprecated use {@link Boxables#read(java.lang.Class, sk.quabevan.aedict.util.typedmap.Box)} */
	@Deprecated
	public static <T extends Boxable> T unbox(Class<T> type, Box value) {
		return Boxables.read(type, value);
	}

	/** @deprecated use {@link Boxables#clone(sk.quabevan.aedict.util.Boxable)} */
	@Deprecated
	public static <T extends Boxable> T clone(T original) {
		return Boxables.clone(original);
	}

	@Override
	public boolean contains(String context) {
		// Checks presence by the key's hash only.
		return contents.containsKey(context.hashCode());
	}

	@Override
	public int size() {
		return contents.size();
	}

	@Override
	public String toString() {
		return contents.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Box box = (Box) o;

		// Equality and the hash depend only on the stored hash-to-value pairs.
		if (!contents.equals(box.contents)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return contents.hashCode();
	}


	@Deprecated
	public static void write(Boxable value, File file) throws IOException {
		// Forwards to Boxables.write; writeGzipped below forwards to the compressing variant.
		Boxables.write(value, file);
	}

	@Deprecated
	public static void writeGzipped(Boxable value, File file) throws IOException {
		Boxables.writeGzipped(value, file);
	}

	public static Box readFrom(Box box) throws IOException {
		// Returns the argument itself without reading anything.
		return box;
	}

	/** Note: this method does NOT create a copy of the box, it just returns it.  */
	public static Box unbox(Box box) {
		return box;
	}

	/** Note: this method does NOT create a copy of the box, it just returns it.  */
	@Override
	public Box box() {
		// Returns this very instance, so changes made through the result also change this box.
		return this;
	}


}
