/*
 * Argument checks for Kotlin and Java that fail with an IllegalArgumentException naming the
 * parameter.
 */
package sk.quabevan.aedict.util

object Check {
    /**
     * Returns the value, or throws IllegalArgumentException when it is null.
     */
    @JvmStatic
    fun <T> requireNotNull(value: T?): T = value ?: throw IllegalArgumentException("Parameter value: must not be null")

    /**
     * Returns the text, or throws IllegalArgumentException when it is null or blank.
     */
    @JvmStatic
    @JvmOverloads
    fun requireNotBlank(value: String?, name: String = "value"): String =
        if (value.isNullOrBlank()) throw IllegalArgumentException("Parameter $name: must not be blank") else value
}
