/*
 * Scores dictionary entries by how common their written forms are. Subclasses rate a single kanji
 * or reading string through supports, getCommonality and getMaxCommonality, and the list methods
 * combine those ratings for a whole entry. Kanji forms take precedence, and readings are consulted
 * only when the entry has no kanji at all. The KanjiData and ReadingData overloads map to plain
 * strings and delegate to the String-list versions.
 */
package sk.quabevan.aedict.dict

abstract class Commonality {
    fun supports(kanji: List<JMDictEntry.KanjiData>, reading: List<JMDictEntry.ReadingData>): Boolean {
        return supports(kanji.map { it.kanji }, reading.map { it.reading })
    }

    // The String-list overloads get their own JVM names, since they erase to the same signature as the overloads above.
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("supports2")
    open fun supports(kanji: List<String>, reading: List<String>): Boolean {
        // An entry with neither kanji nor readings is rejected with IllegalArgumentException
        // rather than treated as unsupported.
        require(!(kanji.isEmpty() && reading.isEmpty())) { "Parameter reading: invalid value $reading: both kanji and reading is empty" }

        if (kanji.any { supports(it) })
            return true

        // If an entry has kanji and none of them is supported, the result is false even when one
        // of its readings would be supported.
        if (kanji.isEmpty()) {
            if (reading.any { supports(it) })
                return true
        }
        return false
    }

    fun getCommonality(kanji: List<JMDictEntry.KanjiData>, reading: List<JMDictEntry.ReadingData>): Short {
        return getCommonality(kanji.map { it.kanji }, reading.map { it.reading })
    }

    @JvmName("getCommonality2")
    fun getCommonality(kanji: List<String>, reading: List<String>): Short {
        require(!(kanji.isEmpty() && reading.isEmpty())) { "Parameter reading: invalid value $reading: both kanji and reading is empty" }

        // The result is the minimum score over the considered strings, starting from
        // Short.MAX_VALUE; for kanji scores 5 and 3 with a maximum of 10, the result is 3.
        var i = Short.MAX_VALUE.toInt()
        kanji.forEach {
            i = i.coerceAtMost(getCommonality(it).toInt())
        }
        if (kanji.isEmpty()) {
            reading.forEach {
                i = i.coerceAtMost(getCommonality(it).toInt())
            }
        }
        // The result is capped at getMaxCommonality, and any negative score returned by a subclass
        // fails the require below.
        i = i.coerceAtMost(getMaxCommonality().toInt())
        require(i >= 0) { "Commonality cannot be less than 0: $i" }
        return i.toShort()
    }

    fun getCommonalityFloat(kanji: List<JMDictEntry.KanjiData>, reading: List<JMDictEntry.ReadingData>): Float {
        return getCommonalityFloat(kanji.map { it.kanji }, reading.map { it.reading })
    }

    @JvmName("getCommonalityFloat2")
    fun getCommonalityFloat(kanji: List<String>, reading: List<String>): Float {
        // The score is normalized against the maximum, so a score of 3 with a maximum of 10 gives
        // 0.3, and the result never exceeds 1.
        return (getCommonality(kanji, reading).toFloat() / getMaxCommonality()).coerceAtMost(1f)
    }

    abstract fun supports(kana: String): Boolean

    abstract fun getCommonality(kana: String): Short

    abstract fun getMaxCommonality(): Short
}
