/*
 * The constructor reads the whole index into a map at once, so a short or inconsistent index fails
 * with an IOException there rather than at lookup. load finds the kanji's offset and length in the
 * map, opens a new stream, skips to the offset and reads exactly that many bytes.
 */
package sk.quabevan.aedict3.util.sod

import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.dict.download.DictionaryMeta

/**
 * Finds a kanji's record in a sod.dat file: an int count; per kanji its char, the int offset of
 * its record from the file start and the int record length; then the records. The index is read
 * once; each load opens a fresh stream from [open].
 */
class SodIndex(private val open: () -> InputStream, private val fileLength: Long) {
    /** The bitmap SOD dictionary's sod.dat. */
    constructor() : this(File(DictionaryFS.getLocalDir(DictionaryMeta.DictionaryID.SOD), "sod.dat"))

    private constructor(file: File) : this({ FileInputStream(file) }, file.length())

    private val index = HashMap<Char, Pair<Int, Int>>()

    init {
        // Each entry takes 10 bytes: a 2-byte char and two 4-byte ints. A count of zero or below
        // leaves the index empty, and a repeated char keeps its last entry.
        DataInputStream(open().buffered()).use { din ->
            val count = din.readInt()
            for (i in 0 until count) {
                val kanji = din.readChar()
                val offset = din.readInt()
                val length = din.readInt()
                // The sum is taken as a Long so a large offset plus length cannot wrap; e.g.
                // offset 100 with length 20 fails in a 110-byte file.
                if (offset < 0 || length < 0 || offset.toLong() + length > fileLength) {
                    throw IOException("Corrupted SOD index: record of $kanji at $offset+$length is outside the file of $fileLength bytes")
                }
                index[kanji] = offset to length
            }
        }
    }

    /** The record of the kanji, or null if the file has none. */
    fun load(kanji: Char): ByteArray? {
        val (offset, length) = index[kanji] ?: return null
        DataInputStream(open()).use { din ->
            var skipped = 0L
            while (skipped < offset) {
                // skip may move less than asked, so it repeats; no progress at all means the file
                // ended early.
                val n = din.skip(offset - skipped)
                if (n <= 0) throw IOException("Unexpected end of the SOD file at $skipped")
                skipped += n
            }
            val result = ByteArray(length)
            din.readFully(result)
            return result
        }
    }
}
