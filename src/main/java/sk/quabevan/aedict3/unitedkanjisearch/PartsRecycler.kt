/*
 * Shows radical parts as a grid, grouped by stroke count, with a heading cell that shows the count
 * before each group. Tapping a part toggles its selection and fires two callbacks. After each
 * change, every unselected part whose kanji set has nothing in common with the set for the current
 * selection is disabled. MyAdapter builds the fixed list of Cell objects once and owns their
 * state. The view holders flip Cell.selected on click, and the adapter then recomputes the enabled
 * flags and rebinds every row. getItemViewType picks one of three holder kinds: plain text,
 * drawable or stroke heading.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.LinkedList
import org.jetbrains.anko.dip
import org.jetbrains.anko.margin
import sk.quabevan.aedict.kanji.Parts
import sk.quabevan.aedict.util.intersects
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.JpTextView
import sk.quabevan.aedict3.util.android.Views
import sk.quabevan.aedict3.util.android.list.AbstractLazyRecycler
import sk.quabevan.aedict3.util.android.list.GridAutofitLayoutManager
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor

class PartsRecycler : AbstractLazyRecycler {

    constructor(context: Context) : super(context) {
        // The grid is given the same SIZE that each holder uses for its square layout params, so
        // the column width matches the cells.
        layoutManager = GridAutofitLayoutManager(context, context.dip(SIZE))
        adapter = MyAdapter()
        indeterminate = false
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        layoutManager = GridAutofitLayoutManager(context, context.dip(SIZE))
        adapter = MyAdapter()
        indeterminate = false
    }
    
    /**
     * Gets the full list of selected parts after every change, including the empty list from
     * unselectAll.
     */
    var onSelectedPartsChanged: (Collection<Char>) -> Unit = {}
    /**
     * Gets the tapped part before the selection is recomputed; separators never reach this because
     * clicked returns early for them.
     */
    var onPartClicked: (Char) -> Unit = {}

    /**
     * A null radical marks a stroke-count separator. selected and enabled are changed in place and
     * read again on each bind.
     */
    private class Cell(val radical: Char?, val strokes: Int, var selected: Boolean = false, var enabled: Boolean = true)

    private inner class MyAdapter : RecyclerView.Adapter<Cell2ViewHolder>() {
        /**
         * The list is built once and never reordered, so a list index is always the adapter
         * position.
         */
        private val cells: List<Cell>

        init {
            // Starting at -1 makes the first part always get a separator in front of it.
            var currentStrokes = -1
            cells = LinkedList<Cell>().apply {
                // a separator cell is inserted before each group of radicals with the same stroke count
                for (partChar in "\u4e00\u4e28\u4e36\u4e3f\u4e59\u4e85\u4e8c\u4ea0\u4eba\u4ebb\u4e2a\u513f\u5165\u516b\u5e76\u5182\u5196\u51ab\u51e0\u51f5\u5200\u5202\u529b\u52f9\u5315\u531a\u5341\u535c\u5369\u5382\u53b6\u53c8\u30de\u4e5d\u30e6\u4e43\u8fb6\u8fbc\u53e3\u56d7\u571f\u58eb\u5902\u5915\u5927\u5973\u5b50\u5b80\u5bf8\u5c0f\u5c1a\u5c22\u5c38\u5c6e\u5c71\u5ddd\u5ddb\u5de5\u5df2\u5dfe\u5e72\u5e7a\u5e7f\u5ef4\u5efe\u5f0b\u5f13\u5f50\u5f51\u5f61\u5f73\u5fc4\u624c\u6c35\u72ad\u827e\u961d\u4e5f\u4ea1\u53ca\u4e45\u8001\u5fc3\u6208\u6238\u624b\u652f\u6535\u6587\u6597\u65a4\u65b9\u65e0\u65e5\u66f0\u6708\u6728\u6b20\u6b62\u6b79\u6bb3\u6bd4\u6bdb\u6c0f\u6c14\u6c34\u706b\u706c\u722a\u7236\u723b\u723f\u7247\u725b\u72ac\u793b\u738b\u5143\u4e95\u52ff\u5c24\u4e94\u5c6f\u5df4\u6bcb\u7384\u74e6\u7518\u751f\u7528\u7530\u758b\u7592\u7676\u767d\u76ae\u76bf\u76ee\u77db\u77e2\u77f3\u793a\u79b8\u79be\u7a74\u7acb\u8864\u4e16\u5de8\u518a\u6bcd\u7f52\u7259\u74dc\u7af9\u7c73\u7cf8\u7f36\u7f8a\u7fbd\u800c\u8012\u8033\u807f\u8089\u81ea\u81f3\u81fc\u820c\u821f\u826e\u8272\u864d\u866b\u8840\u884c\u8863\u897f\u81e3\u898b\u89d2\u8a00\u8c37\u8c46\u8c55\u8c78\u8c9d\u8d64\u8d70\u8db3\u8eab\u8eca\u8f9b\u8fb0\u9149\u91c6\u91cc\u821b\u9ea6\u91d1\u9577\u9580\u96b6\u96b9\u96e8\u9752\u975e\u5944\u5ca1\u514d\u6589\u9762\u9769\u97ed\u97f3\u9801\u98a8\u98db\u98df\u9996\u9999\u54c1\u99ac\u9aa8\u9ad8\u9adf\u9b25\u9b2f\u9b32\u9b3c\u7adc\u97cb\u9b5a\u9ce5\u9e75\u9e7f\u9ebb\u4e80\u6ef4\u9ec4\u9ed2\u9ecd\u9ef9\u7121\u6b6f\u9efd\u9f0e\u9f13\u9f20\u9f3b\u9f4a\u9fa0") {
                    // The !! means every character in the string must be known to Parts, or
                    // construction throws. Example: parts with strokes 1, 1, 2 give the cells
                    // sep(1), part, part, sep(2), part. A separator is added only when the count
                    // changes, so the string's order decides the grouping.
                    val strokes = Parts.getPart(partChar)!!.strokes
                    if (currentStrokes != strokes) {
                        add(Cell(null, strokes))
                        currentStrokes = strokes
                    }
                    add(Cell(partChar, strokes))
                }
            }.toList()
        }

        override fun onBindViewHolder(holder: Cell2ViewHolder, position: Int) {
            holder.cell = cells[position]
        }

        override fun getItemCount() = cells.size

        /**
         * The type numbers must match the cases in onCreateViewHolder. Type 1 is a separator, type
         * 0 a part that has a drawable, and type 2 a part shown as text.
         */
        override fun getItemViewType(position: Int): Int {
            val cell = cells[position]
            return when {
                cell.radical == null -> 1
                RadicalDrawableViewHolder.hasDrawable(cell) -> 0
                else /* plain text */ -> 2
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Cell2ViewHolder {
            return when(viewType) {
                0 -> RadicalDrawableViewHolder(parent.context)
                1 -> StrokeSeparatorViewHolder(parent.context)
                2 -> RadicalViewHolder(parent.context)
                else -> throw RuntimeException("Invalid view type $viewType")
            }.apply {
                // Every holder gets the listener, but separator holders never call it.
                onCellClicked = { cellClicked(it) }
            }
        }

        /**
         * The !! relies on separators never being selected, because clicked ignores them.
         */
        fun getSelectedParts(): List<Char> = cells.filter { it.selected }.map { it.radical!! }

        private fun cellClicked(clickedCell: Cell) {
            // The holder has already toggled clickedCell.selected before this runs.
            onPartClicked(clickedCell.radical!!)
            selectionChanged()
        }
        
        private fun selectionChanged() {
            val selectedParts = getSelectedParts().apply { onSelectedPartsChanged(this) }
            // Each unselected part is compared against this kanji set for the whole selection.
            val removeListOfKanjis = Parts.getKanjisWithParts(selectedParts.toCharArray())
            // With nothing selected, every part is enabled again.
            val removeRadicals = selectedParts.isEmpty()
            // Selected cells keep their current enabled flag, and separators are skipped.
            cells.filter { !it.selected && it.radical != null }.forEach { cell ->
                cell.enabled = if (removeRadicals) {
                    true
                }
                else {
                    val kanjisWithCurrentRadical = Parts.getKanjisWithPart(cell.radical!!)
                    // The part stays enabled only if at least one of its kanji is also in the set
                    // for the selection.
                    removeListOfKanjis intersects kanjisWithCurrentRadical
                }
            }
            // A full refresh is used because any cell's enabled flag may have changed.
            notifyDataSetChanged()
        }

        /**
         * Clears the selection and then recomputes, so onSelectedPartsChanged gets an empty list
         * while onPartClicked is not called.
         */
        fun unselectAll() {
            cells.forEach { it.selected = false }
            selectionChanged()
        }
    }

    /**
     * The cast works because both constructors install MyAdapter; replacing the adapter elsewhere
     * would make this throw.
     */
    fun unselectAll() {
        (adapter as MyAdapter).unselectAll()
    }

    /** View holder that can display a cell */
    abstract private class Cell2ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The theme is read once when the holder is created, not on each bind.
         */
        protected val lightTheme = AedictApp.getConfig().isLightTheme
        init {
            // Every holder view is a fixed square of SIZE dip with a PADDING dip margin.
            val params = LinearLayout.LayoutParams(view.context.dip(SIZE), view.context.dip(SIZE))
            params.margin = view.context.dip(PADDING)
            view.layoutParams = params

            // A click that comes before the first bind, while cell is still null, is ignored.
            view.setOnClickListener { cell?.run { clicked(this) } }
        }

        var onCellClicked: (Cell) -> Unit = {}
        abstract var cell: Cell?

        private fun clicked(cell: Cell) {
            // A null radical is a separator, so tapping a separator changes nothing.
            if (cell.radical == null) return // strokes separator
            // Only the flag is changed here; the adapter callback recomputes the enabled flags and
            // rebinds.
            cell.selected = !cell.selected
            onCellClicked(cell)
        }
    }

    /** View holder that has a cell rendered via simple text TextView */
    private class RadicalViewHolder(context: Context) : Cell2ViewHolder(JpTextView(context)) {
        /**
         * Assigning a cell on bind pushes its text and its selected and enabled state onto the
         * view.
         */
        override var cell : Cell? = null
            set(value) {
                field = value
                if (value != null) {
                    (itemView as TextView).text = value.radical.toString()
                    itemView.isSelected = value.selected
                    itemView.isEnabled = value.enabled
                }
            }

        init {
            (itemView as TextView).run {
                setBackgroundResource(if (lightTheme) R.drawable.simplebutton_white_theme else R.drawable.simplebutton_dark_theme)
                setTextColor(attrColor(R.attr.text_color_primary))
                gravity = Gravity.CENTER
                textSize = FONT_SIZE_DP.toFloat()
            }
        }
    }

    /** View holder that has a cell rendered via drawable */
    private class RadicalDrawableViewHolder(context: Context) : Cell2ViewHolder(ImageView(context)) {
        companion object {
            private val RADICAL_DRAWABLES = mapOf(
                    '个' to R.drawable.rjs02,
                    '并' to R.drawable.rjs07,
                    '込' to R.drawable.r6134,
                    '尚' to R.drawable.rjs04,
                    '艾' to R.drawable.rjs03,
                    '老' to R.drawable.rjs05,
                    '滴' to R.drawable.r3557)

            /**
             * getItemViewType uses this test, so this holder only receives cells whose radical is
             * in the map.
             */
            fun hasDrawable(cell: Cell) = cell.radical != null && RADICAL_DRAWABLES.containsKey(cell.radical)
        }

        override var cell : Cell? = null
            set(value) {
                field = value
                if (value != null) {
                    (itemView as ImageView).run {
                        // Both !! rely on hasDrawable having sent only mapped radicals to this
                        // holder.
                        val resId = RADICAL_DRAWABLES[value.radical!!]!!
                        setImageResource(resId)
                        this.isSelected = value.selected
                        this.isEnabled = value.enabled
                    }
                }
            }

        init {
            (itemView as ImageView).run {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                if (lightTheme) {
                    // The color filter is applied only in the light theme.
                    setColorFilter(Views.INVERSE)
                }
                setBackgroundResource(if (lightTheme) R.drawable.simplebutton_white_theme else R.drawable.simplebutton_dark_theme)
            }
        }
    }

    /** View holder that shows the stroke count heading a group of radicals, as white text on a red background */
    private class StrokeSeparatorViewHolder(context: Context) : Cell2ViewHolder(TextView(context)) {
        /**
         * Shows only the stroke count; selected and enabled are never applied to separators.
         */
        override var cell : Cell? = null
            set(value) {
                field = value
                if (value != null) {
                    (itemView as TextView).text = value.strokes.toString()
                }
            }

        init {
            (itemView as TextView).run {
                setBackgroundResource(R.drawable.simplebutton_red)
                // The ARGB value is cast to Int because the literal is outside the range of Int.
                setTextColor(0xffffffff.toInt())
                gravity = Gravity.CENTER
                textSize = FONT_SIZE_DP.toFloat()
            }
        }
    }

    companion object {
        private val FONT_SIZE_DP = 30
        private val PADDING = 1
        /**
         * With the values here, SIZE is 30 + 5*2 + 1*2 = 42 dip.
         */
        private val SIZE = FONT_SIZE_DP + 5 * 2 + PADDING * 2
    }
}
