/*
 * Serialises Writables to files, byte arrays or DataOutputs and reads them back by finding each
 * class's public readFrom(DataInput) by reflection. File variants can gzip the stream, and the
 * byte-array form backs clone. Helpers write strings, string lists, Writable lists and enum sets
 * so a reader can tell null from empty: a size of -1 marks a null list, and a boolean flag comes
 * before a nullable string.
 */
package sk.quabevan.aedict.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes {@link Writable}s. A Writable class is read back through its static
 * {@code readFrom(DataInput)}. Collections and strings that may be null are written with a
 * leading -1 for null.
 */
public final class Writables {
	private Writables() {
	}

	public static void write(@NotNull Writable w, @NotNull File file, boolean gzip) throws IOException {
		final OutputStream fos = new FileOutputStream(file);
		// Closing out also closes fos, and with gzip it writes the gzip trailer, without which the
		// file would not decompress.
		try (OutputStream out = gzip ? new GZIPOutputStream(fos) : fos) {
			WritableKt.writeToStream(w, out);
		}
	}

	public static void write(@NotNull Writable w, @NotNull File file) throws IOException {
		write(w, file, false);
	}

	@NotNull
	public static byte[] write(@NotNull Writable w) {
		return WritableKt.writeToBytes(w);
	}

	@SuppressWarnings("unchecked")
	@NotNull
	public static <T> T read(@NotNull Class<T> clazz, @NotNull DataInput in) throws IOException {
		final Method readFrom;
		try {
			// getMethod finds only public methods; one declared on a Kotlin companion is found
			// here only through @JvmStatic, as Readable asks.
			readFrom = clazz.getMethod("readFrom", DataInput.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("Parameter clazz: " + clazz + " has no static readFrom(DataInput)", e);
		}
		try {
			return (T) readFrom.invoke(null, in);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so callers see the IOException or RuntimeException
			// that readFrom threw; an Error or other checked cause is wrapped in a new
			// IOException.
			if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
			if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
			throw new IOException("Failed to read " + clazz, e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Parameter clazz: " + clazz + ": readFrom is not accessible", e);
		}
	}

	@NotNull
	public static <T> T read(@NotNull Class<T> clazz, @NotNull byte[] bytes) {
		try {
			return read(clazz, new DataInputStream(new ByteArrayInputStream(bytes)));
		} catch (IOException e) {
			// The bytes are in memory, so an IOException here means they are too short or
			// malformed, and it is reported as a bad argument.
			throw new IllegalArgumentException("Failed to read " + clazz + " from " + bytes.length + " bytes", e);
		}
	}

	@NotNull
	public static <T> T read(@NotNull Class<T> clazz, @NotNull File file, boolean gzip) throws IOException {
		final InputStream fis = new FileInputStream(file);
		try (InputStream in = new BufferedInputStream(gzip ? new GZIPInputStream(fis) : fis)) {
			return read(clazz, new DataInputStream(in));
		}
	}

	@NotNull
	public static <T> T read(@NotNull Class<T> clazz, @NotNull File file) throws IOException {
		return read(clazz, file, false);
	}

	/** A deep copy, written and read back. */
	@SuppressWarnings("unchecked")
	@NotNull
	public static <T extends Writable> T clone(@NotNull T w) {
		return read((Class<T>) w.getClass(), write(w));
	}

	public static void writeNullableUTF(@Nullable String s, @NotNull DataOutput out) throws IOException {
		// A boolean flag, not a length, marks null: false alone for null, or true followed by the
		// modified UTF-8 of the string.
		out.writeBoolean(s != null);
		if (s != null) out.writeUTF(s);
	}

	@Nullable
	public static String readNullableUTF(@NotNull DataInput in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	public static void writeListOfStrings(@Nullable Collection<String> list, @NotNull DataOutput out) throws IOException {
		if (list == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(list.size());
		for (String s : list) {
			out.writeUTF(s);
		}
	}

	@Nullable
	public static List<String> readListOfStrings(@NotNull DataInput in) throws IOException {
		final int size = in.readInt();
		// Any negative size reads as null, matching the -1 written for a null list; 0 gives an
		// empty list.
		if (size < 0) return null;
		final List<String> result = new ArrayList<String>(size);
		for (int i = 0; i < size; i++) {
			result.add(in.readUTF());
		}
		return result;
	}

	@Nullable
	public static Set<String> readSetOfStrings(@NotNull DataInput in) throws IOException {
		final List<String> list = readListOfStrings(in);
		// LinkedHashSet keeps the written order and drops duplicates, for example [a, b, a] reads
		// back as {a, b}.
		return list == null ? null : new LinkedHashSet<String>(list);
	}

	public static void writeListOfWritables(@Nullable Collection<? extends Writable> list, @NotNull DataOutput out) throws IOException {
		if (list == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(list.size());
		for (Writable w : list) {
			w.writeTo(out);
		}
	}

	@Nullable
	public static <T> List<T> readListOfWritables(@NotNull Class<T> clazz, @NotNull DataInput in) throws IOException {
		final int size = in.readInt();
		if (size < 0) return null;
		final List<T> result = new ArrayList<T>(size);
		for (int i = 0; i < size; i++) {
			// Every element is read with clazz's readFrom, so all elements must be of that class,
			// whatever Writables the list held when written.
			result.add(read(clazz, in));
		}
		return result;
	}

	/** Written as the ordinal count (-1 for null), then each ordinal as a byte. */
	public static void writeEnumSet(@Nullable Collection<? extends Enum<?>> set, @NotNull DataOutput out) throws IOException {
		if (set == null) {
			out.writeByte(-1);
			return;
		}
		out.writeByte(set.size());
		for (Enum<?> e : set) {
			// Ordinals are read back with readUnsignedByte and looked up in getEnumConstants
			// order, so reordering the enum changes the sets read from stored data.
			out.writeByte(e.ordinal());
		}
	}

	@Nullable
	public static <E extends Enum<E>> EnumSet<E> readEnumSet(@NotNull Class<E> clazz, @NotNull DataInput in) throws IOException {
		// A signed read, so the -1 written for null comes back negative.
		final int size = in.readByte();
		if (size < 0) return null;
		final E[] constants = clazz.getEnumConstants();
		final EnumSet<E> result = EnumSet.noneOf(clazz);
		for (int i = 0; i < size; i++) {
			result.add(constants[in.readUnsignedByte()]);
		}
		return result;
	}
}
