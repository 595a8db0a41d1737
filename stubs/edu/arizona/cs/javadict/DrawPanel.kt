package edu.arizona.cs.javadict

import android.content.Context
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import sk.quabevan.aedictkanjidrawpractice.util.android.DrawnStrokes

/**
 * Stand-in for the javadict kanji recognizer: keeps the drawn strokes as parallel lists of x and y
 * points, and ranks the kanji of a small built-in table by stroke count and by the direction of
 * each stroke (from its first point to its last), in drawing order. The class loader or context
 * it is made with is not needed, as the table is built in.
 */
class DrawPanel(loader: ClassLoader) {
    constructor(context: Context, strokes: DrawnStrokes) : this(context.classLoader) {
        strokes.xstrokes.mapTo(this.xstrokes) { it.toMutableList() }
        strokes.ystrokes.mapTo(this.ystrokes) { it.toMutableList() }
        curxvec = this.xstrokes.lastOrNull()
        curyvec = this.ystrokes.lastOrNull()
    }

    @JvmField
    val xstrokes: MutableList<MutableList<Int>> = ArrayList()
    @JvmField
    val ystrokes: MutableList<MutableList<Int>> = ArrayList()
    /** The stroke being drawn. */
    @JvmField
    var curxvec: MutableList<Int>? = null
    @JvmField
    var curyvec: MutableList<Int>? = null

    fun undoLastStroke() {
        if (xstrokes.isNotEmpty()) {
            xstrokes.removeAt(xstrokes.size - 1)
            ystrokes.removeAt(ystrokes.size - 1)
        }
        curxvec = xstrokes.lastOrNull()
        curyvec = ystrokes.lastOrNull()
    }

    fun clear() {
        xstrokes.clear()
        ystrokes.clear()
        curxvec = null
        curyvec = null
    }

    /** The [TOP] best candidates, best first. */
    fun analyzeKanji(): String {
        val drawn = xstrokes.indices.map { direction(xstrokes[it], ystrokes[it]) }
        return TABLE.sortedBy { score(drawn, it.substring(1)) }.take(TOP).joinToString("") { it.substring(0, 1) }
    }

    companion object {
        const val TOP = 10
        /** Directions in the order of the octants, counterclockwise from "right", as on a numeric keypad. */
        private const val DIRS = "69874123"
        /** Each kanji, then the direction of each of its strokes in writing order. */
        private val TABLE = ("一6 二66 三666 十62 七63 八13 人13 九13 力31 上266 下623 土626 工626 大613 小213 口236 " +
                "山232 川222 千162 子326 女316 王6626 天6613 木6213 文3613 日2366 月2366 中2362 五6236 田23626 " +
                "四23136 本62136 白12366 石61236 右16236 左61626 目23666 正62626 生16626 立36316").split(' ')

        /** The octant (0-7, see [DIRS]) a stroke heads to; a tap counts as a dot, which heads down right. */
        private fun direction(xs: List<Int>, ys: List<Int>): Int {
            val dx = (xs.lastOrNull() ?: 0) - (xs.firstOrNull() ?: 0)
            val dy = (ys.lastOrNull() ?: 0) - (ys.firstOrNull() ?: 0)
            if (dx == 0 && dy == 0) return DIRS.indexOf('3')
            return Math.floorMod(Math.round(atan2(-dy.toDouble(), dx.toDouble()) / (PI / 4)).toInt(), 8)
        }

        /** Lower is better: four per stroke too many or too few, plus the octants between paired strokes. */
        private fun score(drawn: List<Int>, strokes: String): Int =
            4 * abs(drawn.size - strokes.length) + drawn.zip(strokes.map { DIRS.indexOf(it) }).sumOf { (a, b) -> minOf(abs(a - b), 8 - abs(a - b)) }
    }
}
