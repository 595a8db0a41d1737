/*
 * Turns dictionary entries into text by named variables, for custom export patterns and for
 * per-entry export maps. Each enum constant computes one string value from an EntryInfo in its
 * read method, using the romanization and a Context that supplies languages, the separator, tags
 * and notepad data. Formatter.parse splits a pattern into literal text and %name% variable tokens,
 * and Formatter.format joins them, taking values from a Cache. The Cache calls read lazily, at
 * most once per variable for its entry. Processor builds a fresh Cache for each entry, then either
 * formats it or exports every variable into a map keyed by vname.
 */
package sk.quabevan.aedict

import java.io.Serializable
import java.util.EnumMap
import java.util.EnumSet
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.DictCode
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.IDisplayableEntry
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.RubyFurigana
import sk.quabevan.aedict.dict.japaneseKanji
import sk.quabevan.aedict.dict.getJapaneseKanjiOrReading
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.search.ExamplesQuery
import sk.quabevan.aedict.search.ITermQuery
import sk.quabevan.aedict.search.JMDictQuery
import sk.quabevan.aedict.util.Language
import sk.quabevan.aedict.util.toLinkedSet

/**
 * The vname is the text written between % signs in a pattern and the key in export maps; names is
 * built with associateBy, so if two constants shared a vname only the later one would be found.
 */
enum class EntryVariable(val vname: String) {
    Kanji("kanji") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            // The cast throws ClassCastException for an EntryInfo that does not implement
            // IDisplayableEntry.
            return (entry as IDisplayableEntry).getJapaneseKanjiOrReading(r)
        }

    },
    Reading("reading") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            return entry.ref.getJapaneseReading(r)
        }

    },
    Sense("sense") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            // Differs from SenseNoFlags only in passing true rather than false as the second
            // argument.
            return entry.ref.getSenseOneLiner(context.dictLang, true)
        }
    },
    SenseNoFlags("sense_no_flags") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            return entry.ref.getSenseOneLiner(context.dictLang, false)
        }
    },
    Examples("examples") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            try {
                val samples = LinkedList<String>()
                // A null query becomes an empty list, and the fresh AtomicBoolean is never set
                // here. Each sample adds three fields (kanji, reading, sense), so two samples give
                // six fields joined by the export separator.
                val query = ExamplesQuery.examplesFor(entry.ref, context.samplesDictLang, 3)
                val sampleEntries = query?.search(AtomicBoolean()) ?: emptyList()
                for (sEntry in sampleEntries) {
                    samples.add(sEntry.japaneseKanji)
                    samples.add(sEntry.ref.getJapaneseReading(r))
                    samples.add(sEntry.ref.getSenseOneLiner(context.samplesDictLang, false))
                }
                return samples.joinToString(context.customExportSeparator)
            } catch (e: Exception) {
                log.error("Failed to retrieve example sentences", e)
                return ""
            }
        }

    },
    ExamplesEn("examples_en") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            try {
                val query = ExamplesQuery.examplesFor(entry.ref, context.samplesDictLang, 3)
                val sampleEntries = query?.search(AtomicBoolean()) ?: emptyList()
                // Only the sense of each sample is emitted, one field per sample.
                return sampleEntries.joinToString(context.customExportSeparator) { sEntry -> sEntry.ref.getSenseOneLiner(context.samplesDictLang, false) }
            } catch (e: Exception) {
                log.error("Failed to retrieve example sentences", e)
                return ""
            }
        }

    },
    ExamplesJp("examples_jp") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            try {
                val samples = LinkedList<String>()
                val query = ExamplesQuery.examplesFor(entry.ref, context.samplesDictLang, 3)
                val sampleEntries = query?.search(AtomicBoolean()) ?: emptyList()
                // Two fields per sample here, kanji then reading, with no sense.
                for (sEntry in sampleEntries) {
                    samples.add(sEntry.japaneseKanji)
                    samples.add(sEntry.ref.getJapaneseReading(r))
                }
                return samples.joinToString(context.customExportSeparator)
            } catch (e: Exception) {
                log.error("Failed to retrieve example sentences", e)
                return ""
            }
        }

    },
    Strokes("strokes") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            // This and the following kanjidic variables yield "" for entries that have no
            // kanjidicEntry.
            val k = entry.ref.kanjidicEntry
            return k?.strokes?.toString() ?: ""
        }

    },
    Skip("skip") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            return entry.ref.kanjidicEntry?.skip?.toSkip() ?: ""
        }
    },
    Radical("radical") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            return entry.ref.kanjidicEntry?.radicals ?: ""
        }

    },
    Grade("grade") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            return entry.ref.kanjidicEntry?.grade?.toString() ?: ""
        }

    },
    Parts("parts") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            return entry.ref.kanjidicEntry?.kanji?.partsSortedContainerFirst ?: ""
        }

    },
    GrammarCodes("grammar_codes") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            val e = entry.ref.jmDictEntry
            if (e != null) {
                // The EnumSet merges codes from all readings and senses, dropping duplicates and
                // iterating in DictCode declaration order. The loop variable r below shadows the
                // romanization parameter.
                val inf = EnumSet.noneOf(DictCode::class.java)
                for (r in e.reading) {
                    inf.addAll(r.inf)
                }
                for (s in e.senses_2) {
                    // Senses with a null pos contribute nothing.
                    s.pos?.also { inf.addAll(it) }
                }
                return infToString(inf, e.isCommon)
            }
            return ""
        }

    },
    GrammarCodesShort("grammar_codes_short") {
        // Collects the same codes as GrammarCodes but renders them with infToStringShort.
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            val e = entry.ref.jmDictEntry
            if (e != null) {
                val inf = EnumSet.noneOf(DictCode::class.java)
                for (r in e.reading) {
                    inf.addAll(r.inf)
                }
                for (s in e.senses_2) {
                    s.pos?.also { inf.addAll(it) }
                }
                return infToStringShort(inf, e.isCommon)
            }
            return ""
        }

    },
    Furigana("furigana") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            // Each ruby segment is formatted, the segments are joined with joinToString's default
            // ", ", and the whole string then goes through r.toRomaji.
            return r.toRomaji(entry.ref.rubyFuriganas.map { it.format(RubyFurigana.FORMATTER_FURIGANA_VIEW) }.joinToString())
        }

    },
    NotepadCategory("notepad_category") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            return context.getNotepadCategory(entry)
        }

    },
    Tag("tag") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            return context.getTag(entry)
        }

    },
    FuriganaAnki("furigana_anki") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            return r.toRomaji(entry.ref.rubyFuriganas.map { it.format(RubyFurigana.FORMATTER_ANKI) }.joinToString())
        }

    },
    PositionInSentence("position_in_sentence") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            val i = entry.analyzedWordPositionInSentence
            // Renders the range as "start,length"; for example 3..5 gives "3,3". With no position
            // the value is "".
            return if (i == null) "" else "${i.first},${i.last - i.first + 1}"
        }
    },
    DeinflectionInfo("deinflection_info") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            // Entries that were not deinflected yield "" without calling the context.
            return if (!entry.isDeinflected()) "" else context.formatDeinflections(entry)
        }
    },
    TagColor("tagcolor") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            // A null color yields "". The five known constants map to names, and any other value
            // becomes "#" plus its hex digits, for example 0x00112233 gives "#112233".
            val tc = context.getTagColor(entry) ?: return ""
            return when (tc) {
                Context.COLOR_TAG_BLUE -> "blue"
                Context.COLOR_TAG_GREEN -> "green"
                Context.COLOR_TAG_MAGENTA -> "magenta"
                Context.COLOR_TAG_ORANGE -> "orange"
                Context.COLOR_TAG_RED -> "red"
                else -> "#" + Integer.toHexString(tc)
            }
        }
    },
    Words("words") {
        override fun read(entry: EntryInfo, r: IRomanization, context: Context): String {
            try {
                val ref = entry.ref
                val jmDictEntry = ref.jmDictEntry
                val kanjidicEntry = ref.kanjidicEntry
                // A JMDict entry looks for related words with a substring matcher, and a kanjidic
                // entry looks for words containing its kanji. Both are limited to EDICT_JB and
                // pass 3. When the entry has neither, the query is null and the result is "".
                val query: ITermQuery? = when {
                    jmDictEntry != null -> JMDictQuery.buddiesOf(jmDictEntry, null, setOf(DictionaryMeta.DictionaryID.EDICT_JB).toLinkedSet(), MatcherEnum.Substring, 3)
                    kanjidicEntry != null -> JMDictQuery.kanjiWithReading(kanjidicEntry.kanji, null, setOf(DictionaryMeta.DictionaryID.EDICT_JB).toLinkedSet(), 3)
                    else -> null
                }

                val samples = LinkedList<String>()
                val sampleEntries = query?.search(AtomicBoolean()) ?: emptyList()
                for (sEntry in sampleEntries) {
                    samples.add(sEntry.japaneseKanji)
                    samples.add(sEntry.ref.getJapaneseReading(r))
                    samples.add(sEntry.ref.getSenseOneLiner(context.samplesDictLang, false))
                }
                return samples.joinToString(context.customExportSeparator)
            } catch (e: Exception) {
                log.error("Failed to retrieve example words", e)
                return ""
            }
        }

    };

    /**
     * Implementations return "" when a value does not apply. They must never return null, because
     * Cache treats null as "not computed yet".
     */
    abstract fun read(entry: EntryInfo, r: IRomanization, context: Context): String

    /**
     * Supplies the settings and per-entry data needed to compute variable values.
     */
    interface Context : Serializable {
        /**
         * Null means the entry has no tag color, which TagColor renders as "".
         */
        fun getTagColor(entry: EntryInfo): Int?
        val dictLang: Language
        val samplesDictLang: Language
        fun getNotepadCategory(entry: EntryInfo): String
        fun getTag(entry: EntryInfo): String
        fun formatDeinflections(entry: EntryInfo): String

        /**
         * gives separator between fields in user's custom export
         */
        val customExportSeparator : String

        companion object {
            /**
             * These hex literals exceed the Int range, so Kotlin types them as Long. toInt keeps
             * the low 32 bits, which gives the negative Int that TagColor compares against.
             */
            val COLOR_TAG_RED = 0xffff4444.toInt()
            val COLOR_TAG_BLUE = 0xff33b5e5.toInt()
            val COLOR_TAG_ORANGE = 0xffffbb33.toInt()
            val COLOR_TAG_GREEN = 0xff99cc00.toInt()
            val COLOR_TAG_MAGENTA = 0xffaa66cc.toInt()
        }


    }

    /**
     * one instance per entry; caches computed values of individual EntryVariables, so they don't have to be
     * re-calculated by EntryVariable.read each time
     */
    class Cache internal constructor(private val r: IRomanization, private val entry: EntryInfo, private val context: Context) {
        /**
         * A missing key means "not computed yet"; a cached "" is a real value and is not
         * recomputed.
         */
        private val values = EnumMap<EntryVariable, String>(EntryVariable::class.java)

        /**
         * The first call for a variable runs read, logs an error if it took more than 4000 ms, and
         * stores the result; later calls return the stored string.
         */
        operator fun get(variable: EntryVariable): String {
            var result = values[variable]
            if (result == null) {
                val beginTs = System.currentTimeMillis()
                result = variable.read(entry, r, context)
                if (System.currentTimeMillis() - beginTs > 4000) {
                    log.error("Performance error: computing $variable took ${System.currentTimeMillis() - beginTs} ms!!! entry=$entry")
                }
                values[variable] = result
            }
            return result
        }

        /**
         * stores a precomputed value for the given variable
         */
        internal fun put(v: EntryVariable, value: String) {
            // A value stored here is returned by get without ever calling read for that variable.
            values[v] = value
        }


        companion object {
            private val log = LoggerFactory.getLogger(Cache::class.java)
        }
    }

    /**
     * Each token is either a literal String or an EntryVariable; parse is the only way to build
     * one.
     */
    class Formatter private constructor(private val tokens: List<Any>) : Serializable {

        fun format(cache: Cache): String {
            val sb = StringBuilder()
            for (t in tokens) {
                if (t is String) {
                    sb.append(t)
                    continue
                }
                // Every non-String token is an EntryVariable, because parse adds no other kinds.
                sb.append(cache.get(t as EntryVariable))
            }
            return sb.toString()
        }
        companion object {
            fun parse(pattern: String): Formatter {
                // Turns the two-character sequence backslash-t into a real tab, so patterns
                // entered as text can hold tabs.
                val fpattern = pattern.replace("\\t", "\t")
                val tokens = ArrayList<Any>()
                val builder = StringBuilder()
                var pos = 0
                while (true) {
                    // Scans from one % to the next. For "%foo%kanji%": the unknown name foo is
                    // kept as "%foo%" and scanning resumes after its closing %. Then "kanji" is
                    // copied and the unmatched final % is appended as is, so the whole result is
                    // one literal.
                    val next = fpattern.indexOf('%', pos)
                    if (next < 0) {
                        builder.append(fpattern.substring(pos))
                        break
                    }
                    builder.append(fpattern.substring(pos, next))
                    val next2 = fpattern.indexOf('%', next + 1)
                    if (next2 < 0) {
                        builder.append(fpattern.substring(next))
                        break
                    }
                    val name = fpattern.substring(next + 1, next2)
                    val evar = names[name]
                    if (evar != null) {
                        // The buffered literal is flushed before the variable, so adjacent literal
                        // pieces, including unknown %name% text, merge into a single String token.
                        val str = builder.toString()
                        if (str.isNotEmpty()) {
                            tokens.add(str)
                        }
                        builder.delete(0, builder.length)
                        tokens.add(evar)
                    } else {
                        builder.append(fpattern.substring(next, next2 + 1))
                    }
                    pos = next2 + 1
                }
                val lastStr = builder.toString()
                if (lastStr.isNotEmpty()) {
                    tokens.add(lastStr)
                }
                return Formatter(tokens)
            }


        }
    }

    /**
     * formats and exports entries using a single formatter; each entry gets its own Cache
     */
    class Processor(var r : IRomanization, private val formatter: Formatter?, private val context: Context) {

        fun format(entry: EntryInfo): String {
            // A Processor built with a null formatter can still export but throws
            // IllegalStateException here.
            if (formatter == null) throw IllegalStateException("Invalid state: formatter is null")
            return formatter.format(toCache(entry))
        }

        /**
         * Each call creates a new Cache, so computed values are not shared between separate format
         * or toCache calls for the same entry.
         */
        fun toCache(entry: EntryInfo): Cache {
            return Cache(r, entry, context)
        }

        /**
         * Produces one map per entry, in input order, with every variable keyed by its vname.
         * Examples and Words, which run dictionary searches, are skipped unless includeExamples is
         * set; ExamplesEn and ExamplesJp are always computed.
         */
        fun export(entries : List<EntryInfo>, includeExamples : Boolean) : ArrayList<HashMap<String, String>> {
            val results = ArrayList<HashMap<String, String>>(entries.size)
            for (e in entries) {
                val cache = toCache(e)
                val h = HashMap<String, String>()

                for (v in values()) {
                    if ((v != Examples && v != Words) || includeExamples)
                        h[v.vname] = cache[v]
                }
                results.add(h)
            }
            return results
        }
    }
    companion object {
        private val log = LoggerFactory.getLogger(EntryVariable::class.java)

        private val names : Map<String, EntryVariable>

        init {
            val arr = EntryVariable.values()
            // Maps each vname to its constant for lookups in Formatter.parse.
            names = arr.associateBy { it.vname }
        }

        /**
         * @return string for user
         */
        fun infToString(inf: EnumSet<DictCode>, common: Boolean): String {
            // A common entry with one code gives "(P) common, (code) xml"; with no codes and not
            // common the result is "".
            val b = ArrayList<String>()
            if (common) {
                b.add("(P) common")
            }
            for (f in inf) {
                b.add("(${f.jmdictCode}) ${f.jmdictXml}")
            }
            return b.joinToString()
        }

        /**
         * @return string for user
         */
        fun infToStringShort(inf: EnumSet<DictCode>, common: Boolean): String {
            val b = ArrayList<String>()
            if (common) {
                b.add("P")
            }
            for (f in inf) {
                b.add(f.jmdictCode)
            }
            // For example, common plus two codes gives "(P, a, b)". Empty input gives "" rather
            // than "()".
            return if (b.isEmpty()) "" else "(${b.joinToString()})"

        }
    }
}
