/*
 * Lists each user data file FileStorage manages. Each constant ties a Writable class, a file name
 * under the storage root and a display caption together, and supplies its own empty value and deep
 * copy. FileStorage uses newEmpty when a file is missing, cleared or unreadable, and uses clone to
 * give callers a copy they can change without touching the cache.
 */
package sk.quabevan.aedict3.cloud;

import java.util.ArrayList;

import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.util.Writable;
import sk.quabevan.aedict3.util.EntryTags;
import sk.quabevan.aedict3.util.Notepad;
import sk.quabevan.aedict3.util.SimpleSRS;
import sk.quabevan.aedict3.util.android.IHasCaption;

public enum UserFile implements IHasCaption {

    TheNotepad(Notepad.class, "notepad.bin", "Notepad") {
        @Override
        public Notepad newEmpty() {
            // A fresh notepad gets its default category, so it never starts with none.
            return new Notepad().addDefaultCategoryIfEmpty();
        }

        @Override
        public Notepad clone(Writable copyFrom) {
            return new Notepad((Notepad) copyFrom);
        }

    },
    RecentlyViewed(EntryRef.EntryRefList.class, "recentlyviewed.bin", "Recently Viewed entries list") {
        @Override
        public Writable newEmpty() {
            return new EntryRef.EntryRefList(new ArrayList<EntryRef>());
        }

        @Override
        public Writable clone(Writable copyFrom) {
            // Copies the refs list: EntryRefList keeps the list it is given, so a clone sharing it
            // would let a caller's changes reach the cached list.
            return new EntryRef.EntryRefList(new ArrayList<>(((EntryRef.EntryRefList) copyFrom).getRefs()));
        }
    },
    Tags(EntryTags.class, "entrytags.bin", "Tags") {
        @Override
        public Writable newEmpty() {
            return new EntryTags();
        }

        @Override
        public Writable clone(Writable copyFrom) {
            return new EntryTags((EntryTags) copyFrom);
        }
    },
    SimpleSRS(SimpleSRS.class, "simplesrs.bin", "SRS/Leitner data") {
        @Override
        public Writable newEmpty() {
            return new SimpleSRS();
        }

        @Override
        public Writable clone(Writable copyFrom) {
            return new SimpleSRS((SimpleSRS) copyFrom);
        }
    };

    /**
     * Used by FileStorage both to read the file and to check the type of data before writing.
     */
    public final Class<? extends Writable> javaClass;
    /**
     * Relative to the storage root. For temporary files ".tmp" is appended.
     */
    public final String filename;
    private final String caption;

    UserFile(Class<? extends Writable> javaClass, String filename, String caption) {
        this.javaClass = javaClass;
        this.filename = filename;
        this.caption = caption;
    }

    /**
     * A linear scan over the constants. It returns null when no constant uses the name, so callers
     * must check for null.
     */
    public static UserFile fromFilename(String filename) {
        for (UserFile uf : UserFile.values()) {
            if (uf.filename.equals(filename)) {
                return uf;
            }
        }

        return null;
    }

    @Override
    public final String getCaption() {
        return caption;
    }

    public abstract Writable newEmpty();

    /**
     * Expects copyFrom to be of this constant's javaClass. The cast throws ClassCastException
     * otherwise.
     */
    public abstract Writable clone(Writable copyFrom);

    @Override
    public String getDescription() {
        // Returns null for every constant, so there is no description beyond the caption.
        return null;
    }
}
