/*
 * A typed key-value map whose values are limited to what Box can serialise. Each put converts its
 * argument into a stored form (byte arrays, Boxables, lists of Boxables and enum sets into the
 * package's Boxed wrappers, enums into ordinal bytes), and the concrete subclass stores it. get
 * returns a Value whose accessors check the stored type and undo that conversion, wrapped in an
 * Opt that decides how absence is handled. T is the subclass itself, so chained puts keep its
 * type.
 */
package sk.quabevan.aedict.util.typedmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.quabevan.aedict.util.BitSet;
import sk.quabevan.aedict.util.Boxable;
import sk.quabevan.aedict.util.Boxables;

/**
 * A map of named values of the types that {@link Box} can write. Every put returns this map, so
 * calls chain; a null value leaves the entry out.
 */
public abstract class AbstractTypedMap<T extends AbstractTypedMap<T>> implements Serializable {

	@NotNull
	public abstract Value<Object> get(@NotNull String key);

	/** Stores the value, already converted to a type that Box can write. */
	protected abstract T put(@NotNull String key, @Nullable Object value);

	public abstract boolean contains(@NotNull String key);

	public abstract int size();

	public T putString(@NotNull String key, @Nullable String value) { return put(key, value); }
	public T putInt(@NotNull String key, @Nullable Integer value) { return put(key, value); }
	public T putShort(@NotNull String key, @Nullable Short value) { return put(key, value); }
	public T putByte(@NotNull String key, @Nullable Byte value) { return put(key, value); }
	public T putLong(@NotNull String key, @Nullable Long value) { return put(key, value); }
	public T putFloat(@NotNull String key, @Nullable Float value) { return put(key, value); }
	public T putBoolean(@NotNull String key, @Nullable Boolean value) { return put(key, value); }
	public T putUUID(@NotNull String key, @Nullable UUID value) { return put(key, value); }

	public T putByteArray(@NotNull String key, @Nullable byte[] value) {
		return put(key, value == null ? null : new BoxedByteArray(value));
	}

	public T putBitSet(@NotNull String key, @Nullable BitSet value) {
		// A BitSet is stored as its bytes, so it reads back through byteArray() as well as through
		// bitSet().
		return putByteArray(key, value == null ? null : value.toByteArray());
	}

	public T putBoxable(@NotNull String key, @Nullable Boxable value) {
		// Wrapped in BoxedBox so that box() can tell a nested Box from other values.
		return put(key, value == null ? null : new BoxedBox(value.box()));
	}

	public T putListOfBoxables(@NotNull String key, @Nullable Collection<? extends Boxable> value) {
		if (value == null) return put(key, null);
		final List<Box> boxes = new ArrayList<Box>(value.size());
		for (Boxable b : value) {
			boxes.add(b.box());
		}
		// The BoxedListOfBoxes wrapper is what listOf looks for to read the entries back as
		// Boxables rather than basic values.
		return put(key, new BoxedListOfBoxes(boxes));
	}

	/** Strings, numbers and the other basic values; any collection is kept as a list. */
	public T putListOfBasics(@NotNull String key, @Nullable Collection<?> value) {
		// Any collection is copied into an ArrayList, so a Set is stored as a list and reads back
		// through listOf or setOf.
		return put(key, value == null ? null : new ArrayList<Object>(value));
	}

	/** Enum keys are kept by name, so the map holds basic values only. */
	public T putMapOfBasics(@NotNull String key, @Nullable Map<?, ?> value) {
		if (value == null) return put(key, null);
		final Map<Object, Object> map = new HashMap<Object, Object>(value.size());
		for (Map.Entry<?, ?> e : value.entrySet()) {
			// Only the keys are converted: an enum key X is stored as "X", and enumMapOfBasics
			// turns the names back; values are stored as they stand.
			map.put(e.getKey() instanceof Enum ? ((Enum<?>) e.getKey()).name() : e.getKey(), e.getValue());
		}
		return put(key, map);
	}

	public T putEnumSet(@NotNull String key, @Nullable Collection<? extends Enum<?>> value) {
		return put(key, value == null ? null : new BoxedEnumSet(value));
	}

	/** Stored as the ordinal byte, as the property delegates in UtilsKt do. */
	public T putEnum(@NotNull String key, @Nullable Enum<?> value) {
		// enumValue reads this back by indexing getEnumConstants, so ordinal 2 gives the enum's
		// third constant.
		return put(key, value == null ? null : (byte) value.ordinal());
	}

	/** Takes any value Box can write, boxing Boxables, enum sets and byte arrays first. */
	public T putSupportedObject(@NotNull String key, @Nullable Object value) {
		// Order matters: Boxables, bit sets, byte arrays and enum sets are converted before
		// getTypeNull sees a value it could not write.
		if (value instanceof Boxable) return putBoxable(key, (Boxable) value);
		if (value instanceof BitSet) return putBitSet(key, (BitSet) value);
		if (value instanceof byte[]) return putByteArray(key, (byte[]) value);
		if (value instanceof EnumSet) return putEnumSet(key, (Collection<? extends Enum<?>>) value);
		// null skips the check and reaches put unchanged.
		if (value != null && Box.getTypeNull(value) == Box.VAL_INVALID_TYPE) {
			throw new IllegalArgumentException("Parameter value: unsupported type " + value.getClass());
		}
		return put(key, value);
	}

	/**
	 * The value stored under a key, or an absent value; each accessor converts it to one type.
	 */
	public static class Value<V> implements Serializable {
		@NotNull
		public final String key;
		@Nullable
		public final V value;

		public Value(@NotNull String key, @Nullable V value) {
			this.key = key;
			this.value = value;
		}

		@Nullable
		public V getValue() {
			return value;
		}

		public boolean isPresent() {
			return value != null;
		}

		@SuppressWarnings("unchecked")
		private <R> Opt<R> as(Class<R> clazz) {
			// A null value passes unchecked, so an absent key gives an empty Opt for any type,
			// while a wrong type fails at once with the key named.
			if (value != null && !clazz.isInstance(value)) {
				throw new ClassCastException(key + ": expected " + clazz.getSimpleName() + " but got " + value.getClass());
			}
			return new Opt<R>(key, (R) value);
		}

		public Opt<String> string() { return as(String.class); }
		public Opt<Integer> integer() { return as(Integer.class); }
		public Opt<Boolean> bool() { return as(Boolean.class); }
		public Opt<Byte> byteValue() { return as(Byte.class); }
		public Opt<Short> shortValue() { return as(Short.class); }
		public Opt<Long> longValue() { return as(Long.class); }
		public Opt<Float> floatValue() { return as(Float.class); }
		public Opt<UUID> uuid() { return as(UUID.class); }
		public Opt<List> list() { return as(List.class); }
		public Opt<Map> map() { return as(Map.class); }

		public Opt<Box> box() {
			// Unwraps the BoxedBox stored by putBoxable; a plain value under this key throws
			// ClassCastException.
			final BoxedBox b = as(BoxedBox.class).orNull();
			return new Opt<Box>(key, b == null ? null : b.box);
		}

		public Opt<byte[]> byteArray() {
			final BoxedByteArray b = as(BoxedByteArray.class).orNull();
			return new Opt<byte[]>(key, b == null ? null : b.bytes);
		}

		public Opt<BitSet> bitSet() {
			// Goes through byteArray, so it reads bytes stored by putBitSet or putByteArray alike.
			final byte[] bytes = byteArray().orNull();
			return new Opt<BitSet>(key, bytes == null ? null : BitSet.valueOf(bytes));
		}

		public <B extends Boxable> Opt<B> boxable(@NotNull Class<B> clazz) {
			final Box b = box().orNull();
			return new Opt<B>(key, b == null ? null : Boxables.read(clazz, b));
		}

		public <B extends Boxable> Opt<List<B>> boxables(@NotNull Class<B> clazz) {
			final BoxedListOfBoxes b = as(BoxedListOfBoxes.class).orNull();
			if (b == null) return new Opt<List<B>>(key, null);
			final List<B> result = new ArrayList<B>(b.boxes.size());
			for (Box box : b.boxes) {
				result.add(Boxables.read(clazz, box));
			}
			return new Opt<List<B>>(key, result);
		}

		/** A list of basic values, or of Boxables when the list was put as one. */
		@SuppressWarnings("unchecked")
		public <E> Opt<List<E>> listOf(@NotNull Class<E> clazz) {
			// Lists put by putListOfBoxables are held as BoxedListOfBoxes, not as a List, so they
			// are routed to boxables.
			if (value instanceof BoxedListOfBoxes) {
				return (Opt) boxables((Class) clazz);
			}
			final List<?> list = as(List.class).orNull();
			if (list != null) {
				// Every element is checked up front, so a wrong element fails here with the key
				// named rather than at a later cast in the caller; null elements pass.
				for (Object o : list) {
					if (o != null && !clazz.isInstance(o)) {
						throw new ClassCastException(key + ": expected a list of " + clazz.getSimpleName() + " but got " + o.getClass());
					}
				}
			}
			return new Opt<List<E>>(key, (List<E>) list);
		}

		public <E> Opt<Set<E>> setOf(@NotNull Class<E> clazz) {
			final List<E> list = listOf(clazz).orNull();
			// A LinkedHashSet keeps the list order and drops duplicates.
			return new Opt<Set<E>>(key, list == null ? null : new LinkedHashSet<E>(list));
		}

		public <E extends Enum<E>> Opt<EnumSet<E>> enumSet(@NotNull Class<E> clazz) {
			final BoxedEnumSet b = as(BoxedEnumSet.class).orNull();
			return new Opt<EnumSet<E>>(key, b == null ? null : b.toEnumSet(clazz));
		}

		/** Reads an enum stored as its ordinal byte or as its name. */
		public <E extends Enum<E>> Opt<E> enumValue(@NotNull Class<E> clazz) {
			if (value == null) return new Opt<E>(key, null);
			// Accepts three stored forms: the enum itself, its name as a String, or a number used
			// as an ordinal, for example byte 1 gives the second constant.
			if (clazz.isInstance(value)) return new Opt<E>(key, clazz.cast(value));
			if (value instanceof String) return new Opt<E>(key, Enum.valueOf(clazz, (String) value));
			// Any other type fails with ClassCastException, and an ordinal past the last constant
			// fails with ArrayIndexOutOfBoundsException.
			return new Opt<E>(key, clazz.getEnumConstants()[((Number) value).intValue()]);
		}

		/** Reads a map put by putMapOfBasics with enum keys. */
		@SuppressWarnings("unchecked")
		public <E extends Enum<E>> Opt<EnumMap<E, Object>> enumMapOfBasics(@NotNull Class<E> clazz) {
			final Map<?, ?> map = as(Map.class).orNull();
			if (map == null) return new Opt<EnumMap<E, Object>>(key, null);
			final EnumMap<E, Object> result = new EnumMap<E, Object>(clazz);
			for (Map.Entry<?, ?> e : map.entrySet()) {
				// Every key must be a String naming a constant of clazz; any other key fails the
				// cast or valueOf.
				result.put(Enum.valueOf(clazz, (String) e.getKey()), e.getValue());
			}
			return new Opt<EnumMap<E, Object>>(key, result);
		}

		@Override
		public String toString() {
			return key + "=" + value;
		}
	}

	/**
	 * An optional value: get() fails when it is absent, orNull() and or() don't.
	 */
	public static final class Opt<V> {
		@NotNull
		private final String key;
		@Nullable
		private final V value;

		public Opt(@NotNull String key, @Nullable V value) {
			this.key = key;
			this.value = value;
		}

		@NotNull
		public V get() {
			// The exception names the key, so the missing entry is easy to find.
			if (value == null) {
				throw new NoSuchElementException("No value for " + key);
			}
			return value;
		}

		@Nullable
		public V orNull() {
			return value;
		}

		@NotNull
		public V or(@NotNull V defaultValue) {
			return value == null ? defaultValue : value;
		}

		public boolean isPresent() {
			return value != null;
		}
	}
}
