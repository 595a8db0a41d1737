/*
 * Provides general extension helpers: word tokenizing, inclusive IntRange overlap and merging,
 * exact-count stream reading and skipping, stream and file size computation, and small collection
 * utilities. Each helper stands alone except for a few links: splitByWhitespaces uses the shared
 * REGEX_WHITESPACES, simplifyRanges builds on contains and intersection, and readFully(Int)
 * delegates to readFully(ByteArray).
 */
package sk.quabevan.aedict.util

import java.io.Closeable
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.text.BreakIterator
import java.util.LinkedHashSet
import java.util.LinkedList

import kotlin.ranges.IntRange

import org.slf4j.LoggerFactory

import sk.quabevan.aedict.kanji.isJpChar

/**
 * Kotlin's toSet already returns a LinkedHashSet for more than one element, so that result is
 * reused; other results are copied, and first-occurrence order is kept either way.
 */
fun <T> Iterable<T>.toLinkedSet(): LinkedHashSet<T> {
    val set = this.toSet()
    return set as? LinkedHashSet ?: LinkedHashSet(set)
}

val String.codePoints: Iterable<Int>
    get() {
        val input = this
        return object : Iterable<Int> {
            /**
             * Each iterator call starts a fresh CodePointIterator, so the Iterable can be
             * traversed repeatedly.
             */
            override fun iterator(): Iterator<Int> = CodePointIterator(input)
        }
    }


/**
 * Splits on BreakIterator word boundaries, but a code point for which isJpChar holds always
 * becomes its own word. Trace of "ab日c": "ab" is added, then 日 is added alone, then "c". Segments
 * that are blank after trimming are always dropped. Other segments are dropped when their first
 * code point is neither a letter nor a digit, unless punctuation is true.
 */
fun String.splitToWords(punctuation: Boolean = false): LinkedList<String> {
    var input = this
    val bi = BreakIterator.getWordInstance().apply { setText(input) }

    val result = LinkedList<String>()
    while (true) {
        val start = bi.current()

        // japanese chars are force-skipped, each one becomes a word of its own
        if (start < input.length) {
            val cp = input.codePointAt(start)
            if (cp.isJpChar()) {
                val str = String(intArrayOf(cp), 0, 1)
                result.add(str)
                // The rest of the string becomes the new input and the iterator restarts at 0, so
                // start and end always refer to the shortened string. str.length is 2 for a
                // supplementary code point, which skips it whole.
                input = input.substring(start + str.length)
                bi.setText(input)
                continue
            }
        }

        val end = bi.next()
        if (end == BreakIterator.DONE) {
            break
        }

        val str = input.substring(start, end).trim()
        if (str.isEmpty()) {
            continue
        }
        val first = str.codePointAt(0)
        // str can be separators, we don't want them
        if (punctuation || first.isAlphabetic() || Character.isDigit(first)) {
            result.add(str)
        }
    }
    return result
}

/**
 * Covers letter categories plus LETTER_NUMBER, such as Roman numeral signs, but not decimal
 * digits. This is why splitToWords also checks isDigit.
 */
fun Int.isAlphabetic(): Boolean {
    return when (Character.getType(this).toByte()) {
        Character.UPPERCASE_LETTER, Character.LOWERCASE_LETTER, Character.TITLECASE_LETTER, Character.MODIFIER_LETTER,
        Character.OTHER_LETTER, Character.LETTER_NUMBER -> true
                else -> false
    }
}

fun Iterable<String>.filterNotBlank(): List<String> {
    val result = ArrayList<String>()
    forEach { if (!it.isBlank()) result.add(it) }
    return result
}

fun CharSequence.splitByWhitespaces(): List<String> {
    // A leading separator yields an empty first piece, which filterNotBlank removes, so "  a b"
    // gives ["a", "b"].
    return REGEX_WHITESPACES.split(this).filterNotBlank()
}

fun IntRange.contains(other: IntRange): Boolean {
    // An empty other range counts as contained in any receiver.
    return other.isEmpty() || (first <= other.first && last >= other.last)
}

/**
 * Uses inclusive bounds. For example, 1..5 with 3..8 gives 3..5, and 1..2 with 4..5 gives EMPTY.
 * When one range contains the other, the inner one is returned unchanged.
 */
fun IntRange.intersection(other: IntRange): IntRange {
    return if (first <= other.last && last >= other.first) {
        when {
            this.contains(other) -> other
            other.contains(this) -> this
            else -> {
                val left = first.coerceAtLeast(other.first)
                val right = last.coerceAtMost(other.last)
                IntRange(left, right)
            }
        }
    } else {
        IntRange.EMPTY
    }
}

/**
 * Sorts the receiver in place by first and then by last, which mutates the caller's list. It then
 * merges overlapping or adjacent ranges and skips empty ones. Example: [5..7, 1..3, 4..4, 10..12]
 * gives {1..7, 10..12}, because 4..4 and 5..7 each touch the growing range.
 */
fun MutableList<IntRange>.simplifyRanges(): Set<IntRange> {
    if (isEmpty()) {
        return emptySet()
    } else {
        sortWith(Comparator<IntRange> { a, b ->
            val f = a.first.compareTo(b.first)
            if (f != 0) f else a.last.compareTo(b.last)
        })
    }
    var result = LinkedHashSet<IntRange>(size)
    var prev: IntRange? = null
    for (cur in this) {
        if (cur.isEmpty()) {
            continue
        }
        if (prev != null) {
            if (prev.contains(cur)) {
                continue
            } else if (!prev.intersection(cur).isEmpty() || prev.last + 1 == cur.first) {
                // The old extent of prev is removed before the widened range is added, so the set
                // keeps only the merged range.
                result.remove(prev)
                prev = IntRange(prev.first, cur.last)
            } else {
                prev = cur
            }
        } else {
            prev = cur
        }
        result.add(prev!!)
    }
    return result
}

fun Closeable.closeQuietly() {
    try {
        close()
    } catch (e: Exception) {
        // Failures are logged at info level under the receiver's class and are not rethrown.
        LoggerFactory.getLogger(javaClass).info("Failed to close $this", e)
    }
}

fun InputStream.readFully(target: ByteArray) {
    var total = 0
    // read may return fewer bytes than requested, so it loops until the array is full. It throws
    // EOFException if the stream ends first, and a zero-length array returns at once.
    while (total < target.size) {
        val n = read(target, total, target.size - total)
        if (n < 0) {
            throw EOFException()
        }
        total += n
    }
}

fun InputStream.readFully(bytes: Int): ByteArray {
    val result = ByteArray(bytes)
    readFully(result)
    return result
}

fun InputStream.skipFully(n: Long) {
    if (n < 0) {
        throw IllegalArgumentException("n must be 0 or greater: $n")
    }
    var remaining = n
    while (remaining > 0) {
        val skipped = skip(remaining)
        // A 0 from skip does not mean end of stream. A single-byte read tells a stall apart from
        // EOF.
        if (skipped == 0L) {
            // skip didn't work - try to read instead
            if (read() == -1) {
                // read failed, we've reached the end of the stream
                throw EOFException("reached end of stream after skipping ${n - remaining} bytes; $n bytes expected")
            }
            remaining--
        } else {
            remaining -= skipped
        }
    }
}

fun CharSequence.ellipsize(maxLength: Int):CharSequence {
    return if (length > maxLength) {
        // Keeps maxLength-3 characters plus "...", so "abcdefgh" with 6 gives "abc...". At least
        // one character is always kept.
        buildString { append(subSequence(0, Math.max(1, maxLength-3))).append("...") }
    } else this
}

fun String.ellipsize(maxLength: Int):String {
    return if (length > maxLength) {
        buildString { append(substring(0, Math.max(1, maxLength-3))).append("...") }
    } else this
}

private val REGEX_WHITESPACES = "[\\p{javaWhitespace}\\p{javaSpaceChar}\u2000-\u200F]+".toRegex()


/**
 * Consumes the stream to count its bytes, skipping 10 MiB at a time. The stream is left at its end
 * and is not closed.
 */
fun InputStream.computeSize(): Long {
    val chunkSize = 10L * 1024L * 1024L

    var size = 0L
    do {
        var chunk = skip(chunkSize)
        size += chunk

        // skip made no progress - fall back to reading a single byte to detect the end of the stream
        if (chunk == 0L) {
            chunk = if (read() != -1) 1L else chunk
            size += chunk
        }
    } while (chunk != 0L)

    return size
}

infix fun Set<*>.intersects(other: Set<*>): Boolean {
    // Iterates the smaller set and probes the larger one, and either set being empty returns
    // false.
    val (first, second) = if (size < other.size) Pair(this, other) else Pair(other, this)
    if (first.isEmpty()) {
        return false
    }
    return first.any { second.contains(it) }
}


inline fun <T> Iterable<T>.sumByLong(selector: (T) -> Long): Long {
    var sum = 0L
    for (element in this) {
        sum += selector(element)
    }
    return sum
}


/**
 * Recurses into directories, adding a fixed 4096 per directory. A missing path counts 0, and an
 * unreadable listing (null) counts as empty.
 */
fun File.computeLength(): Long {
    var length = 0L
    if (exists()) {
        if (isFile) {
            length = this.length()
        } else if (isDirectory) {
            val files = listFiles() ?: emptyArray<File>()
            val fixedDirSize = 4096L
            length = fixedDirSize + files.sumByLong { it.computeLength() }
        }
    }
    return length
}

inline fun <T> Array<T>.sumByLong(selector: (T) -> Long): Long {
    var sum = 0L
    for (element in this) {
        sum += selector(element)
    }
    return sum
}


fun Throwable.getStackTraceAsString(): String {
    val writer = StringWriter()
    val stackTracePrinter = PrintWriter(writer)
    this.printStackTrace(stackTracePrinter)
    // The PrintWriter must be flushed before the StringWriter is read.
    stackTracePrinter.flush()
    return writer.toString()
}
