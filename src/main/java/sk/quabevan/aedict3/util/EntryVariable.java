/*
 * Turns dictionary entries into text through named variables that a pattern such as "%kanji%
 * (%furigana%)" refers to. Each enum constant reads one value from an EntryRef. Formatter.parse
 * splits a pattern into literal strings and constants, Cache computes each constant's value at
 * most once per entry, and Processor owns the example-sentence search that feeds them. A caller
 * builds a Processor with a romanization and an optional Formatter, calls format or toCache for
 * each entry, then closes the Processor. Constants that depend on kanjidic or JMdict data return
 * an empty string when the entry lacks it.
 */
package sk.quabevan.aedict3.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.dict.DictCode;
import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.dict.JMDictEntry;
import sk.quabevan.aedict.dict.Kanjidic2Entry;
import sk.quabevan.aedict.kanji.IRomanization;
import sk.quabevan.aedict.search.impl.IExamplesSearch;
import sk.quabevan.aedict.search.impl.MultiExamplesSearch;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.dict.JMDictEntryFragment;

public enum EntryVariable {
    Kanji("kanji") {
        @Override
        @NotNull
        public String read(@NotNull EntryRef entry, @NotNull IRomanization r, @Nullable IExamplesSearch examplesSearch) {
            return entry.getJapaneseKanjiOrReading(r);
        }
    },
    Reading("reading") {
        @Override
        @NotNull
        public String read(@NotNull EntryRef entry, @NotNull IRomanization r, @Nullable IExamplesSearch examplesSearch) {
            return entry.getJapaneseReading(r);
        }
    },
    Sense("sense") {
        @Override
        @NotNull
        public String read(@NotNull EntryRef entry, @NotNull IRomanization r, @Nullable IExamplesSearch examplesSearch) {
            return entry.getSenseOneLiner(AedictApp.getConfig().getDictLang());
        }
    },
    Examples("examples") {
        @Override
        @NotNull
        public String read(@NotNull EntryRef entry, @NotNull IRomanization r, @Nullable IExamplesSearch examplesSearch) {
            String s;
            try {
                // Up to three examples each add kanji, reading and sense, so the list holds at
                // most nine items.
                List<String> e = new ArrayList<String>(9);
                if (examplesSearch != null) {
                    // Searches by the entry's Japanese text as produced with
                    // IRomanization.IDENTITY and asks for at most three hits; the fresh
                    // AtomicBoolean is not shared, so nothing here cancels the search.
                    List<EntryRef> examples = examplesSearch.findByJapanese(entry.getJapaneseKanjiOrReading(IRomanization.IDENTITY), 3, new AtomicBoolean());
                    for (EntryRef example : examples) {
                        e.add(example.getJapaneseKanji());
                        e.add(example.getJapaneseReading(r));
                        e.add(example.getSenseOneLiner(AedictApp.getConfig().getSamplesDictLang()));
                    }
                }
                // All fields are flattened with the user's export separator, so two examples give
                // six fields: kanji1, reading1, sense1, kanji2, reading2, sense2.
                s = MiscUtils.join(e, AedictApp.getConfig().getCustomExportSeparator());
            } catch (IOException ex) {
                log.error("Failed to retrieve example sentences", ex);
                AedictApp.toast("Failed to retrieve example sentences: " + ex);
                s = "";
            }
            return s;
        }
    },
    Strokes("strokes") {
        @Override
        @NotNull
        public String read(@NotNull EntryRef entry, @NotNull IRomanization r, @Nullable IExamplesSearch examplesSearch) {
            Kanjidic2Entry e = entry.kanjidicEntry;
            return e == null ? "" : "" + e.strokes;
        }
    },
    Skip("skip") {
        @Override
        @NotNull
        public String read(@NotNull EntryRef entry, @NotNull IRomanization r, @Nullable IExamplesSearch examplesSearch) {
            Kanjidic2Entry e = entry.kanjidicEntry;
            // Both the kanjidic entry and its SKIP code may be absent; either case gives an empty
            // string.
            return e == null || e.skip == null ? "" : e.skip.toSkip();
        }
    },
    Radical("radical") {
        @Override
        @NotNull
        public String read(@NotNull EntryRef entry, @NotNull IRomanization r, @Nullable IExamplesSearch examplesSearch) {
            Kanjidic2Entry e = entry.kanjidicEntry;
            return e == null ? "" : e.radicals;
        }
    },
    Grade("grade") {
        @Override
        @NotNull
        public String read(@NotNull EntryRef entry, @NotNull IRomanization r, @Nullable IExamplesSearch examplesSearch) {
            Kanjidic2Entry e = entry.kanjidicEntry;
            // The grade is optional even when kanjidic data exists, so both levels are checked.
            return e == null ? "" : (e.grade == null ? "" : "" + e.grade);
        }
    },
    Parts("parts") {
        @Override
        @NotNull
        public String read(@NotNull EntryRef entry, @NotNull IRomanization r, @Nullable IExamplesSearch examplesSearch) {
            Kanjidic2Entry e = entry.kanjidicEntry;
            return e == null ? "" : e.kanji.getPartsSortedContainerFirst();
        }
    },
    GrammarCodes("grammar_codes") {
        @Override
        @NotNull
        public String read(@NotNull EntryRef entry, @NotNull IRomanization r, @Nullable IExamplesSearch examplesSearch) {
            String s;
            if (entry.jmDictEntry == null) {
                s = "";
            } else {
                // Collects inflection codes from every reading and part-of-speech codes from each
                // sense; the EnumSet drops duplicates, so a code shared by two senses appears
                // once.
                EnumSet<DictCode> grammarCodes = EnumSet.noneOf(DictCode.class);
                for (JMDictEntry.ReadingData readingData : entry.jmDictEntry.reading) {
                    grammarCodes.addAll(readingData.inf);
                }
                for (JMDictEntry.Sense sense : entry.jmDictEntry.senses) {
                    // Senses may have no part-of-speech list, unlike readings, whose inf is added
                    // unchecked.
                    if (sense.pos != null) {
                        grammarCodes.addAll(sense.pos);
                    }
                }
                s = JMDictEntryFragment.infToString(grammarCodes, entry.jmDictEntry.isCommon());
            }
            return s;
        }
    },
    Furigana("furigana") {
        @Override
        @NotNull
        public String read(@NotNull EntryRef entry, @NotNull IRomanization r, @Nullable IExamplesSearch examplesSearch) {
            return MiscUtils.join(entry.getRubyFuriganas(), " ");
        }
    },
    NotepadCategory("notepad_category") {
        @Override
        @NotNull
        public String read(@NotNull EntryRef entry, @NotNull IRomanization r, @Nullable IExamplesSearch examplesSearch) {
            Notepad n = AedictApp.getFS().notepad.get(false);
            // A negative index means the entry is in no notepad category.
            int index = n.findCategoryWithEntry(entry);
            return index < 0 ? "" : n.getCategories().get(index);
        }
    },
    Tag("tag") {
        @Override
        @NotNull
        public String read(@NotNull EntryRef entry, @NotNull IRomanization r, @Nullable IExamplesSearch examplesSearch) {
            final EntryTags.Tag tag = AedictApp.getFS().tags.get(entry);
            // A missing tag or a tag without text both give an empty string; otherwise the text is
            // trimmed.
            return tag == null || tag.getUnformattedString() == null ? "" : tag.getUnformattedString().trim();
        }
    };

    private static final Logger log = LoggerFactory.getLogger(EntryVariable.class);

    /**
     * Reads the value of the variable for the specific entry.
     */
    @NotNull
    public abstract String read(@NotNull EntryRef entry, @NotNull IRomanization r, @Nullable IExamplesSearch examplesSearch);

    @NotNull
    public final String name;

    EntryVariable(@NotNull String name) {
        this.name = name;
    }

    /**
     * Maps each pattern name to its constant, filled once when the class loads; Formatter.parse
     * looks names up here, so matching is exact and case-sensitive.
     */
    private static final Map<String, EntryVariable> names = new HashMap<String, EntryVariable>();

    static {
        for (EntryVariable v : values()) {
            names.put(v.name, v);
        }
    }

    /**
     * Caches calculated values of the variables for the given entry.
     */
    public static class Cache {
        @NotNull
        private final EnumMap<EntryVariable, String> values = new EnumMap<EntryVariable, String>(EntryVariable.class);
        @NotNull
        private final IRomanization r;
        @NotNull
        private final IExamplesSearch examplesSearch;
        @NotNull
        private final EntryRef entry;

        Cache(@NotNull IRomanization r, @NotNull IExamplesSearch examplesSearch, @NotNull EntryRef entry) {
            this.r = r;
            this.examplesSearch = examplesSearch;
            this.entry = entry;
        }

        @NotNull
        public String get(@NotNull EntryVariable v) {
            // A missing key means the value isn't computed yet; read is declared never to return
            // null, so each variable is read at most once per Cache.
            String value = values.get(v);
            if (value == null) {
                value = v.read(entry, r, examplesSearch);
                values.put(v, value);
            }
            return value;
        }

        /**
         * A preset value is returned by get without calling read for that variable.
         */
        void put(@NotNull EntryVariable v, @NotNull String value) {
            values.put(v, value);
        }

        /**
         * Finds the first example sentence for the Japanese word in this cache if {@code entry.examplesEntry} is not already set.
         *
         * @return new Cache instance for example sentence or {@code null}
         */
        public Cache findExampleSentence() {
            // Stays null in three cases: entry.examplesEntry is already set, the search finds
            // nothing, or it throws.
            Cache cache = null;
            if (entry.examplesEntry == null) {
                try {
                    List<EntryRef> result = this.examplesSearch.findByJapanese(entry.getJapaneseKanjiOrReading(IRomanization.IDENTITY),
                            1, new AtomicBoolean());
                    cache = result.isEmpty() ?
                            null :
                            new Cache(this.r, examplesSearch, result.get(0));
                } catch (Throwable e) {
                    // Any Throwable is reported by log and toast instead of propagating, and the
                    // method then returns null.
                    log.error("Failed to retrieve example sentences", e);
                    AedictApp.toast("Failed to retrieve example sentences: " + e);
                }
            }
            return cache;
        }
    }

    /**
     * Parses and formats strings according to a pattern containing the variables.
     * <p/>
     * String <code>"%kanji% (%furigana%)"</code> should be formatted to something like <code>"張る (はる)"</code>
     */
    public static class Formatter {
        @NotNull
        private final List<Object> tokens;

        private Formatter(@NotNull List<Object> tokens) {
            this.tokens = tokens;
        }

        @NotNull
        public String format(@NotNull Cache cache) {
            StringBuilder sb = new StringBuilder();
            for (Object token : tokens) {
                if (token instanceof String) {
                    sb.append((String) token);
                } else {
                    sb.append(cache.get((EntryVariable) token));
                }
            }
            return sb.toString();
        }

        /**
         * Parses the pattern
         *
         * @param s pattern for formatting
         * @return compiled formatter
         * @see Formatter
         */
        @NotNull
        public static Formatter parse(@NotNull String s) {
            // Turns the two characters backslash and t into a real tab before scanning, so a
            // pattern typed with \t yields tab-separated output.
            s = s.replace("\\t", "\t");

            List<Object> tokens = new ArrayList<Object>();
            StringBuilder sb = new StringBuilder();
            // Each pass finds the next pair of percent signs; for "%kanji% (%furigana%)" the
            // tokens become Kanji, " (", Furigana, ")".
            for (int i = 0; ; ) {
                int startingPercIndex = s.indexOf('%', i);
                if (startingPercIndex < 0) {
                    sb.append(s.substring(i, s.length()));
                    String rest = sb.toString();
                    if (rest.length() > 0) {
                        tokens.add(rest);
                    }
                    break;
                }

                // Literal text before the percent sign is buffered, not yet emitted, because an
                // unknown name may still be appended to it.
                sb.append(s.substring(i, startingPercIndex));
                int endingPercIndex = s.indexOf('%', startingPercIndex + 1);
                if (endingPercIndex < 0) {
                    // unpaired percent sign: keep the rest as plain text
                    sb.append(s.substring(startingPercIndex));
                    i = s.length();
                    continue;
                }
                EntryVariable variable = names.get(s.substring(startingPercIndex + 1, endingPercIndex));
                if (variable != null) {
                    // Flushes the buffered literal before adding the variable so token order
                    // matches the pattern; an empty buffer adds no token.
                    String rest = sb.toString();
                    if (rest.length() > 0) {
                        tokens.add(rest);
                    }
                    sb.delete(0, sb.length());
                    tokens.add(variable);
                } else {
                    // An unknown name is kept verbatim with both percent signs, so "%foo% %kanji%"
                    // gives the literal "%foo% " followed by Kanji.
                    sb.append(s.substring(startingPercIndex, endingPercIndex + 1));
                }
                // Scanning resumes after the closing sign, so that sign can never open the next
                // variable.
                i = endingPercIndex + 1;
            }

            return new Formatter(tokens);
        }
    }

    /**
     * Takes care of the variable processing; calculating the variables from entries and closing search
     * resources.
     * <p/>
     * You can create a new instance for each entry to be processed or a single one for multiple entries.
     */
    public static class Processor implements Closeable {
        @NotNull
        public IRomanization r;
        @NotNull
        private final IExamplesSearch examplesSearch;

        @Nullable
        private final Formatter formatter;

        @NotNull
        private static IExamplesSearch newExamplesSearch() {
            IExamplesSearch e;
            try {
                // On IOException this falls back to IExamplesSearch.Empty, so a Processor always
                // has a search object even when the database can't be opened.
                e = MultiExamplesSearch.newSearch(null);
            } catch (IOException ex) {
                log.error("Failed to open the example sentences database", ex);
                AedictApp.toast("Failed to open the example sentences database: " + ex);
                e = new IExamplesSearch.Empty();
            }
            return e;
        }

        /**
         * @param formatter may be null if only {@link #toCache(EntryRef)} will be used
         */
        public Processor(@NotNull IRomanization r, @Nullable Formatter formatter) {
            // The search is opened once per Processor, so one instance can serve many entries
            // without reopening it.
            this.examplesSearch = newExamplesSearch();
            this.r = r;
            this.formatter = formatter;
        }

        /**
         * Equals to {@code formatter.format(toCache(entry))}.
         */
        @NotNull
        public String format(@NotNull EntryRef entry) {
            // Only a Processor built with a Formatter can format; otherwise this throws.
            if (formatter == null) throw new IllegalStateException("Invalid state: formatter is null");
            return formatter.format(toCache(entry));
        }

        @NotNull
        public Cache toCache(@NotNull EntryRef entry) {
            // Each call gives a fresh Cache, so computed values are not shared between calls, even
            // for the same entry.
            return new Cache(r, examplesSearch, Check.requireNotNull(entry));
        }

        @Override
        public void close() throws IOException {
            if (examplesSearch != null) {
                examplesSearch.close();
            }
        }
    }
}
