package sk.quabevan.aedict3.util

import java.util.EnumSet
import sk.quabevan.aedict.EntryVariable
import sk.quabevan.aedict.dict.DictCode
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.util.android.IHasCaption
import sk.quabevan.aedict3.util.export.Exporter2

class KConfig {
    companion object {
    }

    enum class WordTypeEnum(
        override val caption: String,
        codes: Set<DictCode>?
    ) : IHasCaption {
        All("All words", null),
        Nouns("Nouns", DictCode.NOUNS),
        AllVerbs("Verbs", DictCode.VERBS),
        GodanVerbs("Verbs - Godan only", DictCode.GODAN_VERBS),
        IchidanVerbs("Verbs - Ichidan only", DictCode.ICHIDAN_VERBS),
        Adjectives("Adjectives", DictCode.ADJECTIVES),
        IAdjectives("Adjectives i", DictCode.I_ADJECTIVES),
        NaAdjectives("Adjectives na", DictCode.NA_ADJECTIVES);

        override val description: Nothing? get() = null
        /**
         * Copied into an EnumSet so membership checks are fast and later changes to the source set
         * don't leak in; stays null for All, meaning no word-type filter.
         */
        val dictCodes: EnumSet<DictCode>? = codes?.let { EnumSet.copyOf(it) };
    }

    enum class FlashcardFormat(@JvmField val caption: String) {
        KanjiToReadingEnglish("Kanji, Reading+English") {
            protected override val front: String = "%kanji%"
            // Computed on every read, so toggling the furigana export setting takes effect without
            // restarting; front is fixed at construction.
            protected override val back: String
                get() = "${if (AedictApp.getConfig().isExportFurigana) "%furigana_anki%" else "%reading%"}: %sense%"
        },
        KanjiReadingToEnglish("Kanji+Reading, English") {
            protected override val front: String = "%furigana_anki%"
            protected override val back: String = "%sense%"
        },
        EnglishToKanjiReading("English, Kanji+Reading") {
            protected override val front: String = "%sense%"
            protected override val back: String = "%furigana_anki%"
        },
        KanjiToSense("Kanji, English") {
            protected override val front: String = "%kanji%"
            protected override val back: String = "%sense%"
        };

        protected abstract val front: String
        protected abstract val back: String
        /**
         * Returns exactly two elements: index 0 is the front, index 1 the back, each with the
         * %...% placeholders replaced from the entry.
         */
        fun getFrontBack(entry: EntryRef): Array<String> {
            // Built per call, so the current romanization setting is always applied; the cache is
            // computed once and shared by both templates.
            val processor = EntryVariable.Processor(AedictApp.getConfig().displayRomanization, null,  Exporter2.EntryVariableContext())
            val cache = processor.toCache(EntryInfo(entry, null, null))
            var front = this.front
            var back = this.back
            front = EntryVariable.Formatter.parse(front).format(cache)
            back = EntryVariable.Formatter.parse(back).format(cache)
            return arrayOf(front, back)
        }
    }
}
