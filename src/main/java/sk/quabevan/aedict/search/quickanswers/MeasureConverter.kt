package sk.quabevan.aedict.search.quickanswers

/**
 * jpunit holds alternative spellings of one unit. Only the first matching suffix, in set iteration
 * order, is used.
 */
internal class MeasureConverter(
        val jpunit: Set<String>,
        val jpromaji: String,
        val multiplier: Double,
        val metricUnit: String) {
    /**
     * Converts an input such as "3尺" into a metric description, or returns null if the input
     * does not end with one of this converter's units or the amount is not a number.
     */
    fun convert(input: String): String? = jpunit
        .filter { input.endsWith(it) }
        .firstOrNull()
        ?.let { endswith ->
            input.dropLast(endswith.length).trim().toDoubleOrNull()?.let { converted ->
                "$converted $endswith ($jpromaji) = ${converted * multiplier} $metricUnit"
            }
        }

    /**
     * Shows the rate for one unit, for example "MeasureConverter(1 毛毫 (mō) = 0.0303 mm)".
     */
    override fun toString(): String {
        return "MeasureConverter(1 ${jpunit.joinToString("")} (${jpromaji}) = $multiplier $metricUnit)"
    }


}
