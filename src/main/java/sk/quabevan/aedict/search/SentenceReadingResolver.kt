package sk.quabevan.aedict.search

import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.ExamplesEntry
import sk.quabevan.aedict.dict.Gloss
import sk.quabevan.aedict.dict.RubyFurigana
import sk.quabevan.aedict.kanji.containsKanji
import sk.quabevan.aedict.kanji.getKanjis
import sk.quabevan.aedict.util.Language

/**
 * Resolving word reading (and furigana) in a given context.
 */
class SentenceReadingResolver private constructor(sentence: String, analyzed: List<EntryInfo>) {
    private val reading = StringBuilder()
    private val furigana = StringBuilder()

    init {
        // The reading and the furigana are built in two separate buffers.
        var pos = 0
        for (info in analyzed) {
            // print non analyzed part first.
            val r = info.analyzedWordPositionInSentence!!
            // Assumes analyzed words are ordered by position and do not overlap; otherwise
            // substring throws because pos would exceed r.start.
            appendSimple(sentence.substring(pos, r.start))
            // The range is inclusive, so the next unanalyzed part starts one past its end.
            pos = r.endInclusive + 1

            // now print analyzed word. The assumption is, furigana readings from dictionary should be correct.
            var resolved = false
            val wordInSentence = sentence.substring(r.start, r.endInclusive+1)
            if (!wordInSentence.containsKanji()) {
                // just pure kana is in here. Just add it to the reading and move on, no need to resolve anything.
                appendSimple(wordInSentence)
            } else if (info.isDeinflected()) {
                // deinflected word: only a kanji-by-kanji resolution is attempted.
                val furigana = info.ref.rubyFuriganas
                val readingFromSentence = tryResolveAllKanjis(wordInSentence, furigana)
                if (readingFromSentence != null) {
                    appendResolved(readingFromSentence, wordInSentence)
                } else {
                    appendSimple(wordInSentence)
                }
            } else {
                // word is not deinflected.
                val furigana = info.ref.rubyFuriganas
                for (f in furigana) {
                    // A dictionary furigana whose kanji form matches the sentence word exactly is
                    // taken as is, before falling back to kanji-by-kanji resolution.
                    if (wordInSentence == f.kanji) {
                        append(f)
                        resolved = true
                        break
                    }
                }
                if (!resolved) {
                    // Reached when the word appears in a form no furigana spells exactly, e.g.
                    // with differing okurigana.
                    val readingFromSentence = tryResolveAllKanjis(wordInSentence, furigana)
                    if (readingFromSentence != null) {
                        appendResolved(readingFromSentence, wordInSentence)
                        resolved = true
                    }
                }

                if (!resolved) {
                    appendSimple(wordInSentence)
                }
            }
        }

        // now print rest of the sentence (maybe empty)
        appendSimple(sentence.substring(pos, sentence.length))
    }

    private fun append(f: RubyFurigana) {
        reading.append(f.reading)
        furigana.append(f.format(RubyFurigana.FORMATTER_FURIGANA_VIEW))
    }

    private fun appendSimple(kana: String) {
        reading.append(kana)
        furigana.append(kana)
    }

    /**
     * Appends the common prefix and suffix as plain kana to both buffers, and the remaining middle part as reading
     * resp. furigana.
     * Computes common suffix and prefix in [reading] vs [wordInSentence] producing furigana if possible.
     */
    private fun appendResolved(reading: String, wordInSentence: String) {
        var r = reading
        var w = wordInSentence
        // Example: reading "たべる" vs word "食べる" gives no prefix, suffix "べる", leaving "た" as the
        // furigana over "食".
        val prefix = r.commonPrefixWith(w)
        appendSimple(prefix)
        r = r.substring(prefix.length)
        w = w.substring(prefix.length)

        val suffix = r.commonSuffixWith(w)
        // The suffix is cut from the remainder after the prefix, so prefix and suffix never
        // overlap.
        r = r.substring(0, r.length-suffix.length)
        w = w.substring(0, w.length-suffix.length)

        this.reading.append(r)
        // Writes the middle part straight into the furigana buffer; when the whole word matched,
        // both parts are empty.
        RubyFurigana.FORMATTER_FURIGANA_VIEW.format(w, r, furigana)
        appendSimple(suffix)
    }

    companion object {
        /**
         * Resolves the reading and furigana of [sentence] and wraps them in an auto-generated examples entry.
         */
        fun resolve(sentence: String, analyzed: List<EntryInfo>): ExamplesEntry {
            val resolver = SentenceReadingResolver(sentence, analyzed)

            return ExamplesEntry(
                    Gloss()
                        .add(Language.ENGLISH, "Auto-generated sentence entry"),
                    sentence, resolver.reading.toString(), emptyList(), null, resolver.furigana.toString())
        }

        private fun tryResolveAllKanjis(word: String, furiganas: List<RubyFurigana>): String? {
            // Duplicates are dropped so a repeated kanji needs only one reading entry.
            val distinct = word.getKanjis().toSet()
            for (ruby in furiganas) {
                val map = ruby.mapKanjiToReading(false)
                // Only a furigana that gives a reading for every kanji in the word is used; a
                // partial match would leave kanji in the reading.
                if (map.keys.containsAll(distinct)) {
                    // resolve all distinct kanjis.
                    var w = word
                    for (e in map) {
                        // Each kanji is replaced everywhere it occurs, including repeats.
                        w = w.replace(e.key.kanji(), e.value)
                    }
                    return w
                }
            }

            // Null means no single furigana covers all kanji, and the caller falls back to the
            // plain text.
            return null
        }
    }
}
