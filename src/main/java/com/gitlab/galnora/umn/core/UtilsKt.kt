@file:JvmName("UtilsKt")

package com.gitlab.galnora.umn.core

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.util.concurrent.ConcurrentHashMap
import org.h2.mvstore.MVMap
import org.slf4j.LoggerFactory

/**
 * Puts given [value] in the map under the [key]. If the value is null, removes the key instead.
 */
fun <K, V> MutableMap<K, V>.putOrRemove(key: K, value: V?) {
    // Lets callers pass null to delete, matching the utility map rule that a null value means
    // deletion.
    if (value == null) remove(key) else put(key, value)
}

/**
 * Closes this [Closeable], swallowing any thrown [Exception]. Will log a warning in that case.
 */
fun Closeable.closeQuietly() = try {
    close()
} catch (e: Exception) {
    // Uses the logger of the runtime class of this Closeable, so the warning is attributed to the
    // class being closed.
    LoggerFactory.getLogger(javaClass).warn("Failed to close $this", e)
}

/**
 * Executes a [block] and returns this [Closeable]; [Closeable.close] is called if the [block] fails.
 * Typical pattern is
 *
 * ```
 * store.tryInit {
 *   // initialization code which may fail
 * }
 * ```
 */
inline fun <T: Closeable> T.tryInit(block: () -> Unit): T = try {
    // The receiver is returned only after block completes normally.
    block()
    this
} catch (t: Throwable) {
    // A failure during close is attached to the original failure as suppressed, so the block's
    // exception is the one rethrown.
    try { close() } catch (e: Throwable) {
        // Errors from addSuppressed itself are ignored so that t is still thrown.
        try { t.addSuppressed(e) } catch (t2: Throwable) {}
    }
    throw t
}

/**
 * Returns everything block wrote; the stream is never closed, which a ByteArrayOutputStream does
 * not need.
 */
fun serializeData(block: (DataOutputStream) -> Unit): ByteArray {
    val bos = ByteArrayOutputStream()
    // DataOutputStream writes straight to the byte stream with no buffer, so toByteArray sees all
    // data without a flush.
    block(DataOutputStream(bos))
    return bos.toByteArray()
}

/**
 * Replaces the value under [key] with the result of [remappingFunction] if the key is present; removes the key
 * if the function returns null. Retries if the value was concurrently replaced.
 * @return the new value, or null if there was no value or it has been removed.
 */
fun <K, V> MVMap<K, V>.updateIfPresent(key: K, remappingFunction: (K, V) -> V?): V? { synchronized(this) {
    // replace and remove succeed only if the value is still old; if another writer changed it, the
    // loop reads again and recomputes.
    while (true) {
        // A missing key ends the loop with null and never calls remappingFunction.
        val old = get(key) ?: return null
        val new = remappingFunction(key, old)
        if (new != null) {
            if (replace(key, old, new)) {
                return new
            }
        } else {
            if (remove(key, old)) {
                return null
            }
        }
    }
} }

/**
 * The lock covers only callers of this function; other writers to the map can still race, which
 * the compare-and-replace loop absorbs.
 */
fun <K, V> ConcurrentHashMap<K, V>.updateIfPresent(key: K, remappingFunction: (K, V) -> V?): V? { synchronized(this) {
    while (true) {
        val old: V = get(key) ?: return null
        val new: V? = remappingFunction(key, old)
        if (new != null) {
            if (replace(key, old, new)) {
                return new
            }
        } else {
            if (remove(key, old)) {
                return null
            }
        }
    }
} }
