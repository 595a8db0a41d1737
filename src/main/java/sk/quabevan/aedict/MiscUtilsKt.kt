/*
 * Small display helpers: inflection-chart checks, EnumSet conversion, HTML tag stripping and
 * byte-size formatting.
 */
@file:JvmName("MiscUtilsKt")

package sk.quabevan.aedict

import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.inflection.getInflectableBase
import java.text.DecimalFormat
import java.util.EnumSet
import kotlin.math.log10
import kotlin.math.pow
import kotlin.text.Regex

val INFLECTION_CHART_READING: Boolean = false

fun JMDictEntry.canShowInflectionChart(): Boolean = this.getInflectableBase() != null

/**
 * Building from the reified class lets an empty collection still give a typed empty set.
 */
inline fun <reified E : Enum<E>> Collection<E>.toEnumSet(): EnumSet<E> = EnumSet.noneOf(E::class.java).apply {
    addAll(this@toEnumSet)
}

/**
 * Matches opening, self-closing and closing HTML tags.
 */
private val htmlTagRegex = Regex("<[^</>]*/?>|</[^</>]*>")

/**
 * Only the tags are removed and the text between them is kept, so "<b>x</b>" becomes "x".
 */
public fun String.removeHtmlTags(): String =
    this.replace(htmlTagRegex, "")

public fun Long.formatHumanReadableFileSize(): String {
    // Zero and negative sizes stop here, before log10, which is undefined for them.
    if (this <= 0) return "0"
    val units = arrayOf("B", "kB", "MB", "GB", "TB", "PB")
    // 1536 gives about 1.06, so group 1 and "1.5 kB"; coerceIn keeps larger sizes in PB.
    val digitGroups = (log10(this.toDouble()) / log10(1024.0)).toInt().coerceIn(units.indices)
    return DecimalFormat("#,##0.#").format(this / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
}
