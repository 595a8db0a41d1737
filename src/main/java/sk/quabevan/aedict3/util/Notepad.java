/*
 * Keeps named categories of dictionary entry references in display order, with lookup, merging and
 * serialization. Categories are plain lists held in categories, and callers edit them directly or
 * through index-based helpers. findEntry answers membership queries by first checking a lazily
 * built set of kanji or reading keys of every stored entry, then scanning positions. That set
 * lives in the transient entries field and is rebuilt only after invalidateCache, which append and
 * mergeFrom call themselves. Persistence writes a version byte followed by a Box, and readFrom
 * also accepts the older count-prefixed layout.
 */
package sk.quabevan.aedict3.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sk.quabevan.aedict.dict.EntryInfo;
import sk.quabevan.aedict.dict.EntryInfoKt;
import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.dict.EntryRefKt;
import sk.quabevan.aedict.util.Boxable;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict.util.Writable;
import sk.quabevan.aedict.util.typedmap.Box;

public final class Notepad implements Writable, Serializable, Boxable{
	public static final String DEFAULT_CATEGORY = "default";
	/**
	 * Locates one stored entry: category is an index into categories and index is the entry's
	 * index within that category's contents; equality and hashing use both.
	 */
	public static final class Position implements Serializable{
		public final int category;
		public final int index;
		public Position(int category, int index){
			this.category = category;
			this.index = index;
		}
		@Override public boolean equals(Object o){
			if(this == o) return true;
			if(o == null || getClass() != o.getClass()) return false;

			Position position = (Position)o;

			if(category != position.category) return false;
			if(index != position.index) return false;

			return true;
		}
		@Override public int hashCode(){
			int result = category;
			result = 31 * result + index;
			return result;
		}
		@Override public String toString(){
			return "[" + category + ", " + index + ']';
		}
	}
	/**
	 * A named list of entry references; name can be changed by renameCategory, while contents
	 * keeps the list passed to the constructor as is, so edits through either reference are seen
	 * by both.
	 */
	public static final class Category implements Serializable, Boxable, Writable{
		public /* TODO nonnull */ String name;
		public /* TODO nonnull */ final List<EntryRef> contents;
		public Category(String name){
			this(name, new ArrayList<>());
		}
		public Category(/* TODO nonnull */ String name, /* TODO nonnull */ List<EntryRef> contents){
			this.name = Check.requireNotNull(name);
			this.contents = Check.requireNotNull(contents);
		}
		/**
		 * The Box form uses the keys name and contents, the latter wrapped as an EntryRefList;
		 * unbox reads the same keys back.
		 */
		@Override public Box box(){
			return new Box()
					.putString("name", Check.requireNotNull(name))
					.putBoxable("contents", Check.requireNotNull(new EntryRef.EntryRefList(contents)));
		}

		/**
		 * Writes this instance to given output stream.
		 */
		@Override
		public void writeTo(DataOutput output) throws IOException{
			// Legacy stream layout: the modified UTF-8 name, then the entry list; readFrom reads
			// both in the same order.
			output.writeUTF(name);
			new EntryRef.EntryRefList(contents).writeTo(output);
		}

		/**
		 * Reads list from given stream.
		 */
		public static Category readFrom(DataInput input) throws IOException{
			return new Category(input.readUTF(),
					EntryRef.EntryRefList.readFrom(input).getRefs());
		}
		public static Category unbox(Box box){
			return new Category(
				box.get("name").string().get(),
				box.get("contents").boxable(EntryRef.EntryRefList.class).get().getRefs());
		}
		public boolean isEmpty(){
			return contents.isEmpty();
		}

		/**
		 * Equality compares contents and name, so getCategoryIndex, which relies on indexOf,
		 * returns the first category with the same name and entries, not necessarily the same
		 * object.
		 */
		@Override
		public boolean equals(Object o){
			if(this == o) return true;
			if(o == null || getClass() != o.getClass()) return false;

			Category category = (Category)o;

			if(!contents.equals(category.contents)) return false;
			if(!name.equals(category.name)) return false;

			return true;
		}

		@Override
		public int hashCode(){
			int result = name.hashCode();
			result = 31 * result + contents.hashCode();
			return result;
		}

		@Override
		public String toString(){
			return name + ':' + contents;
		}

		public void add(/* TODO nonnull */ EntryRef entryRef){
			contents.add(entryRef);
		}
	}
	public final List<Category> categories = new ArrayList<>();
	/**
	 * Union of getKeys over all stored entries; being transient, a deserialized notepad starts
	 * with null here and rebuilds it on first findEntry.
	 */
	private transient Set<String> entries;
	/**
	 * Version 1 marks the Box format; anything lower is read as the legacy count-prefixed layout.
	 */
	private static final byte VERSION = 1;

	public Notepad(){
	}
	public Notepad(String... names){
		for(String name : names){
			addCategory(name);
		}
	}
	public void reverseCategoryList(){
		Collections.reverse(this.categories);
	}
	public List<String> getCategoryNames(){
		final List<String> names = new ArrayList<>(this.categories.size());
		for(Category cat : this.categories){
			names.add(cat.name);
		}
		return names;
	}

	/**
	 * Returns positions whose entry matches ref, in category order then index order; with findAll
	 * false, at most the first one. The key set only skips the scan when nothing can match, and a
	 * shared key still needs ref.matches to confirm. Example: stored keys {A, B} and ref keys {C}
	 * give an empty list without scanning.
	 */
	public List<Position> findEntry(EntryRef ref, boolean findAll){
		// Building the set walks every entry once; it then stays until invalidateCache sets it
		// back to null.
		if(entries == null){
			entries = new HashSet<>();
			for(int category = 0;category < categories.size(); category ++){
				final List<EntryRef> categoryy = categories.get(category).contents;
				for(int i = 0; i < categoryy.size(); i++){
					final EntryRef categoryRef = categoryy.get(i);
					entries.addAll(getKeys(categoryRef));
				}
			}
		}

		if(!MiscUtils.intersects(entries, getKeys(ref))){
			return Collections.emptyList();
		}

		List<Position> positions = new ArrayList<>();
		for(int category = 0;category < categories.size(); category ++){
			final List<EntryRef> categoryy = categories.get(category).contents;
			for(int i = 0; i < categoryy.size(); i++){
				final EntryRef categoryRef = categoryy.get(i);
				if(ref.matches(categoryRef)){
					final Position position = new Position(category, i);
					if(!findAll){
						return Collections.singletonList(position);
					}
					positions.add(position);
				}
			}
		}
		return positions;
	}

	/**
	 * Throws IllegalArgumentException instead of returning -1 when no equal category exists.
	 */
	public int getCategoryIndex(/* TODO nonnull */ Category category){
		final int ret = categories.indexOf(category);
		if(ret < 0){
			throw new IllegalArgumentException("Parameter cat: invalid value "
					+ category + ": not present in this notepad");
		}
		return ret;
	}

	/**
	 * Ensures at least one category exists, named DEFAULT_CATEGORY, and returns this for chaining.
	 */
	public Notepad addDefaultCategoryIfEmpty(){
		if(getCategoryCount() == 0){
			addCategory(DEFAULT_CATEGORY);
		}
		return this;
	}

	public Category addCategory(int index, String name, List<EntryRef> contents){
		final Category ret = new Category(name, contents);
		categories.add(index, ret);
		return ret;
	}
	public Category addCategory(String name){
		final Category ret = new Category(name);
		categories.add(ret);
		return ret;
	}
	public Category addCategory(int index, String name){
		final Category ret = new Category(name);
		categories.add(index, ret);
		return ret;
	}

	/**
	 * Writes this instance to given output stream.
	 */
	@Override
	public void writeTo(DataOutput output) throws IOException{
		output.writeByte(VERSION);
		box().writeTo(output);
	}

	/**
	 * Reads list from given stream.
	 * @throws IOException on i/o error
	 */
	public static Notepad readFrom(DataInput input) throws IOException{
		// Version 1 or higher is read as a Box; version 0 is followed by a category count and that
		// many Category.readFrom records.
		final byte version = input.readByte();
		if(version >= VERSION){
			return unbox(Box.readFrom(input));
		}
		final int categoriesCount = input.readInt();
		final Notepad ret = new Notepad();
		for(int i = 0; i < categoriesCount; ++i){
			ret.categories.add(Category.readFrom(input));
		}
		return ret;
	}
	@Override public Box box(){
		return new Box().putListOfBoxables("categories", categories);
	}
	public static Notepad unbox(Box box){
		final Notepad ret = new Notepad();
		ret.categories.addAll(
			box.get("categories").boxables(Category.class).get());
		return ret;
	}

	public boolean hasEntries(){
		for(Category c : categories){
			if(!c.isEmpty()){
				return true;
			}
		}
		return false;
	}
	public List<EntryRef> getEntries(){
		final List<EntryRef> ret = new ArrayList<>();
		for(Category cat : categories){
			ret.addAll(cat.contents);
		}
		return ret;
	}
	public List<EntryInfo> getEntryInfos(){
		return EntryInfoKt.toInfos(getEntries());
	}
	public int getCategoryCount(){
		return this.categories.size();
	}
	public List<String> getCategories(){
		final List<String> ret = new ArrayList<>();
		for(Category category : this.categories){
			ret.add(category.name);
		}
		return ret;
	}
	public boolean hasCategories(){
		return !categories.isEmpty();
	}
	public List<EntryRef> getCategory(int i){
		return this.categories.get(i).contents;
	}
	public Notepad deleteCategory(int i){
		this.categories.remove(i);
		return this;
	}
	public Notepad renameCategory(int index, String newName){
		this.categories.get(index).name = Check.requireNotNull(newName);
		return this;
	}

	/**
	 * Copies each category of p to the end of this notepad under the same name and adds p's
	 * entries to it; unlike mergeFrom, categories with matching names are not combined.
	 */
	public Notepad append(Notepad p){
		for(int i = 0 ;i < p.getCategoryCount();i ++){
			this.addCategory(p.getCategories().get(i));
			// The category just added is the last one, so the count minus one addresses it.
			this.getCategory(this.getCategoryCount() - 1).addAll(p.getCategory(i));
			invalidateCache();
		}
		return this;
	}

	public boolean contains(/* TODO nonnull annotation */ EntryRef ref){
		return !findEntry(ref, false).isEmpty();
	}

	/**
	 * Builds a copy by appending every category of notepad to an empty one; the category lists are
	 * new, but they hold the same EntryRef instances.
	 */
	public Notepad(Notepad notepad){
		append(notepad);
	}

	public void invalidateCache(){
		entries = null;
	}

	@Override public boolean equals(Object o){
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;

		Notepad notepad = (Notepad)o;

		if(!categories.equals(notepad.categories)) return false;

		return true;
	}

	@Override public int hashCode(){
		return categories.hashCode();
	}

	@Override public String toString(){
		return categories.toString();
	}

	/**
	 * Keys for the quick filter: an examples entry gives its kanji, a kanjidic entry its single
	 * kanji, and any other ref its JMdict kanji forms, or its readings when it has no kanji.
	 */
	private static Set<String> getKeys(EntryRef ref){
		if(ref.examplesEntry != null){
			return Collections.singleton(ref.examplesEntry.getKanji());
		}else if(ref.kanjidicEntry != null){
			return Collections.singleton(ref.kanjidicEntry.getKanji().kanji());
		}else{
			return !ref.jmDictEntry.kanji.isEmpty()
					? ref.getKanjis() : ref.getReadings();
		}
	}

	/**
	 * Returns the first category whose name equals the given one exactly, or null.
	 */
	public Category findCategoryByName(String name){
		for(Category category : this.categories){
			if(category.name.equals(name)){
				return category;
			}
		}
		return null;
	}

	/** @return a category index or -1 if not found */
	public int findCategoryIndexByName(String name){
		for(int i = 0;i < this.categories.size(); i ++){
			if(this.categories.get(i).name.equals(name)){
				return i;
			}
		}
		return -1;
	}
	/**
	 * Performs merge of "p" to this one.
	 *
	 * Only the unique entries are preserved when merging. If
	 * two entries have the same "uniqness" the first appearing
	 * is kept.
	 */
	public Notepad mergeFrom(Notepad p){
		// Walks p's categories in order, so each new category's predecessor in p is already
		// present here when it is inserted. Example: this [A, B] and p [C, A, D]: C is first and A
		// exists, so C goes to the front, giving [C, A, B]; A exists and gets only the entries it
		// lacks; D follows A, found at 1, so it is inserted at 2, giving [C, A, D, B].
		for(Category category : p.categories){
			Category thisCategory = findCategoryByName(category.name);
			if(thisCategory == null){
				// No category with this name in this notepad. Either add it
				// after last, or after last category present in merged notepad
				int ourIndex = p.getCategoryIndex(category);
				// Check if it is the first one
				if(ourIndex == 0){
					// Because we loop from beginning, if current category
					// is on array position 0, making explicit check to 0
					// makes sure all main notepad categories go first.
					// Then it makes sure all other categories keep it
					// order and other belongs properly among inserting
					// after specific one. And supporting .. after 0
					// keeps compatible approach.
					if(containsCategory(p.getCategoryNames())){
						// Another of p's categories exists here, so the first one goes to the
						// front; otherwise no names are shared and p's categories are appended
						// after ours in p's order.
						thisCategory = this.addCategory(0, category.name);
					}else{
						thisCategory = this.addCategory(category.name);
					}
				} else {
					// Add after last category in notepad on the left
					ourIndex = findCategoryIndexByName(p.categories.get(ourIndex - 1).name);
					if(ourIndex < 0){
						// shouldn't happen
						throw new RuntimeException("Shouldn't happen, mali sme ju pridat pred chvilou");
					}
					thisCategory = this.addCategory(ourIndex + 1, category.name);
				}
				// A newly inserted category receives all of p's entries as they are, duplicates
				// included.
				thisCategory.contents.addAll(category.contents);
			} else {
				// This notepad has this category to.
				EntryRefKt.addUniqueOnly(thisCategory.contents, category.contents);
			}
		}
		// Category lists changed, so the key set used by findEntry has to be rebuilt.
		invalidateCache();
		return this;
	}

	/**
	 * True if any of the names is a category here; false for an empty collection.
	 */
	public boolean containsCategory(Collection<String> p){
		for(String searchedCategory : p){
			if(findCategoryIndexByName(searchedCategory) >= 0){
				return true;
			}
		}
		return false;
	}

}
