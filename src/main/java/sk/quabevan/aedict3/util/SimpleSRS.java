/*
 * Tracks a review box from 1 to 5 for kanji and dictionary entries and uses it to order review
 * lists so that lower boxes come up earlier. Tags live in an EntryMap keyed by either kind of
 * item, and items with no tag count as box 1. Serialization writes a version byte and then the
 * map, and readFrom rejects any version above 0.
 */
package sk.quabevan.aedict3.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.kanji.Kanji;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.Writable;
import sk.quabevan.aedict.util.Writables;

/**
 * Simple Spaced repetition system.
 */
public class SimpleSRS implements Writable {
	private static final byte VERSION = 0;
	public final EntryMap<Tag> tags;
	/**
	 * One box level; the private constructor and get limit tags to the five shared instances T1 to
	 * T5, and equality still compares box so that any two tags with the same level are equal.
	 */
	public static final class Tag implements Writable, Serializable{
		private static final byte VERSION = 0;
		public final byte box;
		public static final Tag T1 = new Tag((byte)1);
		public static final Tag T2 = new Tag((byte)2);
		public static final Tag T3 = new Tag((byte)3);
		public static final Tag T4 = new Tag((byte)4);
		public static final Tag T5 = new Tag((byte)5);
		private static final Tag[] TAGS = new Tag[]{T1, T2, T3, T4, T5};
		private Tag(byte box) {
			if(box < 1 || box > 5){
				throw new IllegalArgumentException("Parameter box: invalid value " + box + ": must be 1..5");
			}
			this.box = box;
		}
		public static Tag get(byte box){
			if(box < 1 || box > 5){
				throw new IllegalArgumentException("Parameter box: invalid value " + box + ": must be 1..5");
			}
			// Box 1 maps to TAGS[0] and box 5 to TAGS[4].
			return TAGS[box - 1];
		}
		@Override
		public void writeTo(DataOutput output) throws IOException {
			output.writeByte(VERSION);

			output.writeByte(box);
		}

		/**
		 * Reads the version byte written by writeTo, then the box; an out-of-range box fails in
		 * get with IllegalArgumentException.
		 */
		public static Tag readFrom(DataInput input) throws IOException {
			final byte version = input.readByte();
			if(version > VERSION){
				throw new RuntimeException("Unsupported version read: supports up to " + VERSION + " but got " + version);
			}
			return get(input.readByte());
		}
		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Tag tag = (Tag) o;

			return box == tag.box;
		}
		@Override public int hashCode() {
			return box;
		}
		@Override
		public String toString() {
			return "Tag{" + box + '}';
		}
	}
	public SimpleSRS(){
		this(new EntryMap<Tag>(Tag.class));
	}
	public SimpleSRS(SimpleSRS tportunesRepetitionItems){
		this(new EntryMap<Tag>(tportunesRepetitionItems.tags));
	}
	private SimpleSRS(EntryMap<Tag> tags){
		this.tags = Check.requireNotNull(tags);
	}
	@Override
	public void writeTo(DataOutput output) throws IOException {
		output.writeByte(VERSION);
		tags.writeTo(output);
	}
	public static SimpleSRS readFrom(DataInput input) throws IOException {
		final byte version = input.readByte();
		if(version > VERSION){
			throw new RuntimeException("Unsupported version read: supports up to " + VERSION + " but got " + version);
		}
		return new SimpleSRS(
			Writables.read(EntryMap.class, input));
	}
	@Override
	public String toString() {
		return "SimpleSRS{" +
				tags +'}';
	}
	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SimpleSRS that = (SimpleSRS) o;
		//noinspection SimplifiableIfStatement
		if (!tags.equals(that.tags)) return false;

		return true;
	}

	@Override public int hashCode() {
		return tags.hashCode();
	}
	public Tag get(EntryRef ref){
		return tags.get(ref);
	}
	public Tag get(Kanji ref){
		return tags.get(ref);
	}
	public void put(EntryRef ref, Tag tag){
		tags.put(ref, tag);
	}
	public void put(Kanji ref, Tag tag){
		tags.put(ref, tag);
	}
	/**
	 * Untagged items report box 1, the same as T1.
	 */
	public byte getBox(Kanji ref){
		Tag t = tags.get(ref);
		if(t == null) return 1;
		return t.box;
	}
	public byte getBox(EntryRef ref){
		Tag t = tags.get(ref);
		if(t == null) return 1;
		return t.box;
	}
	/**
	 * Any object that is not a Kanji is cast to EntryRef, so lists passed to shuffle must hold
	 * only those two types.
	 */
	private byte getBoxObj(Object ref){
		return ref instanceof Kanji
			? getBox((Kanji)ref) : getBox((EntryRef)ref);
	}
	/**
	 * Reorders the list in place with a bias: each item gets 6 minus its box copies, the pool is
	 * shuffled, and the first copy of each item decides its place. Example: a box 1 item has 5
	 * copies and a box 5 item has one, so the first tends to land earlier. Equal items collapse
	 * into one and the tail past the last written index is cleared, so the list can shrink.
	 */
	public void shuffle(List<Object> kanjis){
		List<Object> copy = new ArrayList<>(kanjis.size() * 3);
		for(Object kanji : kanjis){
			byte box = getBoxObj(kanji);
			// lower boxes get more copies, so they tend to come up earlier
			int boxsize = 6 - box;

			copy.addAll(Collections.nCopies(boxsize, kanji));
		}
		Collections.shuffle(copy);
		Set<Object> added = new HashSet<>(kanjis.size());
		int index = 0;
		for(Object kanji : copy){
			if(added.add(kanji)){
				kanjis.set(index, kanji);
				index ++;
			}
		}
		kanjis.subList(index, kanjis.size()).clear();
	}
}
