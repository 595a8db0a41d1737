package com.leafdigital.kanji

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import kotlin.math.abs

/*
 * Stand-in for the leafdigital kanji handwriting recognizer. Each stroke counts by its start and
 * end point only. A drawn kanji and each known one are scaled into the same unit box, and the
 * known ones are ranked by how far their stroke points lie from the drawn ones.
 *
 * KanjiList.parseBinary reads this stand-in's own format: records up to the end of the stream,
 * each the kanji (DataInput.readUTF), one byte with its stroke count, then four bytes per stroke:
 * start x, start y, end x, end y, each 0-255. The app's asset strokes-20160426.bin holds, in this format, the
 * stroke end points of the stand-in dictionary server's samples/sod.txt, scaled from 109 to 255.
 */

class InputStroke(internal val startX: Short, internal val startY: Short, internal val endX: Short, internal val endY: Short)

class KanjiInfo(val kanji: String) {
    /** How strokes are paired: in drawing order or nearest first, and by how many the stroke counts differ. */
    enum class MatchAlgorithm(internal val ordered: Boolean, internal val strokeDiff: Int) {
        STRICT(true, 0), FUZZY(false, 0), FUZZY_1OUT(false, 1), FUZZY_2OUT(false, 2)
    }

    private val strokes = ArrayList<InputStroke>()
    /** Per stroke: start x, start y, end x, end y, scaled into the unit box by [finish]. */
    private var points = FloatArray(0)

    val strokeCount: Int get() = strokes.size

    fun addStroke(stroke: InputStroke) {
        strokes.add(stroke)
    }

    /** Scales the strokes into the unit box, keeping their proportions; call it after the last stroke. */
    fun finish() {
        val raw = strokes.flatMap { listOf(it.startX, it.startY, it.endX, it.endY) }.map { it.toFloat() }
        val xs = raw.filterIndexed { i, _ -> i % 2 == 0 }
        val ys = raw.filterIndexed { i, _ -> i % 2 == 1 }
        val minX = xs.minOrNull() ?: 0f
        val minY = ys.minOrNull() ?: 0f
        val size = maxOf((xs.maxOrNull() ?: 0f) - minX, (ys.maxOrNull() ?: 0f) - minY, 1f)
        points = FloatArray(raw.size) { (raw[it] - if (it % 2 == 0) minX else minY) / size }
    }

    private fun strokeDistance(a: Int, other: KanjiInfo, b: Int) = (0..3).sumOf { abs(points[a * 4 + it] - other.points[b * 4 + it]).toDouble() }.toFloat()

    /**
     * How unlike [query] this kanji is: the mean distance of the paired strokes (0-4), plus one for
     * each stroke that has no pair and a fifth if the pairing is not in order; null if the stroke
     * counts differ by other than the algorithm's number.
     */
    internal fun distance(query: KanjiInfo, algorithm: MatchAlgorithm): Float? {
        if (abs(strokeCount - query.strokeCount) != algorithm.strokeDiff) return null
        val (few, many) = if (strokeCount <= query.strokeCount) this to query else query to this
        if (few.strokeCount == 0) return null
        val free = (0 until many.strokeCount).toMutableList()
        var sum = 0f
        for (i in 0 until few.strokeCount) {
            val j = if (algorithm.ordered) i else free.minByOrNull { few.strokeDistance(i, many, it) }!!
            free.remove(j)
            sum += few.strokeDistance(i, many, j)
        }
        return sum / few.strokeCount + algorithm.strokeDiff + if (algorithm.ordered) 0f else 0.2f
    }
}

/** A known kanji and how unlike the drawn one it is; the best match sorts first. */
class KanjiMatch(val kanji: KanjiInfo, private val score: Float) : Comparable<KanjiMatch> {
    override fun compareTo(other: KanjiMatch) = score.compareTo(other.score)
}

class KanjiList private constructor(private val kanjis: List<KanjiInfo>) {
    interface Progress {
        /** Called for each kanji compared; it may throw to stop the search. */
        fun progress()
    }

    /** The best matches, best first, at most [TOP]; a given [worker] shares the work among [threads] tasks. */
    fun getTopMatches(query: KanjiInfo, algorithm: KanjiInfo.MatchAlgorithm, progress: Progress?, worker: ExecutorService?, threads: Int): List<KanjiMatch> {
        fun match(part: List<KanjiInfo>) = part.mapNotNull { k ->
            progress?.progress()
            k.distance(query, algorithm)?.let { KanjiMatch(k, it) }
        }
        val all = if (worker == null || threads < 2) match(kanjis) else
            kanjis.chunked(maxOf(1, (kanjis.size + threads - 1) / threads)).map { worker.submit(Callable { match(it) }) }.flatMap {
                try {
                    it.get()
                } catch (e: ExecutionException) {
                    throw e.cause ?: e
                }
            }
        return all.sorted().take(TOP)
    }

    companion object {
        const val TOP = 30

        @JvmStatic
        @Throws(IOException::class)
        fun parseBinary(input: InputStream): KanjiList {
            val data = DataInputStream(BufferedInputStream(input))
            val list = ArrayList<KanjiInfo>()
            while (true) {
                val kanji = KanjiInfo(try { data.readUTF() } catch (e: EOFException) { break })
                repeat(data.readUnsignedByte()) {
                    kanji.addStroke(InputStroke(data.readUnsignedByte().toShort(), data.readUnsignedByte().toShort(),
                        data.readUnsignedByte().toShort(), data.readUnsignedByte().toShort()))
                }
                kanji.finish()
                list.add(kanji)
            }
            return KanjiList(list)
        }
    }
}
