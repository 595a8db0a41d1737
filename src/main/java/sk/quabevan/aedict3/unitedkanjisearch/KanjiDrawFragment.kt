/*
 * Builds a vertical kanji drawing pad: a header row with a stroke counter, a "+-2 strokes" toggle
 * and an undo button, above a StrokePainterView that fills the rest. When a stroke finishes, or
 * the toggle is clicked, the pad is handed to a KanjiPadAnalyzer. The analyzer's candidate string
 * is deduplicated and turned into grid cells on a background LoaderEx, using the pad's stroke
 * count and the toggle state. The cells are then pushed to the SearchKanjiDisplay. The loader is
 * created on attach and closed on detach, and the analyzer is destroyed on detach, so searches
 * depend on the view being attached.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.app.FragmentActivity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.kanji.getUniqueKanjis
import sk.quabevan.aedict.util.AndroidUI
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict.util.closeQuietly
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.checkBox2
import sk.quabevan.aedict3.init
import sk.quabevan.aedict3.util.KanjiPadAnalyzer
import sk.quabevan.aedict3.util.toKanjiData
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.Snack
import sk.quabevan.aedictkanjidrawpractice.util.android.HORIZONTAL_LAYOUT_FACTORY
import sk.quabevan.aedictkanjidrawpractice.util.android.StrokePainterView
import sk.quabevan.aedictkanjidrawpractice.util.android.activity
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.attrStyle
import sk.quabevan.aedictkanjidrawpractice.util.android.hint

class KanjiDrawFragment: UnitedKanjiSearchActivity.KanjiSearchFragment, _LinearLayout {
    private val display: UnitedKanjiSearchActivity.SearchKanjiDisplay
    private lateinit var strokes: TextView
    private lateinit var predictStrokes: CheckBox
    private lateinit var undo: ImageButton
    private val pad: StrokePainterView
    /**
     * Created lazily by the first search that has at least one stroke; nulled on detach so a
     * reattached view obtains a new one.
     */
    private var kanjiPadAnalyzer: KanjiPadAnalyzer? = null
    /**
     * Assigned only in onAttachedToWindow, so any search before attach would fail with an
     * uninitialized property error.
     */
    internal lateinit var loader: LoaderEx

    companion object {
        private val log = LoggerFactory.getLogger(KanjiDrawFragment::class.java)
    }

    @SuppressLint("SetTextI18n")
    constructor(ctx: Context, display: UnitedKanjiSearchActivity.SearchKanjiDisplay): super(ctx) {
        this.display = display
        orientation = VERTICAL
        layoutParams = LinearLayout.LayoutParams(matchParent, matchParent)

        // The header row; the inner undo container is nested so the rounded background wraps only
        // the button.
        ankoView(HORIZONTAL_LAYOUT_FACTORY, 0) {
            isBaselineAligned = false

            textView("Kanji Pad", attrStyle(R.attr.my_title)) {
                gravity = Gravity.CENTER
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT,
                    height = ViewGroup.LayoutParams.MATCH_PARENT)

            // Weight 1 makes the stroke counter take all width the title, toggle and undo button
            // leave over.
            textView {
                gravity = Gravity.CENTER
                strokes = this
            }.lparams(width = ViewGroup.LayoutParams.MATCH_PARENT,
                    height = ViewGroup.LayoutParams.MATCH_PARENT,
                    weight = 1F)

            checkBox2 {
                gravity = Gravity.CENTER
                text = "+-2 strokes"
                hint("Search for kanjis with one or two strokes less or more. This slows down the matching algorithm quite a bit though.")
                predictStrokes = this
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT,
                    height = ViewGroup.LayoutParams.MATCH_PARENT)

            // icon_action_undo
            ankoView(HORIZONTAL_LAYOUT_FACTORY, 0) {
                backgroundDrawable = attrDrawable(R.attr.bg_rounded_full)

                imageButton {
                    setImageDrawable(attrDrawable(R.attr.icon_action_undo))
                    padding = dip(4)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    backgroundResource = R.drawable.list_selector_bg
                    hint("Undoes last stroke")
                    undo = this
                }.lparams(width = dip(40), height = dip(40))
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT,
                    height = ViewGroup.LayoutParams.WRAP_CONTENT)

        }.lparams(width = ViewGroup.LayoutParams.MATCH_PARENT,
                height = ViewGroup.LayoutParams.WRAP_CONTENT)

        // Added after the header, so with MATCH_PARENT height it receives the remaining vertical
        // space.
        pad = ankoView({ StrokePainterView(it) }, 0) {
            init()
        }.lparams(width = ViewGroup.LayoutParams.MATCH_PARENT,
                height = ViewGroup.LayoutParams.MATCH_PARENT)

        // A count change outside an active stroke (drawing false) is treated like a finished
        // stroke, so the results are searched again; during a stroke only the counter label is
        // refreshed.
        pad.setListener(object : StrokePainterView.OnStrokeChangeListener {
            override fun onStrokeCountChanged(strokeCount: Int, drawing: Boolean) {
                updateStrokeCount()
                if (!drawing) {
                    onStrokeEnd()
                }
            }

            override fun onStrokeEnd() {
                searchForKanjis()
            }
        })

        // The info dialog is keyed, so it appears once; the new checked state is stored in the
        // config before re-running the search, so the next attach restores it.
        predictStrokes.setOnClickListener {
            DialogUtils(activity as FragmentActivity).showInfoOnce(
                    "predict-strokes", "Predict strokes",
                    "When enabled, the search results will include kanjis with one or two strokes less or more. This slows down the matching algorithm quite a bit though."
            )
            AedictApp.getConfig().isPredictStrokes = predictStrokes.isChecked
            searchForKanjis()
        }

        undo.setOnClickListener {
            pad.undoLastStroke()
        }
    }

    /**
     * Reads the stroke count and the toggle state when constructed, on the UI thread, so
     * background loading works on a fixed snapshot instead of touching views off the UI thread.
     */
    private inner class ResolveStrokeCountAndSort(private val kanjis: String) : LoaderEx.LoaderImpl<ScrollableKanjiGridView.Cell, Any?> {
        private val strokeCount = pad.strokeCount
        private val predictStrokes = this@KanjiDrawFragment.predictStrokes.isChecked

        override fun loadItemsInBackground(canceled: AtomicBoolean): LoaderEx.LoadableItems<ScrollableKanjiGridView.Cell, Any?> {
            // Duplicates are removed first, so each candidate kanji yields at most one cell.
            val uniqueKanjis = kanjis.getUniqueKanjis()
            // The inverted toggle is passed on, so enabling "+-2 strokes" turns this flag off.
            val kanjiData = uniqueKanjis.toList().toKanjiData(strokeCount, !predictStrokes)
            val cells = kanjiData.toCells(true)
            return LoaderEx.LoadableItems(cells)
        }

    }

    /**
     * With zero strokes the list is cleared without consulting the analyzer; otherwise a progress
     * bar is shown and the analyzer's result flows into the loader, whose callback updates the
     * display.
     */
    private fun searchForKanjis() {
        if (pad.strokeCount==0) {
            showResultKanjis(ArrayList())
        } else {
            display.showIndeterminateProgressBar()

            if (kanjiPadAnalyzer ==null) {
                kanjiPadAnalyzer = KanjiPadAnalyzer.get()
            }
            // The analyzer receives the toggle state as well, and its callback passes the
            // candidate string to a new background sort job.
            kanjiPadAnalyzer!!.analyze(activity, pad, {
                loader.load(ResolveStrokeCountAndSort(it), object : LoaderEx.OnResultCallback<ScrollableKanjiGridView.Cell, Any?> {
                    override fun onResult(result: LoaderEx.LoadableItems<ScrollableKanjiGridView.Cell, Any?>?) {
                        // A null result leaves the previously shown list unchanged.
                        if (result!=null) {
                            showResultKanjis(ArrayList(result.items))
                        }
                    }

                    // A failure is logged and also shown to the user as a toast, without changing
                    // the displayed list.
                    override fun onFailure(cause: Throwable) {
                        log.error("Failed to sort kanjis", cause)
                        Snack.toast("Failed to sort kanjis: $cause")
                    }
                })
            }, predictStrokes.isChecked)
        }
    }

    internal fun showResultKanjis(kanjis: ArrayList<ScrollableKanjiGridView.Cell>) {
        display.showKanjiList(kanjis)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new loader is made on every attach because onDetachedFromWindow closes the previous
        // one.
        loader = LoaderEx(AedictApp.getLoader(), false, AndroidUI)
        updateStrokeCount()
        // The stroke-order warning is always offered; which second notice appears depends on
        // whether Aedict Ultimate is active, each under its own key so each shows once.
        DialogUtils(activity as FragmentActivity).let {
            it.showInfoOnce("kanjidrawwarning", null, "Please note that you must use the proper stroke order and count, otherwise your kanji will not be recognized. Also it does not recognize hiragana nor katakana characters.")
            if (AedictApp.isAedictUltimate()) {
                it.showInfoOnce("kanjipadext2", "Improved Kanji Recognition", "Thank you for subscribing to Aedict Ultimate! I have activated an improved kanjipad which is much more forgiving on stroke order and stroke count as the simple built-in recognizer, and also is able to recognize more kanjis.")
            } else {
                it.showInfoOnce("kanjipadext", "Improved Kanji recognition", "Subscribing to Aedict Ultimate will activate improved kanjipad which is much more forgiving on stroke order and stroke count as the simple built-in recognizer, and also is able to recognize more kanjis. Please head to Settings and subscribe to Aedict Ultimate.")
            }
        }
        // Setting isChecked programmatically does not fire the OnClickListener, so restoring the
        // saved state here starts no search.
        predictStrokes.visibility = if (AedictApp.isAedictUltimate()) View.VISIBLE else View.GONE
        predictStrokes.isChecked = AedictApp.getConfig().isPredictStrokes
    }

    @SuppressLint("SetTextI18n")
    private fun updateStrokeCount() {
        strokes.text = "Strokes: ${pad.strokeCount}"
    }

    /**
     * Only the drawing is cleared here; any new search comes from whatever the pad reports to its
     * listener.
     */
    override fun clear() {
        pad.clear()
    }

    /**
     * The analyzer is destroyed and the loader closed before the superclass detaches the view.
     */
    override fun onDetachedFromWindow() {
        kanjiPadAnalyzer?.let {
            it.destroy()
            kanjiPadAnalyzer = null
        }
        loader.closeQuietly()
        super.onDetachedFromWindow()
    }
}
