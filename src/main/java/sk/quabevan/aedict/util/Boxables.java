/*
 * Every read ends in read(Class, Box), which finds the class's public static unbox and calls it by
 * reflection. The stream, file and gzip overloads only parse a Box first, the gzip one through
 * GZIPInputStream. write and writeGzipped box the value and hand the Box to Writables with gzip
 * off or on. clone boxes a value and unboxes the copy, all in memory.
 */
package sk.quabevan.aedict.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.GZIPInputStream;

import org.jetbrains.annotations.NotNull;

import sk.quabevan.aedict.util.typedmap.Box;

/**
 * Reads and writes {@link Boxable}s. A Boxable class is built back from its Box through its
 * static {@code unbox(Box)}.
 */
public final class Boxables {
	private Boxables() {
	}

	@SuppressWarnings("unchecked")
	@NotNull
	public static <T extends Boxable> T read(@NotNull Class<T> clazz, @NotNull Box box) {
		final Method unbox;
		try {
			// getMethod sees only public methods, and invoke below passes no receiver, so unbox
			// must be static. Kotlin classes get a static unbox from @JvmStatic on the companion,
			// as Kanji does.
			unbox = clazz.getMethod("unbox", Box.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("Parameter clazz: " + clazz + " has no static unbox(Box)", e);
		}
		try {
			return (T) unbox.invoke(null, box);
		} catch (InvocationTargetException e) {
			// Unchecked exceptions from unbox pass through unchanged; checked ones are wrapped in
			// IllegalStateException.
			if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
			throw new IllegalStateException("Failed to unbox " + clazz, e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Parameter clazz: " + clazz + ": unbox is not accessible", e);
		}
	}

	/** Reads one Box from the stream; the stream stays open. */
	@NotNull
	public static <T extends Boxable> T read(@NotNull Class<T> clazz, @NotNull InputStream in) throws IOException {
		return read(clazz, Box.readFrom(new DataInputStream(new BufferedInputStream(in))));
	}

	@NotNull
	public static <T extends Boxable> T read(@NotNull Class<T> clazz, @NotNull File file) throws IOException {
		// try-with-resources closes the file even when reading fails.
		try (InputStream in = new FileInputStream(file)) {
			return read(clazz, in);
		}
	}

	@NotNull
	public static <T extends Boxable> T readGZipped(@NotNull Class<T> clazz, @NotNull File file) throws IOException {
		try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
			return read(clazz, in);
		}
	}

	public static void write(@NotNull Boxable value, @NotNull File file) throws IOException {
		Writables.write(value.box(), file, false);
	}

	public static void writeGzipped(@NotNull Boxable value, @NotNull File file) throws IOException {
		Writables.write(value.box(), file, true);
	}

	/** A deep copy, boxed, written, read back and unboxed. */
	@SuppressWarnings("unchecked")
	@NotNull
	public static <T extends Boxable> T clone(@NotNull T original) {
		// Unboxes with the original's runtime class, so the copy is built by whichever unbox that
		// class resolves to.
		return read((Class<T>) original.getClass(), Writables.clone(original.box()));
	}
}
