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
}

