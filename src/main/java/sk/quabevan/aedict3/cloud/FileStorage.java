/*
 * Keeps the user's notepad, tags, SRS boxes and recently viewed list as binary files under one
 * root directory, and serves them through one in-memory cache per file. setRoot must run before
 * any file access, or getRoot throws IllegalStateException. Each UserFile has one static monitor
 * shared by every FileStorage instance. Most edits in the inner classes follow one path: take that
 * monitor, fetch the live cached object with getOrEmpty(..., false), change it, then call
 * writeFile, which writes to disk first and only then updates the cache and notifies the app.
 */
package sk.quabevan.aedict3.cloud;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kotlin.ranges.IntRange;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.dict.EntryRefKt;
import sk.quabevan.aedict.kanji.Kanji;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.Timing;
import sk.quabevan.aedict.util.Writable;
import sk.quabevan.aedict.util.Writables;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.util.EntryTags;
import sk.quabevan.aedict3.util.Notepad;
import sk.quabevan.aedict3.util.SimpleSRS;
import sk.quabevan.aedict3.util.android.Snack;
import sk.quabevan.android.DirUtils;

/**
 * User file storage backed by local flash.
 */
@SuppressWarnings ("SynchronizeOnThis")
public final class FileStorage {

    // Set only by setRoot and read only by getRoot. Both are static synchronized, so they share
    // the class monitor.
    private static File ROOT;

    private static final Logger log = LoggerFactory.getLogger(FileStorage.class);

    // Filled for every UserFile constant in the static block and never changed afterwards, so
    // locks.get never returns null for a UserFile.
    private static final Map<UserFile, Object> locks = new HashMap<>();

    static {
        for (UserFile f : UserFile.values()) {
            locks.put(f, new Object());
        }
    }

    // Calls DirUtils.mkdirs on every call, not only once, before returning the directory.
    public static synchronized File getRoot() throws IOException {
        if (ROOT == null) {
            throw new IllegalStateException("Invalid state: ROOT not yet set");
        }

        DirUtils.mkdirs(ROOT);

        return ROOT;
    }

    // Falls back to internalStorage when the sdcard path does not exist. A failure to create the
    // directory is only logged; the root is still set, so later file operations under it may fail.
    public static synchronized void setRoot(File sdcard, File internalStorage) {
        if (!sdcard.exists()) {
            sdcard = internalStorage;
        }

        ROOT = Check.requireNotNull(sdcard);
        try {
            DirUtils.mkdirs(sdcard);
        } catch (IOException ex) {
            log.error("Failed to create dir " + sdcard + " on sd card, this will probably cause Aedict to crash later on", ex);
        }
        log.info("SDCard Aedict root set to " + sdcard);
    }

    public static File getLocalFile(UserFile userFile) throws IOException {
        return getLocalFile(userFile, false);
    }

    // With temp=true the name gets ".tmp" appended, so Tags maps to "entrytags.bin.tmp".
    private static File getLocalFile(UserFile userFile, boolean temp) throws IOException {
        return getLocalFile(getRoot(), userFile, temp);
    }

    private static File getLocalFile(File root, UserFile userFile, boolean temp) {
        return new File(root, temp
                ? userFile.filename + ".tmp"
                : userFile.filename);
    }

    // A missing file is not an error: it yields userFile.newEmpty(), so a first run starts with
    // empty data. A read failure is logged and rethrown, not replaced with empty data.
    static Writable loadLocal(UserFile userFile) throws IOException {
        synchronized (locks.get(userFile)) {
            File file = getLocalFile(userFile, false);

            if (!file.exists()) {
                return userFile.newEmpty();
            }

            try {
                Timing timing = new Timing("read");
                Writable w = Writables.read(userFile.javaClass, file);
                log.info("Loaded " + userFile + " in " + timing.finish());
                return w;
            } catch (IOException ex) {
                log.error("Failed to read Writable from file " + file + ": " + ex);
                throw ex;
            }
        }
    }

    static void writeLocal(UserFile userFile, Writable data) throws IOException {
        synchronized (locks.get(userFile)) {
            // The cast throws ClassCastException when data is not of the file's declared class,
            // before anything is written.
            userFile.javaClass.cast(Check.requireNotNull(data));

            File file = getLocalFile(userFile, false);

            Writables.write(data, file, false);
        }
    }

    // One cache per UserFile, filled in the constructor. Per-file operations look it up without a
    // null check.
    private final Map<UserFile, Cache<Writable>> cache = new HashMap<>();

    public FileStorage() {
        for (final UserFile f : UserFile.values()) {
            // The anonymous loader captures f, so each cache reloads only its own file from disk
            // through loadFile.
            cache.put(f, new Cache<>(new Callable<Writable>() {
                @Override
                public Writable call() throws Exception {
                    return loadFile(f);
                }
            }));
        }
    }

    private Writable loadFile(UserFile userFile) throws IOException {
        // This lock is the same monitor loadLocal takes again. Java monitors are reentrant, so
        // nesting them does not block.
        synchronized (locks.get(userFile)) {
            return loadLocal(userFile);
        }
    }

    private void writeFile(UserFile userFile, Writable data) {
        writeFile(userFile, data, true);
    }

    // If writeLocal throws, cache.set and the change notification are skipped, so the cache keeps
    // its previous value. The IOException is rethrown unchecked.
    private void writeFile(UserFile userFile, Writable data, boolean updateCache) {
        Check.requireNotNull(userFile);
        Check.requireNotNull(data);
        try {
            long timeStart = System.currentTimeMillis();
            writeLocal(userFile, data);
            cache.get(userFile).set(data);
            log.info("Written " + userFile + " locally in " + (System.currentTimeMillis() - timeStart) + "ms");
            AedictApp.getABS().onDataFilesChanged();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    // Logs the failure with its stack trace and also shows it to the user as a snack message.
    private static void showError(String message, Throwable exception) {
        log.error("Failure: " + message, exception);
        Snack.Companion.snack(message + ": " + exception);
    }

    public void clear(UserFile userFile) {
        synchronized (locks.get(userFile)) {
            // The empty value comes from the enum, so clearing the notepad still leaves its
            // default category.
            writeFile(userFile, userFile.newEmpty());
        }
    }

    // With clone=false the caller gets the live cached instance. Any mutation of it must happen
    // under the file's lock and be followed by writeFile. Any failure, including a load error, is
    // shown to the user. With clone=true an empty value is returned instead of throwing; with
    // clone=false the failure is rethrown, so no write can replace the stored file with empty data.
    public <T extends Writable> T getOrEmpty(UserFile userFile, boolean clone) {
        try {
            synchronized (locks.get(userFile)) {
                Writable data = cache.get(userFile).get();
                if (clone) {
                    data = userFile.clone(data);
                }

                return (T) data;
            }
        } catch (Throwable ex) {
            showError("Failed to get " + userFile + " from cache", ex);
            if (!clone) {
                throw new RuntimeException(ex);
            }
            return (T) userFile.newEmpty();
        }
    }

    /**
     * Replaces a user file with the contents restored from a backup, on disk and in the cache.
     */
    public void restoreFileFromBackup(UserFile userFile, Writable contents) {
        synchronized (locks.get(userFile)) {
            writeFile(userFile, contents);
        }
    }

    // Locks are taken one file at a time, never two at once, so this cannot deadlock with a
    // per-file operation.
    public void setAutoEvict(boolean autoEvict) {
        for (UserFile f : locks.keySet()) {
            synchronized (locks.get(f)) {
                cache.get(f).setAutoEvict(autoEvict);
            }
        }
    }

    public void invalidateCache() {
        for (UserFile f : locks.keySet()) {
            synchronized (locks.get(f)) {
                cache.get(f).invalidate();
            }
        }
    }

    public final Tags tags = new Tags();

    // Each edit changes the live cached EntryTags under the Tags lock and then writes it back
    // whole.
    public final class Tags {

        private EntryTags getEntryTags() {
            // clone=false returns the shared instance. Callers that change it hold the Tags lock.
            return getOrEmpty(UserFile.Tags, false);
        }

        public EntryTags.Tag get(EntryRef entryRef) {
            return getEntryTags().get(entryRef);
        }

        public EntryTags.Tag get(Kanji kanji) {
            return getEntryTags().get(kanji);
        }

        private void writeTags(EntryTags entryTags) {
            writeFile(UserFile.Tags, entryTags);
        }

        public void put(EntryRef entryRef, EntryTags.Tag tag) {
            synchronized (locks.get(UserFile.Tags)) {
                EntryTags tags = getEntryTags();
                tags.put(entryRef, tag);
                writeTags(tags);
            }
        }

        public void put(List<EntryRef> entryRefs, EntryTags.Tag tag) {
            synchronized (locks.get(UserFile.Tags)) {
                EntryTags tags = getEntryTags();
                tags.put(entryRefs, tag);
                writeTags(tags);
            }
        }

        public void clear() {
            FileStorage.this.clear(UserFile.Tags);
        }

        /**
         * Writes the given object as the new tags without merging it with the current ones.
         */
        public void copyFrom(EntryTags entryTags) {
            synchronized (locks.get(UserFile.Tags)) {
                writeTags(entryTags);
            }
        }
    }

    public final SRS srs2 = new SRS();

    // Box numbers read here are 0 for an entry with no tag. guess only writes boxes 1 to 5.
    public final class SRS {

        private SimpleSRS getSimpleSrs() {
            return getOrEmpty(UserFile.SimpleSRS, false);
        }

        /**
         * Shuffling delegates to SimpleSRS under the SRS lock, because it reads the live cached
         * instance.
         */
        public void shuffle(List<Object> list) {
            synchronized (locks.get(UserFile.SimpleSRS)) {
                getSimpleSrs().shuffle(list);
            }
        }

        /**
         * Leitner step. A wrong guess resets to box 1. A right guess moves up one box, capped at
         * 5, so box 5 stays 5. An unseen entry (box 0 by getBoxFor) counts as box 1 here
         * (SimpleSRS.getBox), so it goes to 2 when guessed right.
         */
        public void guess(EntryRef entryRef, boolean ok) {
            synchronized (locks.get(UserFile.SimpleSRS)) {
                if (!ok) {
                    setBox(entryRef, 1);
                } else {
                    byte current = getSimpleSrs().getBox(entryRef);
                    if (current < 5) {
                        setBox(entryRef, current + 1);
                    }
                }
            }
        }

        /**
         * The result is parallel to kanjis. For example, three kanji where only the second is
         * unseen give {b0, 0, b2}. An empty list gives an empty array.
         */
        public byte[] getBoxesFor(List<Kanji> kanjis) {
            synchronized (locks.get(UserFile.SimpleSRS)) {
                SimpleSRS srss = getSimpleSrs();
                int size = kanjis.size();
                byte[] result = new byte[size];
                for (int ci = 0; ci < size; ci++) {
                    SimpleSRS.Tag tag = srss.get(kanjis.get(ci));
                    result[ci] = tag == null ? 0 : tag.box;
                }
                return result;
            }
        }

        public byte getBoxFor(EntryRef entryRef) {
            synchronized (locks.get(UserFile.SimpleSRS)) {
                SimpleSRS.Tag tag = getSimpleSrs().get(entryRef);
                return tag == null ? 0 : tag.box;
            }
        }

        /**
         * box is cast to byte. guess only passes values 1 to 5. Every call rewrites the whole SRS
         * file.
         */
        private void setBox(EntryRef entryRef, int box) {
            synchronized (locks.get(UserFile.SimpleSRS)) {
                SimpleSRS simpleSRSs = getSimpleSrs();
                simpleSRSs.put(entryRef, SimpleSRS.Tag.get((byte) box));
                writeFile(UserFile.SimpleSRS, simpleSRSs);
            }
        }

        public void clear() {
            FileStorage.this.clear(UserFile.SimpleSRS);
        }

        /**
         * Replaces the SRS data wholesale, as after a restore or sync.
         */
        public void copyFrom(SimpleSRS simpleSRSs) {
            synchronized (locks.get(UserFile.SimpleSRS)) {
                writeFile(UserFile.SimpleSRS, simpleSRSs);
            }
        }
    }

    public final RecentlyViewed recentlyViewed = new RecentlyViewed();

    public final class RecentlyViewed {

        /**
         * With clone=false this is the live cached list, and callers change it only under the
         * RecentlyViewed lock.
         */
        public List<EntryRef> get(boolean clone) {
            return ((EntryRef.EntryRefList) getOrEmpty(UserFile.RecentlyViewed, clone)).getRefs();
        }

        private void write(List<EntryRef> data) {
            writeFile(UserFile.RecentlyViewed, new EntryRef.EntryRefList(data));
        }

        public void add(EntryRef entryRef) {
            Check.requireNotNull(entryRef);
            synchronized (locks.get(UserFile.RecentlyViewed)) {
                List<EntryRef> data = get(false);
                while (data.remove(entryRef));
                data.add(entryRef);
                // Passes the configured recent-entries count, so the list is trimmed on every add.
                EntryRefKt.removeOldest(data, AedictApp.getConfig().getRecentEntriesCount());
                write(data);
            }
        }

        public void removeOldest(int keep) {
            synchronized (locks.get(UserFile.RecentlyViewed)) {
                List<EntryRef> data = get(false);
                EntryRefKt.removeOldest(data, keep);
                write(data);
            }
        }

        public void remove(Collection<EntryRef> entryRefsToDelete) {
            synchronized (locks.get(UserFile.RecentlyViewed)) {
                List<EntryRef> data = get(false);
                // List.remove(Object) drops only the first equal element for each ref given.
                for (EntryRef er : entryRefsToDelete) {
                    data.remove(er);
                }
                write(data);
            }
        }

        public void clear() {
            FileStorage.this.clear(UserFile.RecentlyViewed);
        }
    }

    public final N notepad = new N();

    // Each operation loads the live notepad under the notepad lock, changes it, and saves it
    // through writeNotepad.
    public final class N {

        private void writeNotepad(Notepad data) {
            writeFile(UserFile.TheNotepad, data);

            //invalidate the notepad's internal cache
            data.invalidateCache();
        }

        public Notepad get(boolean clone) {
            return getOrEmpty(UserFile.TheNotepad, clone);
        }

        public int addAll(int _categoryIndex, String newCategoryNullable, int index, List<EntryRef> refs, boolean addUniqueOnly) {
            // Reverses the caller's list in place, outside the lock, before insertion. [A,B] is
            // therefore inserted as [B,A].
            Collections.reverse(refs);
            synchronized (locks.get(UserFile.TheNotepad)) {
                Notepad data = get(false);

                // A new category is created at _categoryIndex and the insert index is reset to 0,
                // so the refs go at the top of that new category.
                if (newCategoryNullable != null) {
                    data.addCategory(_categoryIndex, newCategoryNullable);
                    index = 0;
                }

                List<EntryRef> category = data.getCategory(_categoryIndex);

                int result;

                if (addUniqueOnly) {
                    result = EntryRefKt.addUniqueOnly(category, index, refs);
                } else {
                    category.addAll(index, refs);
                    result = refs.size();
                }

                writeNotepad(data);

                // With addUniqueOnly the count comes from EntryRefKt.addUniqueOnly, so it may be
                // less than refs.size().
                return result; //amount of entries added to category
            }
        }

        public void reverseCategoryList() {
            synchronized (locks.get(UserFile.TheNotepad)) {
                Notepad data = get(false);
                data.reverseCategoryList();
                writeNotepad(data);
            }
        }

        public void clearCategory(int category) {
            synchronized (locks.get(UserFile.TheNotepad)) {
                Notepad data = get(false);
                data.getCategory(category).clear();
                writeNotepad(data);
            }
        }

        public void addCategory(String name) {
            synchronized (locks.get(UserFile.TheNotepad)) {
                Notepad data = get(false);
                data.addCategory(name);
                writeNotepad(data);
            }
        }

        public void append(Notepad toDevice) {
            synchronized (locks.get(UserFile.TheNotepad)) {
                Notepad data = get(false);
                data.append(toDevice);
                writeNotepad(data);
            }
        }

        /**
         * Writes the given notepad as the new one, with no merge.
         */
        public void overwriteWith(Notepad toDevice) {
            synchronized (locks.get(UserFile.TheNotepad)) {
                writeNotepad(toDevice);
            }
        }

        public void deleteCategory(int category) {
            synchronized (locks.get(UserFile.TheNotepad)) {
                Notepad data = get(false);
                // Re-adds a default category when the deleted one was the last, so the notepad
                // never stays without a category.
                data.deleteCategory(category).addDefaultCategoryIfEmpty();
                writeNotepad(data);
            }
        }

        public void renameCategory(int category, String name) {
            synchronized (locks.get(UserFile.TheNotepad)) {
                Notepad data = get(false);
                data.renameCategory(category, name);
                writeNotepad(data);
            }
        }

        public void deleteItems(int categoryIndex, List<Integer> positions) {
            synchronized (locks.get(UserFile.TheNotepad)) {
                Notepad data = get(false);
                List<EntryRef> where = data.getCategory(categoryIndex);
                // pos is an int, so List.remove(int) removes by index, not by value. Positions are
                // applied in the given order, each to the list as earlier removals left it.
                for (int pos : positions) {
                    where.remove(pos);
                }
                writeNotepad(data);
            }
        }

        public void moveEntriesTo(List<EntryRef> entryRefs,
                                  int targetCategory, int sourceCategory, List<Integer> deleteRawPositions) {
            // Checked before locking, so an invalid call changes and writes nothing.
            if (sourceCategory == targetCategory) {
                throw new IllegalArgumentException("Parameter sourceCategoryIndex: invalid value " + sourceCategory
                        + ": must not be equal to targetCategoryIndex=" + targetCategory);
            }
            synchronized (locks.get(UserFile.TheNotepad)) {
                Notepad data = get(false);

                // The raw positions are removed by index from the source category, then entryRefs
                // are put at the top of the target.
                List<EntryRef> oldCategoryData = data.getCategory(sourceCategory);
                for (int del : deleteRawPositions) {
                    oldCategoryData.remove(del);
                }

                data.getCategory(targetCategory).addAll(0, entryRefs);

                writeNotepad(data);
            }
        }

        public void moveCategory(int oldIndex, int newIndex) {
            // Returns early, so a move to the same place causes no disk write.
            if (oldIndex == newIndex) {
                return;
            }

            synchronized (locks.get(UserFile.TheNotepad)) {
                Notepad data = get(false);
                // The list and name are read before deleteCategory, because after the deletion
                // oldIndex refers to a different category.
                List<EntryRef> cat = data.getCategory(oldIndex);
                String catName = data.getCategories().get(oldIndex);
                data.deleteCategory(oldIndex);
                // Deleting first shifts later categories down by one. Moving 1 to 3 therefore
                // inserts at 2, which lands the category between the old 2 and 3.
                data.addCategory(newIndex > oldIndex ? newIndex - 1 : newIndex, catName, cat);
                writeNotepad(data);
            }
        }

        public void moveEntries(final int categoryIndex, IntRange range, boolean up, int moveAmount) {
            // An empty range returns without locking or writing.
            if (range.isEmpty()) {
                return;
            }

            synchronized (locks.get(UserFile.TheNotepad)) {
                Notepad data = get(false);
                EntryRefKt.moveEntries(data.getCategory(categoryIndex), range, up);
                writeNotepad(data);
            }
        }
    }
}
