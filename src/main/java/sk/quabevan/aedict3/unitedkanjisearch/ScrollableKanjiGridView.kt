/*
 * Shows an auto-fitting, scrolling grid of text cells. Each cell is a kanji or a stroke-count
 * header drawn on a red button background. Callers pass a list to show: null marks the view
 * indeterminate and empties it, while a list attaches the adapter on first use and replaces the
 * items, which rebinds every cell and by default jumps back to the top. Tapping a cell reports its
 * kanji through kanjiClicked, but only when the caption is a single kanji.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import java.io.Serializable
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.kanji.isSingleKanji
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.JpTextView
import sk.quabevan.aedict3.util.android.list.AbstractLazyRecycler
import sk.quabevan.aedict3.util.android.list.GridAutofitLayoutManager
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

class ScrollableKanjiGridView : AbstractLazyRecycler {
    private val cellAdapter: CellAdapter
    var kanjiClicked: ((Kanji) -> Unit)? = null
    var scrollToTopOnChange: Boolean

    /**
     * Only toCells reads strokeCount, to group cells, and toCell drops it.
     */
    class KanjiCell(val kanji: Kanji, val bgcolor: Int?, val strokeCount: Int?) : Serializable {
        fun toCell() = Cell.kanji(kanji, bgcolor)
    }

    class Cell(val caption: String, val bgcolor: Int?, val bgdrawable: Int?) : Serializable {
        /**
         * This is derived from caption on every read, so header captions such as "12" or "?" give
         * null and those cells ignore taps.
         */
        val kanji: Kanji?
            get() = if (caption.isSingleKanji()) Kanji(caption) else null

        companion object {
            fun kanji(kanji: Kanji, bgcolor: Int?): Cell {
                return Cell(kanji.kanji(), bgcolor, null)
            }

            fun strokeCount(strokes: Int?): Cell {
                // A null count is shown as "?".
                return Cell(strokes?.toString() ?: "?", null, R.drawable.simplebutton_red)
            }
        }
    }

    /**
     * Both constructors set the same defaults, and adapter stays unset until show receives a
     * non-null list.
     */
    constructor(context: Context) : super(context) {
        layoutManager = GridAutofitLayoutManager(this.context, dip(47))
        backgroundDrawable = attrDrawable(R.attr.bg_rounded_full)
        emptyText = "No matching kanjis"
        scrollToTopOnChange = true
        cellAdapter = CellAdapter()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        layoutManager = GridAutofitLayoutManager(this.context, dip(47))
        backgroundDrawable = attrDrawable(R.attr.bg_rounded_full)
        emptyText = "No matching kanjis"
        scrollToTopOnChange = true
        cellAdapter = CellAdapter()
    }


    /**
     * Header cells add an empty string here, so only the kanji cells contribute, in grid order.
     */
    val kanjis: String
        get() = cellAdapter.items.map { it.kanji?.toString() ?: "" }.joinToString("")

    fun show(items: List<Cell>?) {
        // A null list clears the items without attaching the adapter.
        if (items == null) {
            indeterminate = true
            cellAdapter.items = listOf()
        } else {
            indeterminate = false
            if (adapter == null) {
                adapter = cellAdapter //lazy
            }
            cellAdapter.items = items
        }
    }

    private inner class CellAdapter : RecyclerView.Adapter<CellViewHolder>() {
        /**
         * Every assignment rebinds all cells through notifyDataSetChanged and then scrolls to
         * position 0 if scrollToTopOnChange is set.
         */
        var items = listOf<Cell>()
            set(value) {
                field = value
                notifyDataSetChanged()
                if (scrollToTopOnChange) {
                    recycler.scrollToPosition(0)
                }
            }

        override fun onBindViewHolder(holder: CellViewHolder, position: Int) {
            holder.cell = items[position]
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellViewHolder {
            return CellViewHolder(context)
        }
    }

    private inner class CellViewHolder(context: Context) : RecyclerView.ViewHolder(JpTextView(context)) {
        private val tv: JpTextView

        init {
            tv = itemView as JpTextView
            tv.layoutParams = ViewGroup.LayoutParams(matchParent, context.dip(37))
            tv.gravity = Gravity.CENTER
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26f)
            // The listener reads cell when the tap happens, so it follows whatever cell the
            // recycled holder was last bound to.
            tv.setOnClickListener {
                val kanji = cell?.kanji
                if (kanji != null) {
                    kanjiClicked?.invoke(kanji)
                }
            }
        }

        var cell: Cell? = null
            set(value) {
                field = value
                if (value != null) {
                    tv.text = value.caption
                    // Header cells get their drawable and white text, and all other cells get the
                    // theme text color and the selector background.
                    if (value.bgdrawable != null) {
                        tv.backgroundResource = value.bgdrawable
                        tv.textColor = 0xFFFFFFFF.toInt()
                    } else {
                        tv.textColor = tv.attrColor(R.attr.text_color_primary)
                        tv.backgroundResource = R.drawable.kanjigrid_item_selector
                    }
                    // bgcolor is applied last, so it replaces whichever background was just set.
                    if (value.bgcolor != null) {
                        tv.backgroundColor = value.bgcolor
                    }
                }
            }
    }
}

/**
 * Anko DSL builder: it creates the grid with the one-argument constructor, runs init on it and
 * adds it to the parent.
 */
fun ViewManager.scrollableKanjiGrid(init: ScrollableKanjiGridView.() -> Unit): ScrollableKanjiGridView {
	return ankoView({ ScrollableKanjiGridView(it) }, 0, init)
}

/**
 * Converts kanji cells to grid cells; when [groupByStrokeCount] is set, a stroke-count header cell
 * is inserted whenever the stroke count changes.
 */
fun List<ScrollableKanjiGridView.KanjiCell>.toCells(groupByStrokeCount: Boolean): List<ScrollableKanjiGridView.Cell> {
	if (!groupByStrokeCount) return map { it.toCell() }
	val result = ArrayList<ScrollableKanjiGridView.Cell>(size + 5)
	var prevStrokeCount: Int? = null
	for (cell in this) {
		// prevStrokeCount starts as null, so a first cell with a null count gets no header. For
		// example, counts [null, 3, 3, 4] give [k1, "3", k2, k3, "4", k4].
		if (prevStrokeCount != cell.strokeCount) {
			result += ScrollableKanjiGridView.Cell.strokeCount(cell.strokeCount)
			prevStrokeCount = cell.strokeCount
		}
		result += cell.toCell()
	}
	return result
}
