/*
 * Stores one value per dictionary entry under plain String keys, so that different EntryRef
 * objects for the same word share that value. getKeys turns a ref into keys: an examples or
 * kanjidic entry gives one key, and a JMDict entry gives all its kanji writings or, if it has
 * none, all its readings. put writes the value under every key, and get returns the first non-null
 * value it finds among them. For storage the map is inverted by getReverseMap, so each distinct
 * value is written once together with its keys, and readFrom replays those pairs through
 * putFromRevmap.
 */
package sk.quabevan.aedict3.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.dict.JMDictEntry;
import sk.quabevan.aedict.kanji.Kanji;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.Writable;
import sk.quabevan.aedict.util.Writables;

/**
 * A map which allows different {@link EntryRef}s which represent the same actual Aedict entry to have a common
 * data attached to them, being the {@code V}.
 *
 * To achieve that, the map only knows Strings, not {@link EntryRef}s, translating them when put into or
 * fetched from an instance of this class.
 * @param <V> The type of data stored by an instance of this class.
 */
public final class EntryMap<V> implements Writable, Serializable
{
    /**
     * Keys are kanji or reading strings from getKeys, not refs. A key mapped to null stays here,
     * but getReverseMap drops it, so it is never written.
     */
    private final Map<String, V> map = new HashMap<>();
    /**
     * Exact runtime class that put(EntryRef, V) requires of values; writeTo writes its name first
     * so readFrom can rebuild the values.
     */
    private final Class<V> clazz;

    public EntryMap(final Class<V> clazz)
    {
        this.clazz = Check.requireNotNull(clazz);
    }

    /**
     * Copies the other map's key-to-value entries; the value objects themselves are shared.
     */
    public EntryMap(final EntryMap<V> another)
    {
        this(another.clazz);
        map.putAll(another.map);
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass()))
        {
            return false;
        }

        final EntryMap that = (EntryMap) o;

        // Two maps with the same entries but different value classes are not equal.
        if (!clazz.equals(that.clazz))
        {
            return false;
        }
        if (!map.equals(that.map))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = clazz.hashCode();
        result = (31 * result) + (map.hashCode());
        return result;
    }

    /**
     * Returns the value for the given ref, or NULL. Unlike Map.get, cannot tell if there is a value that Null, just
     * returns Null.
     */
    public V get(final EntryRef ref)
    {
        // Example: a JMDict word written with two kanji forms has two keys, and a value stored
        // under only one of them by another ref is still found here.
        for (final String key : getKeys(ref))
        {
            final V value = map.get(key);
            if (value != null)
            {
                return value;
            }
        }
        // Also returned when keys exist but every one maps to null.
        return null;
    }

    public void put(final EntryRef ref, final V value)
    {
        // Classes are compared exactly, so a subclass of clazz is rejected too. Null is accepted
        // and stored under every key, replacing what those keys held.
        if (value != null && value.getClass() != clazz)
        {
            throw new IllegalArgumentException("Parameter value: invalid value " + value +
                ": not of class " + clazz);
        }
        for (final String key : getKeys(ref))
        {
            map.put(key, value);
        }
    }

    /**
     * LinkedHashSet keeps keys in the order of refs and merges keys shared between refs into one.
     */
    public static LinkedHashSet<String> getKeys(final List<EntryRef> refs)
    {
        final LinkedHashSet<String> keys = new LinkedHashSet<>();
        for (final EntryRef ref : refs)
        {
            keys.addAll(getKeys(ref));
        }
        return keys;
    }

    public static Set<String> getKeys(final EntryRef ref)
    {
        // Examples and kanjidic refs are checked first and give one key each; only otherwise is
        // jmDictEntry read, so it must then be set.
        if (ref.examplesEntry != null)
        {
            return Collections.singleton(ref.examplesEntry.getKanji());
        }
        if (ref.kanjidicEntry != null)
        {
            return Collections.singleton(ref.kanjidicEntry.getKanji().kanji());
        }

        final Set<String> keys = new HashSet<>();
        // Readings are used only when the entry has no kanji writing, so a kana-only word is keyed
        // by its readings.
        if (!ref.jmDictEntry.kanji.isEmpty())
        {
            for (final JMDictEntry.KanjiData kanji : ref.jmDictEntry.kanji)
            {
                keys.add(kanji.kanji);
            }
        }
        else
        {
            for (final JMDictEntry.ReadingData reading : ref.jmDictEntry.reading)
            {
                keys.add(reading.reading);
            }
        }
        return keys;
    }

    /**
     * Skips getKeys and the class check, and keys by the kanji string, the same key a kanjidic ref
     * gets.
     */
    public void put(Kanji kanji, V value)
    {
        map.put(kanji.kanji(), value);
    }

    public V get(Kanji kanji)
    {
        return map.get(kanji.kanji());
    }

    public void clear()
    {
        map.clear();
    }

    /**
     * Read-only view; later puts show through it.
     */
    public Map<String, V> getMap()
    {
        return Collections.unmodifiableMap(map);
    }

    /**
     * Groups keys by value using V's equals and hashCode. Example: "A"→t, "B"→t, "C"→null gives
     * {t: {A, B}}, and C is skipped.
     */
    public Map<V, Set<String>> getReverseMap()
    {
        final Map<V, Set<String>> reverseMap = new HashMap<>(map.size());
        for (final Map.Entry<String, V> me : map.entrySet())
        {
            if (me.getValue() == null)
            {
                continue;
            }
            Set<String> set = reverseMap.get(me.getValue());
            if (set == null)
            {
                set = new HashSet<>();
                reverseMap.put(me.getValue(), set);
            }
            set.add(me.getKey());
        }
        return reverseMap;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException
    {
        // Layout: class name, count of distinct non-null values, then each value followed by the
        // list of its keys.
        out.writeUTF(clazz.getName());
        Map<V, Set<String>> reverseMap = getReverseMap();
        out.writeInt(reverseMap.size());
        for (Map.Entry<V, Set<String>> entry : reverseMap.entrySet())
        {
            ((Writable) entry.getKey()).writeTo(out);
            Writables.writeListOfStrings(entry.getValue(), out);
        }
    }

    /**
     * Does not check the value's class; readFrom uses it to restore the keys of one value.
     */
    public void putFromRevmap(Collection<String> revmap, V value)
    {
        for (String r : revmap)
        {
            map.put(r, value);
        }
    }

    public static <V extends Writable> EntryMap<V> readFrom(DataInput in) throws IOException
    {
        try
        {
            // The name must resolve to a loadable class; otherwise the ClassNotFoundException is
            // rethrown below as an unchecked RuntimeException.
            Class<V> clazz = (Class<V>) Class.forName(in.readUTF());
            int size = in.readInt();
            EntryMap<V> entryMap = new EntryMap<>(clazz);
            for (int i = 0; i < size; ++i)
            {
                V value = Writables.read(clazz, in);
                List<String> strings = Writables.readListOfStrings(in);
                entryMap.putFromRevmap(strings, value);
            }
            return entryMap;
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }
    }
}
