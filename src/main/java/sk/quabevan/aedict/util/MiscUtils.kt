/*
 * Exposes Kotlin extension helpers as static methods for Java callers, plus helpers that rethrow
 * throwables.
 */
package sk.quabevan.aedict.util

import java.io.Closeable

/**
 * Helpers for Java callers.
 */
object MiscUtils {
    @JvmStatic
    fun closeQuietly(c: Closeable?) {
        c?.closeQuietly()
    }

    @JvmStatic
    fun join(items: Iterable<*>?, separator: String): String = items?.joinToString(separator) ?: ""

    @JvmStatic
    fun intersects(a: Set<*>, b: Set<*>): Boolean = a.intersects(b)

    @JvmStatic
    fun isBlank(s: CharSequence?): Boolean = s.isNullOrBlank()

    @JvmStatic
    fun equals(a: Any?, b: Any?): Boolean = a == b

    /** Throws [t] when it is unchecked or of [declaredType]; otherwise returns. */
    @JvmStatic
    @Throws(Throwable::class)
    fun <X : Throwable> propagateIfPossible(t: Throwable, declaredType: Class<X>) {
        // Returns normally only for a checked throwable that is not of declaredType, leaving the
        // caller to handle it.
        if (t is RuntimeException || t is Error || declaredType.isInstance(t)) throw t
    }

    /** Throws [t] when it is unchecked; otherwise throws it wrapped in a RuntimeException. */
    @JvmStatic
    fun propagate(t: Throwable): RuntimeException {
        if (t is RuntimeException || t is Error) throw t
        throw RuntimeException(t)
    }

    /** Reads the reader to its end and closes it. */
    @JvmStatic
    fun readFully(reader: java.io.Reader): String = reader.use { it.readText() }

    /** The bytes in hex, for example "0a:ff" with the separator ":". */
    @JvmStatic
    fun toHex(bytes: ByteArray, separator: String): String = bytes.toHex(separator)
}

