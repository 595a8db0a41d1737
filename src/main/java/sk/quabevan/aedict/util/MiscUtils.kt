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

    /**
     * True for null, empty or whitespace-only text.
     */
    @JvmStatic
    fun isBlank(s: String?): Boolean = s.isNullOrBlank()
}

