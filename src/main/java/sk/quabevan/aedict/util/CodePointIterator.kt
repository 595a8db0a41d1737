/*
 * Iterates a String's Unicode code points instead of its UTF-16 chars.
 */
package sk.quabevan.aedict.util

import java.util.NoSuchElementException

internal class CodePointIterator(val string: String): Iterator<Int> {
    private var index = 0

    override fun hasNext(): Boolean = index < string.length

    override fun next(): Int {
        if (!hasNext()) {
            throw NoSuchElementException()
        }

        val cp = string.codePointAt(index)
        // A surrogate pair, such as one emoji, spans two chars, so the index moves by 2.
        index += if (string.hasSurrogatePairAt(index)) 2 else 1
        return cp
    }
}
