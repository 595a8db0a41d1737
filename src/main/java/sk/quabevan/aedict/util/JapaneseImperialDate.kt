/*
 * Stores a year as a Gregorian number that must fall within the era range, and derives its era and
 * kanji form on demand. parseJp accepts strings such as 平成2年 or 令和 五. It matches the era name and
 * year with a regex, reads the year as Arabic digits or through parseJpNumber, requires it to be
 * 1..99, and converts it using the era's start year.
 */
package sk.quabevan.aedict.util

import java.text.ParseException
import java.util.NoSuchElementException
import java.util.regex.Pattern

/**
 * A digit's value is its index plus 1, so 十 at index 9 would be 10, but 十 is handled separately.
 */
private val jpdigits = "一二三四五六七八九十"

/**
 * Parses a simple kanji numeral such as 二十三.
 */
fun String.parseJpNumber(): Int {
    if (isEmpty()) {
        throw ParseException("Empty string", 0)
    }

    var answer = 0

    // For 二十三 the steps are 2, then 2 × 10 = 20, then 23. For 十五, a leading 十 sets 10 and 五 makes
    // 15.
    for (d in this) {
        when {
            d == '十' -> {
                if (answer == 0) {
                    answer = 10
                } else {
                    answer *= 10
                }
            }
            else -> {
                val n = jpdigits.indexOf(d)

                if (n < 0) {
                    throw ParseException("$this: contains invalid digit $d", 0)
                }

                answer += n + 1
            }
        }
    }

    return answer
}

data class JapaneseImperialDate(val gregorianYear: Int): Comparable<JapaneseImperialDate> {
    init {
        require(gregorianYear in JapaneseEra.validGregorianYearRange) { "Invalid parameter gregorianYear: $gregorianYear must be in ${JapaneseEra.validGregorianYearRange}" }
    }

    /**
     * Finds the latest era that starts at or before the year. The init range check means one
     * always exists.
     */
    val era: JapaneseEra get() = JapaneseEra.values().reversed().first { it.startingYearGregorian <= gregorianYear }

    /**
     * For example, 1990 gives "1990 (Heisei 2)".
     */
    override fun toString() = "${gregorianYear} (${era.enname} ${era.gregorianToEra(gregorianYear)})"
    override fun compareTo(other: JapaneseImperialDate) = gregorianYear.compareTo(other.gregorianYear)

    /**
     * For example, 2023 gives 令和5年.
     */
    val imperial: String get() = "${era.jpname}${era.gregorianToEra(gregorianYear)}年"

    companion object {
        /**
         * Matches the whole input: an era name, optional spaces, Arabic or kanji digits, optional
         * 年 and any trailing text.
         */
        private val pattern = Pattern.compile("(${JapaneseEra.values().joinToString(separator = "|") { it.jpname }})\\s*([0-9$jpdigits]+)\\s*年?.*")!!

        fun parseJp(jp: String): JapaneseImperialDate {
            val match = pattern.matcher(jp)
            if (!match.matches()) {
                throw ParseException("$jp: unknown format", 0)
            }

            val m = match.toMatchResult()
            val era = m.group(1)
            for (e in JapaneseEra.values()) {
                if (e.jpname == era) {
                    val ysPart = match.group(2)
                    // Only the first character picks the parser, so a mixed year such as 1十
                    // reaches toInt and ends as a ParseException.
                    var y = if (ysPart[0] in '0'..'9') {
                        try {
                            ysPart.toInt()
                        } catch (t: NumberFormatException) {
                            throw ParseException("$jp: failed to parse era year: $t", 0)
                        }
                    } else {
                        ysPart.parseJpNumber()
                    }
                    // Years 1..99 always convert into the valid range, so the constructor's
                    // require holds.
                    if (y !in 1 .. 99) {
                        throw ParseException("$jp: era year must be 1..99", 0)
                    }
                    return JapaneseImperialDate(e.eraToGregorian(y))
                }
            }

            /**
             * unreachable
             */
            throw NoSuchElementException("Array contains no element matching the predicate.")
        }
    }
}
