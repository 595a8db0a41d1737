/*
 * Shows one dictionary entry above its example sentences or sentence analysis, in a vertical
 * layout. showEntry() clears the layout and builds panels according to which data the entry
 * carries: JMDict, kanjidic or examples. add() wraps each panel in a rounded frame with a layout
 * weight. The entry and its detail flag are kept so that the saved state can rebuild the same
 * panels through showEntry().
 */
package sk.quabevan.aedict3.dict

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict3.EdictEntryDetailActivity
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.EntryTag
import sk.quabevan.aedictkanjidrawpractice.util.android.activity
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable

class EntryDetailWithExamplesView(ctx: Context) : _LinearLayout(ctx) {

    init {
        orientation = LinearLayout.VERTICAL
        layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
    }

    // wraps the view in a rounded frame and adds it to this layout with given weight
    private fun <T : View> T.add(weight: Float): T {
        // frameLayout resolves on this layout, so the frame becomes its child; the wrapped view
        // itself is returned so callers can chain apply on it.
        frameLayout {
            backgroundDrawable = attrDrawable(R.attr.bg_rounded_full)
            addView(this@add)
            this@add.layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)
        }.lparams(matchParent, matchParent) {
            this.weight = weight
        }
        return this
    }

    /**
     * The entry displayed in this detail view.
     */
    var entry: EntryRef? = null
        private set

    /**
     * Display the [entry].
     * @param showEntryInfo true to show "entry detail" level of the entry, false to show "preview" level (i.e. less detail).
     * Usually the watched entry is shown with detail
     */
    fun showEntry(entry: EntryRef?, showEntryInfo: Boolean) {
        // Clears the previous panels so repeated calls replace the content; a null entry leaves
        // the layout empty but is still recorded below.
        removeAllViews()
        if (entry != null) {
            // JMDict data takes precedence over kanjidic data, which takes precedence over
            // examples; the 2.0 and 1.0 weights give the entry panel the larger share.
            if (entry.jmDictEntry != null) {
                JMDictEntryView(context, entry).add(2.0f).apply {
                    // In preview mode, a click opens the full detail activity for this entry.
                    if (!showEntryInfo) setOnClickListener {
                        EdictEntryDetailActivity.launch(activity, entry)
                    }
                }
                TanakaResultView(context, entry).add(1.0f)
            } else if (entry.kanjidicEntry != null) {
                KanjiDicListView(context, KanjiDicListView.ProvideEntry(entry.kanjidicEntry!!)).add(1.0f).apply {
                    disableEntryClick = showEntryInfo
                    tagFormat = EntryTag.Format.Unabridged
                }
                TanakaResultView(context, entry).add(1.0f)
            } else {
                val exampleEntry = entry.examplesEntry
                // The examples entry panel is added only in detail mode; a preview shows just the
                // analyzer.
                if (showEntryInfo) ExampleEntryView(context, entry).add(2.0f)
                SentenceAnalyzerView(context, null, entry.examplesEntry).add(1.0f)
            }
        }
        this.entry = entry
        this.showEntryInfo = showEntryInfo
    }

    private var showEntryInfo: Boolean = false

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state == null) {
            super.onRestoreInstanceState(state)
        } else {
            // Assumes the state is the Bundle built by onSaveInstanceState, so the key names here
            // must match the ones used there.
            val bundle = state as Bundle
            super.onRestoreInstanceState(bundle.getParcelable("super"))
            showEntry(bundle.getSerializable("entry") as EntryRef?, bundle.getBoolean("showEntryInfo", false))
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        bundle.putParcelable("super", super.onSaveInstanceState())
        bundle.putSerializable("entry", entry)
        bundle.putBoolean("showEntryInfo", showEntryInfo)
        return bundle
    }
}
