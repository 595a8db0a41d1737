package sk.quabevan.aedict.util

object Check {
    /**
     * Returns the value, or throws IllegalArgumentException when it is null.
     */
    @JvmStatic
    fun <T> requireNotNull(value: T?): T = value ?: throw IllegalArgumentException("Parameter value: must not be null")
}
