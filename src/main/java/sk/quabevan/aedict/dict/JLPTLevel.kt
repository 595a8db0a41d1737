/*
 * Maps JLPT levels 1 to 5 onto enum constants. Each constant's kanjis property delegates to the
 * matching KanjiQuiz entry, and of() turns a numeric level back into its constant.
 */
package sk.quabevan.aedict.dict

import sk.quabevan.aedict.kanji.KanjiQuiz

@Suppress("unused")
public enum class JLPTLevel(@JvmField public val jlpt: Byte) {
    N1(1) {
        override val kanjis: String get() = KanjiQuiz.JlptN1.kanjis()
    },
    N2(2) {
        override val kanjis: String get() = KanjiQuiz.JlptN2.kanjis()
    },
    N3(3) {
        override val kanjis: String get() = KanjiQuiz.JlptN3.kanjis()
    },
    N4(4) {
        override val kanjis: String get() = KanjiQuiz.JlptN4.kanjis()
    },
    N5(5) {
        override val kanjis: String get() = KanjiQuiz.JlptN5.kanjis()
    };

    init {
        require(jlpt in 1..5) { "Parameter jlpt: invalid value $jlpt: must be 1..5" }
    }

    /**
     * Each constant overrides this as a getter, so the kanji string is fetched from KanjiQuiz on
     * every read rather than stored.
     */
    public abstract val kanjis: String

    override fun toString(): String {
        return "JLPT N$jlpt"
    }

    public companion object {
        @JvmStatic
        public fun of(jlptLevel: Int): JLPTLevel {
            require(jlptLevel in 1..5) { "Parameter jlptLevel: invalid value $jlptLevel: must be 1..5" }
            // This relies on the constants being declared in ascending order: level 3 gives index
            // 2, which is N3, so reordering them would break the lookup.
            return JLPTLevel.values()[jlptLevel - 1]
        }

        @JvmStatic
        public fun of(jlptLevel: Byte): JLPTLevel = of(jlptLevel.toInt())
    }
}
