/*
 * Rebuilds an Aedict 2 notepad as an Aedict 3 Notepad. The data comes either from a
 * Java-serialized backup file or from preferences XML. Both paths end in convert, which adds the
 * categories in list order and turns each legacy entry into an EntryRef through toEntryRef.
 * toEntryRef tries a kanjidic lookup first, then builds an ExamplesEntry for Tanaka entries or a
 * JMDictEntry for everything else. Every ref it builds is created with a null DictionaryMeta.
 */
package sk.quabevan.aedict.dict;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.dict.download.DictionaryMeta;
import sk.quabevan.aedict.kanji.Kanji;
import sk.quabevan.aedict.search.KanjidicQuery;
import sk.quabevan.aedict.util.Language;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict3.util.Notepad;

/**
 * 
 * Migration routine for migrating Aedict 2 notepad data to Aedict 3.
 *
 */
public class Aedict2Notepad {
    
    /**
     * This is a fixed absolute path on external storage, and both exists and
     * importNotepadFromSDCard read it.
     */
    @SuppressLint("SdCardPath")
    public static final File BACKUP = new File("/sdcard/aedict/notepad.backup");
    private static final Logger log = LoggerFactory.getLogger(Aedict2Notepad.class);

    public static boolean exists() {
        return BACKUP.exists();
    }
    
    /**
     * All parsed entries go into a single category named "imported".
     */
    public static Notepad importNotepadFromPrefsXml(String prefsXml) throws Exception {
        List<EdictEntry> list = EdictEntry.parseFromPreferencesXml(prefsXml);
        return convert(Collections.singletonList("imported"), Collections.singletonMap("imported", list));
    }
    
    @SuppressWarnings("unchecked")
    public static Notepad importNotepadFromSDCard() throws Exception {
        List<String> categories;
        Map<String, List<DictEntry>> items = new HashMap<String, List<DictEntry>>();

        @SuppressWarnings("resource")
        ObjectInputStream dos = new ObjectInputStream(new FileInputStream(BACKUP));
        try {
            // The backup holds the list of category names first, then one entry list per category
            // in that same order, so the reads must follow this sequence.
            categories = (List<String>) dos.readObject();

            for (String category : categories) {
                // If a category name appears twice, the later list replaces the earlier one in the
                // map, and both categories then receive the later entries.
                items.put(category, (List<DictEntry>) dos.readObject());
            }
        } finally {
            MiscUtils.closeQuietly(dos);
        }

        log.info("Successfully deserialized categories: " + categories + "; items size=" + items.size() + " from Aedict 2 BACKUP");
        return convert(categories, items);
    }

    private static Notepad convert(List<String> categories, Map<String, ? extends List<? extends DictEntry>> items) throws Exception {
        Notepad n = new Notepad();
        // Each category is fetched with getCategory(i) right after it is added, so category
        // indexes follow the input list order.
        for (int i = 0; i < categories.size(); i++) {
            n.addCategory(categories.get(i));
            // Every category name must have a list in items, and both callers put one per name.
            for (DictEntry e: items.get(categories.get(i))) {
                n.getCategory(i).add(toEntryRef(e));
            }
        }
        return n;
    }
    
    /**
     * Resolution order is a kanjidic hit first, then a Tanaka example, then a generic JMdict word.
     */
    private static EntryRef toEntryRef(DictEntry e) throws Exception {
        // only plain entries are upgraded; subclasses are handled below
        if (e.getClass().equals(DictEntry.class)) {
            // A plain DictEntry is rewrapped as an EdictEntry so that getSenses and getDictCodes
            // take their Edict branch and read its senses and markings.
            e = new EdictEntry(e.kanji, e.reading, e.english);
        }
        
        // A one-character kanji field is treated as a kanji even in a word entry, so for example
        // "日" is looked up in kanjidic.
        if ((e instanceof KanjidicEntry) || (e.kanji != null && e.kanji.length() == 1)) {
            List<EntryInfo> result = KanjidicQuery.resolve(Collections.singletonList(new Kanji(e.kanji)), null, null).search(new AtomicBoolean());
            // When kanjidic finds nothing, the entry falls through to the word conversion below.
            if (!result.isEmpty()) {
                return result.get(0).ref;
            }
        }
        
        EntryRef ref;
        if (e instanceof TanakaDictEntry) {
            Gloss g = new Gloss();
            g.add(Language.ENGLISH, e.english);
            List<String> wl = ((TanakaDictEntry) e).wordList;
            // An entry built from a null word string has no list here, and that case yields an
            // example with no words.
            if (wl == null) {
                wl = new ArrayList<String>();
            }
            List<ExamplesEntry.Word> words = new ArrayList<ExamplesEntry.Word>();
            for (String w : wl) {
                // as the legacy examples layout reads its words: the form before '|' serves as reading too
                String form = w.split("\\|")[0];
                words.add(new ExamplesEntry.Word(form, form, null));
            }
            ExamplesEntry result = new ExamplesEntry(g, e.kanji, e.reading, words, null, null);
            ref = EntryRef.of(result, (DictionaryMeta) null);
        } else {
            ref = fromGenericEntry(e);
        }
        return ref;
    }

    private static EntryRef fromGenericEntry(DictEntry e) {
        // Only the single legacy reading is kept, with no dictionary codes.
        JMDictEntry.ReadingData rd = new JMDictEntry.ReadingData(e.reading, null, EnumSet.noneOf(DictCode.class), false, null, null, null, (byte) -1);
        ArrayList<JMDictEntry.KanjiData> kanji = new ArrayList<JMDictEntry.KanjiData>();
        // Kana-only entries get an empty kanji list, and a null isCommon counts as not common
        // because Boolean.TRUE.equals(null) is false.
        if (e.kanji != null) {
            kanji.add(new JMDictEntry.KanjiData(e.kanji, Boolean.TRUE.equals(e.isCommon), EnumSet.noneOf(DictCode.class), null, null, null, (byte) -1));
        }
        JMDictEntry.Sense sense = getSenses(e);
        JMDictEntry result = new JMDictEntry(kanji, new ArrayList<JMDictEntry.ReadingData>(Arrays.asList(rd)), new ArrayList<JMDictEntry.Sense>(Arrays.asList(sense)), null, null);
        return EntryRef.of(result, (DictionaryMeta) null);
    }

    private static JMDictEntry.Sense getSenses(DictEntry e) {
        Gloss gloss = new Gloss();
        if (e instanceof EdictEntry) {
            // Each Edict sense becomes one English gloss line, so a sense of ["eat", "consume"]
            // gives "eat, consume", and all lines share one Sense.
            for (List<String> sense : ((EdictEntry) e).getSenses()) {
                gloss.add(Language.ENGLISH, MiscUtils.join(sense, ", "));
            }
        } else {
            // Non-Edict entries keep their whole English text as one line.
            gloss.add(Language.ENGLISH, e.english);
        }
        return new JMDictEntry.Sense(null, null, getDictCodes(e), null, null, gloss, Collections.<JMDictEntry.LoanWord>emptyList(), null, Collections.<String>emptyList(), Collections.<String>emptyList());
    }

    private static EnumSet<DictCode> getDictCodes(DictEntry e) {
        EnumSet<DictCode> result = EnumSet.noneOf(DictCode.class);
        if (e instanceof EdictEntry) {
            for (String s : ((EdictEntry) e).getMarkings()) {
                // Markings with no matching DictCode come back null and are dropped.
                DictCode c = DictCode.fromJmdictCodeNull(s, true, false);
                if (c != null) {
                    result.add(c);
                }
            }
        }
        return result;
    }
}
