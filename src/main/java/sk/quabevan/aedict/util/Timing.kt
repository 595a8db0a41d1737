/*
 * Measures elapsed wall time with System.currentTimeMillis and formats it for logs; timing wraps a
 * block so the total is logged even when the block throws.
 */
package sk.quabevan.aedict.util

import org.slf4j.Logger

/**
 * Measures the time of a task and of its parts: each mark ends the part before it. finish()
 * tells the total and each part, for example "onCreate: 120ms (inflate: 80ms, bind: 40ms)".
 */
class Timing(val name: String) {
    private val start = System.currentTimeMillis()
    private var partName: String? = null
    private var partStart = start
    private val parts = StringBuilder()

    fun mark(part: String) {
        // The first mark only resets partStart, since no part is open yet; time before it shows in
        // the total but in no part.
        endPart()
        partName = part
    }

    private fun endPart() {
        val now = System.currentTimeMillis()
        partName?.let { parts.append(if (parts.isEmpty()) "" else ", ").append("$it: ${now - partStart}ms") }
        partStart = now
    }

    fun finish(): String {
        endPart()
        // Clearing the name makes a second finish add no part again.
        partName = null
        val total = "$name: ${System.currentTimeMillis() - start}ms"
        return if (parts.isEmpty()) total else "$total ($parts)"
    }
}

/**
 * Runs the block with a [Timing], then logs how long it took.
 */
inline fun <T> timing(log: Logger, name: String, block: Timing.() -> T): T {
    val t = Timing(name)
    try {
        return t.block()
    } finally {
        log.info(t.finish())
    }
}
