/*
 * Decides how search terms are compared with an entry's kanji and reading strings. Each constant
 * implements the single-string matches, and the set version accepts an entry when any term matches
 * any kanji or reading. The two flags record whether a match is anchored at the start or at the
 * end, and startEnd maps a flag pair back to its constant.
 */
package sk.quabevan.aedict.dict

public enum class MatcherEnum(
        @JvmField public val mustStartWith: Boolean,
        @JvmField public val mustEndWith: Boolean
) {
    Substring(false, false) {
        override fun matches(
                term: String,
                withWhat: String): Boolean {
            // The term is looked for inside the candidate, so the term "ab" matches "xaby".
            return withWhat.contains(term)
        }
    },
    Exact(true, true) {
        override fun matches(term: String, withWhat: String): Boolean {
            return term == withWhat
        }

        // Uses set membership instead of comparing every term with every string, which gives the
        // same result because Exact matching is plain equality.
        override fun matches(
                terms: Set<String>,
                entry: JMDictEntry): Boolean {
            if (terms.isEmpty()) {
                return false
            } else if (entry.kanji.any { terms.contains(it.kanji) }) {
                return true
            } else if (entry.reading.any { terms.contains(it.reading) }) {
                return true
            }
            return false
        }
    },
    StartsWith(true, false) {
        override fun matches(
                term: String,
                withWhat: String): Boolean {
            return withWhat.startsWith(term)
        }
    },
    EndsWith(false, true) {
        override fun matches(
                term: String,
                withWhat: String): Boolean {
            return withWhat.endsWith(term)
        }
    };

    public open fun matches(terms: Set<String>, entry: JMDictEntry): Boolean {
        if (terms.isEmpty()) {
            return false
        } else if (entry.kanji.any { v -> terms.any { matches(it, v.kanji) } }) {
            return true
        } else if (entry.reading.any { v -> terms.any { matches(it, v.reading) } }) {
            return true
        }
        return false
    }

    public abstract fun matches(term: String, withWhat: String): Boolean

    public companion object {
        // Indexed as [startWith][endWith].
        private val START_END = arrayOf(
                arrayOf(Substring, EndsWith),
                arrayOf(StartsWith, Exact)
        )

        @JvmStatic
        public fun parse(name: String?, defaultValue: MatcherEnum?): MatcherEnum {
            // A null name returns defaultValue, which must then be non-null or a
            // NullPointerException is thrown; an unknown name makes valueOf throw.
            return if (name == null) defaultValue!! else valueOf(name)
        }

        @JvmStatic
        public fun startEnd(mustStart: Boolean, mustEnd: Boolean): MatcherEnum {
            // For example, mustStart true and mustEnd false selects row 1, column 0, which is
            // StartsWith.
            return START_END[if (mustStart) 1 else 0][if (mustEnd) 1 else 0]
        }
    }
}
