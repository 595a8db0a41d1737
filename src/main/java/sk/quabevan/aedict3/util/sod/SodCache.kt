/*
 * Decodes and caches per-kanji stroke data from sod.dat in the SOD_SVG dictionary directory, with
 * SodIndex locating each character's bytes. A record is an unsigned stroke-count byte followed by
 * that many modified-UTF strings, each mapped to T by the constructor's transform; results sit in
 * a weak map under synchronized lookups.
 */
package sk.quabevan.aedict3.util.sod

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.util.WeakHashMap

import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.util.getMd5

class SodCache<T>(
        private val transform: (String) -> T
) {

    private val index: SodIndex
    private val cache: MutableMap<Char, List<T>?>

    /**
     * Fails at construction when the file is missing, not a regular file or empty, rather than on
     * the first lookup.
     */
    init {
        cache = WeakHashMap<Char, List<T>?>()
        val length = sodFile.length()
        if (!sodFile.exists()) {
            throw RuntimeException("$sodFile does not exist")
        }
        if (!sodFile.isFile) {
            throw RuntimeException("$sodFile exists but is not a file")
        }
        if (length <= 0) {
            throw RuntimeException("Asset file size couldn't be determined: reported length of $sodFile is $length")
        }
        index = SodIndex({ FileInputStream(sodFile) }, length)
    }

    @Synchronized
    operator fun get(kanji: Char): List<T>? {
        return try {
            var v = cache[kanji]
            // A stored null looks the same as no entry, so characters without data go back to the
            // index on every call; the weak map may also drop entries, forcing a reload.
            if (v == null) {
                val data = index.load(kanji)
                if (data != null) {
                    try {
                        val din = DataInputStream(ByteArrayInputStream(data))
                        val strokes = din.readByte().toInt() and 0xff
                        val paths = ArrayList<T>(strokes)
                        for (i in 0..strokes - 1) {
                            val stroke = din.readUTF()
                            paths.add(transform(stroke))
                        }
                        v = paths
                    } catch (th: Throwable) {
                        throw RuntimeException("Failed to load kanji from data ${data.size} MD5=${data.getMd5()}: $th", th)
                    }
                } else {
                    v = null
                }
                cache[kanji] = v
            }
            v
        } catch (th: Throwable) {
            throw RuntimeException("Failed to load kanji $kanji (${kanji.toInt().toString(16)}): $th", th)
        }
    }

    @Synchronized
    fun getStrokeCount(kanji: Char): Int? {
        val cached = cache[kanji]
        if (cached != null) {
            return cached.size
        }
        // Reads only the first byte, without decoding or caching; and 0xff makes it unsigned, so a
        // byte of -1 counts as 255 strokes.
        return index.load(kanji)?.get(0)?.toInt()?.and(0xff)
    }

    /**
     * Kanji that are not a single char have no record here and give null.
     */
    fun getStrokeCount(kanji: Kanji) = if (kanji.isChar) {
        getStrokeCount(kanji.toCharacter())
    } else {
        null
    }

    operator fun get(kanji: Kanji) = if (kanji.isChar) {
        this[kanji.toCharacter()]
    } else {
        null
    }

    private val sodFile: File
        get() = File(DictionaryFS.getLocalDir(DictionaryMeta.DictionaryID.SOD_SVG), "sod.dat")
}
