/*
 * Turns input into at most one synthetic dictionary entry that pairs an imperial era date with its
 * Gregorian year. Input that reads as an integer is taken as a Gregorian year. Anything else goes
 * to the Japanese-text parser. Both paths meet in getToEntry.
 */
package sk.quabevan.aedict.search.quickanswers

import java.text.ParseException

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.util.JapaneseEra
import sk.quabevan.aedict.util.JapaneseImperialDate

object JapaneseImperialYearQuickAnswer : QuickAnswer {
    override val name: String
        get() = "Imperial Year Auto-Conversion"

    val log: Logger = LoggerFactory.getLogger(JapaneseImperialYearQuickAnswer::class.java)

    override fun analyze(rawTrimmedInput: String): List<JMDictEntry> {
        // An integer outside validGregorianYearRange returns an empty list at once and never
        // reaches the text parser.
        rawTrimmedInput.toIntOrNull()?.let {
            return if (it in JapaneseEra.validGregorianYearRange)
                listOf(getToEntry(JapaneseImperialDate(it)))
            else
                listOf()
        }

        // A ParseException is logged at debug level and becomes null, so bad text gives no answer
        // rather than an error.
        val imperialDate = try {
            JapaneseImperialDate.parseJp(rawTrimmedInput)
        } catch (e: ParseException) {
            log.debug("Failed to parse imperial year from $rawTrimmedInput: $e")
            null
        }

        return if (imperialDate == null)
            emptyList()
        else
            listOf(getToEntry(imperialDate))
    }

    /**
     * The entry's headword is the imperial text, and its gloss is the Gregorian year followed by
     * the era's English name and the year within that era.
     */
    private fun getToEntry(imperialDate: JapaneseImperialDate): JMDictEntry {
        val jmDictEntry = JMDictEntry.synthetic(
                imperialDate.imperial,
                imperialDate.gregorianYear.toString() + " (" + imperialDate.era.enname + " " +
                    imperialDate.era.gregorianToEra(imperialDate.gregorianYear) + ")",
                ""
        ).jmDictEntry!!

        return jmDictEntry
    }
}
