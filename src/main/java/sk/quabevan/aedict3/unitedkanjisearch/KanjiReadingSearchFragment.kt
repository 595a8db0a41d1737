/*
 * A search panel that finds kanji by reading or English term, with a title and a single-line
 * clearable text field on a rounded background. Each edit trims the text; blank input shows an
 * empty list at once, and other input shows a progress bar and runs a KanjisWithReadingLoader
 * through `loader`, whose cells go to `display`. `loader` exists only while the view is attached:
 * it is created on attach and closed on detach.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.themedTextView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko._LinearLayout

import sk.quabevan.aedict.util.AndroidUI
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict3.unitedkanjisearch.ScrollableKanjiGridView.Cell
import sk.quabevan.aedict.util.closeQuietly
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.ClearableEditText
import sk.quabevan.aedict3.util.android.JpTextView
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.attrStyle

/**
 * Fills its parent and reports progress and result lists through `display`, which the hosting
 * activity supplies.
 */
class KanjiReadingSearchFragment(ctx: Context, val display: UnitedKanjiSearchActivity.SearchKanjiDisplay) : _LinearLayout(
        ctx),
        UnitedKanjiSearchActivity.KanjiSearchFragment {

    private lateinit var reading: EditText
    /**
     * Set in onAttachedToWindow and closed in onDetachedFromWindow, so a fresh LoaderEx is made on
     * every attach.
     */
    private lateinit var loader: LoaderEx;


    init {
        orientation = LinearLayout.VERTICAL
        layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)

        themedTextView("Reading/Translation Search", attrStyle(R.attr.my_title))
                .lparams(width = matchParent, height = wrapContent)
        verticalLayout {
            backgroundDrawable = attrDrawable(R.attr.bg_rounded_full)

            // Assigned inside the builder so that the text listener can be added to it once the
            // layout exists.
            reading = ankoView({ ClearableEditText(it) }, theme = 0) {
                hint = "Reading in romaji/kana, or term in English"
                singleLine = true
                JpTextView.applyJapaneseFont(this)
            }.lparams(width = matchParent, height = dip(48))
        }.lparams(width = matchParent, height = matchParent)
        reading.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Leading and trailing spaces are dropped, so " ka " searches for "ka".
                val text: String = s.toString().trim();
                // Blank input clears earlier results without starting a load.
                if (text.isBlank()) {
                    display.showKanjiList(ArrayList())
                } else {
                    display.showIndeterminateProgressBar()
                    loader.load(KanjisWithReadingLoader(text), object : LoaderEx.OnResultCallback<Cell, Any?> {
                        override fun onFailure(cause: Throwable) {
                            // A load failure is not handled here; it is rethrown with the original
                            // cause attached.
                            throw RuntimeException(cause)
                        }

                        override fun onResult(result: LoaderEx.LoadableItems<Cell, Any?>?) {
                            // A null result leaves the current list as it is.
                            if (result != null) {
                                // The items are copied into a new ArrayList before they are handed
                                // to the display.
                                display.showKanjiList(ArrayList(result.items))
                            }
                        }

                    })
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })


    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        loader = LoaderEx(AedictApp.getLoader(), false, AndroidUI)
    }

    override fun onDetachedFromWindow() {
        loader.closeQuietly()
        super.onDetachedFromWindow()
    }

    override fun clear() {
        // Setting empty text fires afterTextChanged with blank text, so the display also gets an
        // empty kanji list.
        reading.setText("")
    }

}
