/*
 * Maps Japanese text to dictionary entries, producing positioned results. analyzeDeinflectedWords
 * resolves words that are already split with their dictionary form and reading. It tries JMDict
 * queries first, then KANJIDIC for single kanji, and finally a mock entry, so it gives exactly one
 * entry per word. SentenceAnalyzer.analyzeByWords splits raw text into letter runs. It then eats
 * each run from the front by longest exact dictionary match, optionally deinflecting verb-like
 * prefixes and splitting off は, が and な particles, and falls back to KANJIDIC or a one-character
 * mock. Each stage checks the shared AtomicBoolean and throws CancellationException when it is
 * set.
 */
package sk.quabevan.aedict.search

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.ExamplesEntry
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.kanji.containsKanji
import sk.quabevan.aedict.kanji.isSingleKanji
import sk.quabevan.aedict.search.impl.EdictSearch
import sk.quabevan.aedict.search.lucene.DBQuery
import sk.quabevan.aedict.search.lucene.and
import java.util.EnumSet
import java.util.LinkedHashSet
import kotlin.ranges.IntRange
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.DictCode
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.Kanjidic2Entry
import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.dict.getJapaneseKanjiOrReading
import sk.quabevan.aedict.inflection.Deinflector
import sk.quabevan.aedict.inflection.InflectableWordClass
import sk.quabevan.aedict.inflection.VerbDeinflector
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.kanji.JpCharacter
import sk.quabevan.aedict.kanji.containsKanaOrKanji
import sk.quabevan.aedict.kanji.halfwidthToKatakana
import sk.quabevan.aedict.kanji.isHiragana
import sk.quabevan.aedict.kanji.isKanji
import sk.quabevan.aedict.kanji.toKanji
import sk.quabevan.aedict.search.impl.IJMDictSearch
import sk.quabevan.aedict.search.impl.LuceneCache
import sk.quabevan.aedict.search.impl.MultiJMDictSearch
import sk.quabevan.aedict.util.Timing
import sk.quabevan.aedict.util.filterNotBlank
import sk.quabevan.aedict.util.codePoints

/**
 * Analyses given [words]
 * and returns a list of corresponding entries, one per word. Unrecognized words get a mock entry.
 */
@Throws(CancellationException::class)
fun analyzeDeinflectedWords(words: List<ExamplesEntry.Word>, canceled: AtomicBoolean): List<EntryRef> {
    // An empty list is rejected rather than returning an empty result.
    require(words.isNotEmpty()) { "deinflectedWords is empty" }
    val result = ArrayList<EntryRef>()
    // One default JMDict search is opened and reused for every word.
    val search = EdictSearch.newDefaultJMDict()
    for (word in words) {
        if (canceled.get()) {
            throw CancellationException()
        }
        val dictionaryForm = word.dictionaryForm
        // first try searching by dictionary form and in sentence
        if (word.inSentence != null && dictionaryForm.containsKanji()) {
            // Runs only when the in-sentence form is known and the dictionary form has kanji. The
            // entry must start with the dictionary form and exactly match the inflected form, and
            // only the first hit is kept.
            var candidates = search.findByQuery(
                DBQuery.jpStartsWith(dictionaryForm) and DBQuery.jpExact(word.inSentence!!),
                1,
                canceled
            )
            if (candidates.isNotEmpty()) {
                result.add(candidates[0])
                continue
            }
        }
        if (canceled.get()) {
            throw CancellationException()
        }

        // single kanji: try KANJIDIC
        if (dictionaryForm.isSingleKanji()) {
            // A one-kanji word is looked up in KANJIDIC, and the first hit's ref is used before
            // any JMDict fallback.
            val entry = Kanji(dictionaryForm)
            val candidates =
                KanjidicQuery.resolve(
                    listOf(entry),
                    null,
                    null
                ).search(canceled)
            if (candidates.isNotEmpty()) {
                result.add(candidates[0].ref)
                continue
            }
        }

        // EDICT
        val reading = word.reading
        var candidates: List<EntryRef>
        // When the reading equals the dictionary form, the word is written in kana. Up to 100
        // exact matches are fetched, and the first entry with no kanji forms wins; otherwise all
        // matches stay and the first is taken below.
        if (reading == dictionaryForm) {
            candidates = search.findByJapanese(dictionaryForm, MatcherEnum.Exact, 100, canceled)
            val kanaOnly = candidates.firstOrNull { !it.jmDictEntry!!.kanji.isNotEmpty() }
            if (kanaOnly != null) {
                // prefer kana-only entries
                candidates = listOf<EntryRef>(kanaOnly)
            }
        } else {
            // Otherwise the entry must exactly match both the written form and the reading.
            candidates = search.findByQuery(
                DBQuery.jpExact(dictionaryForm) and DBQuery.jpExact(reading),
                1,
                canceled
            )
        }
        if (candidates.isEmpty()) {
            // This is the last JMDict attempt: an exact match on the dictionary form alone.
            candidates = search.findByJapanese(dictionaryForm, MatcherEnum.Exact, 1, canceled)
        }
        // Every word adds exactly one entry, so the result has the same size and order as words.
        if (candidates.isNotEmpty()) {
            result.add(candidates[0])
        } else {
            // nothing found -> mock entry
            result.add(JMDictEntry.mock(dictionaryForm).ref)
        }
    }
    return result
}

/**
 * Analyses the words of this entry
 * and returns a list of corresponding entries, one per word. Unrecognized words get a mock entry.
 */
@Throws(CancellationException::class)
fun ExamplesEntry.analyzeDeinflectedWords(canceled: AtomicBoolean): List<EntryRef> {
    require(this.words.isNotEmpty()) { "deinflectedWords is empty: $this" }
    // Delegates to the list version for this entry's words.
    return analyzeDeinflectedWords(this.words, canceled)
}

/**
 * Wrap [this] query with one that runs a query analysis if nothing is found.
 */
fun ITermQuery.analysisFallback(
    analysisFallbackPrependAsExampleSentence: Boolean,
    searchIn: LinkedHashSet<DictionaryMeta.DictionaryID>,
    builder: JMDictQuery.Builder
): ITermQuery {
    // The wrapped query and the three settings are passed unchanged into AnalysisFallbackQuery.
    return AnalysisFallbackQuery(
        this,
        analysisFallbackPrependAsExampleSentence,
        searchIn,
        builder
    )
}

/**
 * Splits a free-form sentence into dictionary entries, searching the given dictionaries.
 * deinflectWords decides whether unmatched verb-like prefixes are deinflected before the prefix is
 * shortened.
 */
class SentenceAnalyzer(
        dictionaries: MutableSet<DictionaryID>,
        private val deinflectWords: Boolean) {
    private val dictionaries: LinkedHashSet<DictionaryID>

    init {
        // Copying into a LinkedHashSet keeps the caller's iteration order and drops duplicates. An
        // empty set throws.
        this.dictionaries = LinkedHashSet<DictionaryID>(dictionaries)
        if (this.dictionaries.isEmpty()) {
            throw IllegalArgumentException("Parameter dictionaries: invalid value $dictionaries: must not be empty")
        }
        // EDICT_JB is moved to the front. After clear() and add(), addAll() keeps it first because
        // it is already present; for example, {A, EDICT_JB, B} becomes {EDICT_JB, A, B}.
        if (this.dictionaries.contains(DictionaryID.EDICT_JB)) {
            // edict first
            this.dictionaries.clear()
            this.dictionaries.add(DictionaryID.EDICT_JB)
            this.dictionaries.addAll(dictionaries)
        }
    }

    fun analyzeByWords(sentence: String, canceled: AtomicBoolean): MutableList<EntryInfo> {
        // Half-width katakana is normalised first, so all reported positions refer to the
        // normalised string, not the raw input.
        val s = sentence.halfwidthToKatakana()
        val analyzed = ArrayList<EntryInfo>()

        val timing = Timing("open-lucene")
        // One multi-dictionary search is opened per call and shared by every word.
        val edict = MultiJMDictSearch.newSearch(dictionaries)
        timing.mark("split-words")
        val words = this.getWords(s)
        log.info("Split sentence into $words, analyzing in $dictionaries")
        timing.mark("analysis")

        for (word in words) {
            if (canceled.get()) {
                throw CancellationException()
            }

            var w = word.trimmedWord

            // A run with no kana or kanji, such as "abc", becomes one mock entry that spans the
            // whole run.
            if (!w.containsKanaOrKanji()) {
                val mock = JMDictEntry.mock(w)
                analyzed.add(mock)
                mock.analyzedWordPositionInSentence = word.originalPositionInSentence

            } else {
                var prevWord: EntryInfo? = null

                // Each returned entry's origin is cut from the front of w until it is empty. The
                // loop ends only because every returned entry has a non-empty origin.
                while (w.length > 0) {
                    // This maps the remaining suffix back to sentence coordinates. For example, a
                    // run at 4..9 with 2 characters left gives position 8.
                    val positionInSentence = word.originalPositionInSentence.endInclusive + 1 - w.length
                    for (newInfo in this.findLongestWord(
                            w,
                            positionInSentence,
                            edict,
                            canceled,
                            prevWord
                    )) {
                        // Remembering the previous entry lets the next round detect な after a
                        // na-adjective.
                        prevWord = newInfo
                        analyzed.add(newInfo)
                        w = w.substring(newInfo.origin!!.length)
                    }
                }
            }
        }
        timing.mark("lucene-close")

        log.info("Analysis took " + timing.finish())

        return analyzed
    }

    /**
     * Holds a whitespace-trimmed, non-blank run and its index range in the normalised sentence.
     */
    private class Word(trimmedWord: String, val originalPositionInSentence: IntRange) {
        val trimmedWord: String = trimmedWord.trim()

        init {
            require(trimmedWord.isNotBlank())
        }

        override fun toString(): String = trimmedWord
    }

    private fun getWords(sentence: String): MutableList<Word> {
        // Any run of non-letter characters separates words, such as digits, spaces and
        // punctuation. Kana and kanji count as Java letters, so they stay inside words.
        val whitespace = "[^\\p{javaLetter}]+".toRegex()
        val split = sentence.split(whitespace).filterNotBlank()
        var offset = 0
        val res = ArrayList<Word>(split.size)
        for (word in split) {
            // The search starts at the end of the previous piece, so repeated words get their own
            // positions. For example, "猫、猫" gives ranges 0..0 and 2..2.
            val index = sentence.indexOf(word, offset)
            res.add(Word(word, index.until(index + word.length)))
            offset = index + word.length
        }
        return res
    }

    private fun findLongestWord(
            word: String,
            positionInSentence: Int,
            edict: IJMDictSearch,
            canceled: AtomicBoolean,
            prevWord: EntryInfo?): Array<EntryInfo> {
        if (prevWord != null && prevWord.ref.jmDictEntry != null) {
            // After a na-adjective entry, a leading な is always split off as its own particle,
            // without trying a longer match.
            if (prevWord.ref.jmDictEntry!!.allInf.contains(DictCode.adjna) && word.startsWith("な")) {
                return arrayOf(resolveSimpleParticle('な', positionInSentence, edict, canceled))
            }
        }
        // For a leading は or が, the longest match after the particle is compared with the longest
        // match that includes it. If the rest matches at least as many characters, for example 2
        // against 1, the particle is split off and two entries are returned.
        if (word.length > 1 && (word.startsWith("は") || word.startsWith("が"))) {
            val nextWord = word.substring(1)
            // マジ幸せ vs 私は僕が好き
            val nextWordRes = findLongestWord(nextWord, positionInSentence + 1, edict, canceled)
            val currentWordRes = findLongestWord(word, positionInSentence, edict, canceled)

            // The comparison uses the length of each match's kanji form or reading, not the length
            // of the consumed origin.
            return if (nextWordRes.getJapaneseKanjiOrReading(IRomanization.IDENTITY).length >= currentWordRes.getJapaneseKanjiOrReading(IRomanization.IDENTITY).length) {
                // は/が
                arrayOf(resolveSimpleParticle(word[0], positionInSentence, edict, canceled),
                        nextWordRes
                )
            } else {
                arrayOf(currentWordRes)
            }
        }
        // Without a particle rule, this returns exactly one entry.
        return arrayOf(this.findLongestWord(word, positionInSentence, edict, canceled))
    }

    private fun resolveSimpleParticle(
            particle: Char,
            positionInSentence: Int,
            edict: IJMDictSearch,
            canceled: AtomicBoolean): EntryInfo {
        // The first exact dictionary hit is used, or a mock if none. Either way, the entry covers
        // exactly one character at positionInSentence.
        val res = edict.findByJapanese(particle.toString(), MatcherEnum.Exact, 1, canceled)
        val ret = if (res.isNotEmpty())
            EntryInfo(res[0], null, particle.toString())
        else
            JMDictEntry.mock(particle.toString())
        ret.analyzedWordPositionInSentence = positionInSentence.until(positionInSentence + 1)
        return ret
    }

    private fun tryDeinflect(edict: IJMDictSearch, w: String, positionInSentence: Int, canceled: AtomicBoolean): EntryInfo? {
        // The resolver looks up kanji readings in EDICT_JB while deinflecting verbs.
        val deinflect = Deinflector(READING_RESOLVER)
        val deinflections = deinflect.deinflect(w, IRomanization.IDENTITY)
        // Returning null tells findLongestWord to shorten the prefix and try again.
        if (deinflections.isEmpty()) {
            return null
        }

        // The deinflected word is converted to hiragana, then up to 10 exact Japanese matches
        // restricted to its word classes are fetched. Only entries with a kanji form ending in the
        // word's last character are kept; for 食べる, for example, the entry must end with る. The
        // entry records the deinflection data and covers the whole inflected w.
        fun deinflectAndSearch(deinflectedWord: String, wordClass: EnumSet<InflectableWordClass>): EntryInfo? {
            require(wordClass.isNotEmpty())
            val qJap = IRomanization.NIHON_SHIKI.toHiragana(deinflectedWord)
            var q: DBQuery = DBQuery.jp(qJap, MatcherEnum.Exact)
            q = DBQuery.and(q, DBQuery.wordClass(wordClass))
            // keep only entries whose kanji end with the last character of the deinflected word
            val filtered =
                    edict.findByQuery(q, 10, canceled)
                            .filter { it.jmDictEntry!!.endsWith(qJap.substring(qJap.length - 1)) }
            if (filtered.isNotEmpty()) {
                return EntryInfo(
                        filtered[0],
                        deinflections[deinflectedWord],
                        w).apply {
                    this.analyzedWordPositionInSentence = positionInSentence.until(
                            positionInSentence + w.length
                    )
                }
            }
            return null
        }

        // The adjective reading is tried before any verb, using only its first deinflected form.
        val adj = deinflections.adj
        if (adj != null) {
            val (word, infs) = adj.deinflected.entries.first()
            val res = deinflectAndSearch(word, infs)
            if (res != null) {
                return res
            }
        }
        if (!deinflections.verb.isEmpty) {
            // Shorter deinflected verbs are tried first, and the first one that finds an entry
            // wins.
            val verbs = deinflections.verb.deinflectedVerbs.sortedBy { it.length }
            for (w2 in verbs) {
                if (deinflections[w2]!!.isNotEmpty()) {
                    val wc = deinflections.getWordClass(w2)

                    // A deinflected form with deinflection data is expected to have at least one
                    // word class; an empty set fails with IllegalStateException.
                    check(wc.isNotEmpty()) { "wordClass is empty for $w2; deinflections=$deinflections" }
                    val entryInfo = deinflectAndSearch(w2, wc)
                    if (entryInfo != null) {
                        return entryInfo
                    }
                }
            }
        }

        return null
    }

    private fun findLongestWord(
            word: String,
            positionInSentence: Int,
            edict: IJMDictSearch,
            canceled: AtomicBoolean): EntryInfo {
        // Both limits are 10, so at most the first 10 characters are ever tried as one word.
        val len = if (word[0].isKanji()) MAX_KANJI_WORD_LENGTH else MAX_KANA_WORD_LENGTH
        var w = if (word.length > len) word.substring(0, len) else word

        // The prefix shrinks by one character per pass. For "食べました", lengths 5, 4, 3 and so on are
        // tried, each as an exact lookup and then, if allowed, a deinflection.
        while (w.isNotEmpty()) {
            if (canceled.get()) {
                throw CancellationException()
            }
            // Exact search can return entries that match through other fields, so only those whose
            // kanji or reading equals w are kept.
            val matched = edict.findByJapanese(w, MatcherEnum.Exact, 10, canceled)
                // keep only entries with an exact kanji or reading match
                .filter { it.jmDictEntry!!.findByKanji(w) != null || it.jmDictEntry!!.findByReading(w) != null }
            if (matched.isNotEmpty()) {
                return EntryInfo(matched[0], emptyList(), w).apply {
                    this.analyzedWordPositionInSentence = positionInSentence.until(
                            positionInSentence + w.length
                    )
                }
            } else if (deinflectWords && isPossibleVerb(w)) {
                val res = tryDeinflect(edict, w, positionInSentence, canceled)
                if (res != null) {
                    return res
                }
            }
            w = w.substring(0, w.length - 1)
        }

        // When no prefix matched at all, a leading kanji falls back to its KANJIDIC entry.
        if (word.codePointAt(0).isKanji()) {
            val res = KanjidicQuery.resolve(listOf(word.codePointAt(0).toKanji()), null, null).search(canceled)
            if (res.isNotEmpty()) {
                return res[0].ref.kanjidicEntry!!.of(positionInSentence)
            }
        }

        // The last resort is a mock for the first UTF-16 char. Its range has one position, so the
        // outer loop always moves forward.
        val w2 = word.substring(0, 1)
        return (JMDictEntry.mock(w2)).apply {
            this.analyzedWordPositionInSentence = IntRange(positionInSentence, positionInSentence);
        }
    }


    companion object {
        private val log = LoggerFactory.getLogger(SentenceAnalyzer::class.java)

        /**
         * Returns null when DictionaryFS.ROOT is null. Otherwise it searches EDICT_JB verbs
         * starting with the kanji and scans their furigana segments for a two-code-point kanji
         * part starting with it. It returns the first single-character reading mapped to that
         * kanji.
         */
        val READING_RESOLVER: VerbDeinflector.ReadingResolver = object: VerbDeinflector.ReadingResolver {
            override fun resolve(verbKanji: Kanji): JpCharacter? {
                if (DictionaryFS.ROOT == null) {
                    return null
                }
                val jmDict = LuceneCache.getJMDict(DictionaryID.EDICT_JB)
                return jmDict.findByQuery(DBQuery.and(
                        DBQuery.jpStartsWith(verbKanji.kanji()),
                        DBQuery.inf(DictCode.VERBS))
                        , 10, AtomicBoolean(false)).asSequence()
                            .map { it.jmDictEntry!! }
                            .flatMap { it.rubyFuriganas.asSequence() }
                            .filter { it.kanji?.startsWith(verbKanji.kanji()) ?: false }
                            .filter { it.kanji!!.codePointCount(0, it.kanji!!.length) == 2 }
                            .mapNotNull { it.mapKanjiToReading(false)[verbKanji] as String? }
                            .filterNot { it.length != 1 }
                            .map { it[0] }
                            .map { JpCharacter(it) }
                            .firstOrNull()
            }
        }

        /**
         * isPossibleVerb rejects strings with more kanji than this.
         */
        private const val MAX_KANJI_COUNT_IN_VERB = 2
        private const val MAX_KANA_WORD_LENGTH = 10
        private const val MAX_KANJI_WORD_LENGTH = 10

        /**
         * The range covers the kanji's string length, which is 2 for a supplementary-plane kanji.
         */
        private fun Kanjidic2Entry.of(positionInSentence: Int): EntryInfo {
            return EntryInfo(EntryRef.of(this), null, this.kanji.kanji()).also {
                it.analyzedWordPositionInSentence = positionInSentence.until(positionInSentence + this.kanji.kanji().length)
            }
        }

        /**
         * An entry with no kanji forms never matches, so kana-only entries are dropped by the
         * deinflection filter.
         */
        fun JMDictEntry.endsWith(s: String): Boolean = this.kanjis.any { it.endsWith(s) }

        /**
         * Accepts only hiragana and kanji, with all kanji before any hiragana and at most two
         * kanji. For example, "勉強する" passes, while "たべ食" and "三日月" fail. An empty string returns
         * true.
         */
        private fun isPossibleVerb(w: String): Boolean {
            var kanjis = 0;
            var lastWasKana = false;
            for (cp in w.codePoints) {
                if (cp.isHiragana()) {
                    lastWasKana = true;
                } else if (cp.isKanji()) {
                    if (lastWasKana) {
                        return false;
                    } else if (++kanjis > MAX_KANJI_COUNT_IN_VERB) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return true;
        }
    }
}
