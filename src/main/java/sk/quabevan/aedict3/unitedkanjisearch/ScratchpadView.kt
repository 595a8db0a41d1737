/*
 * Builds a horizontal row with a single-line Japanese text field and a fixed 48 dp search button.
 * Callers read or replace the typed text through text, get the kanji it contains through kanjis,
 * and register the search action with onSearch.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import android.content.Context
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.kanji.getKanjis
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.ClearableEditText
import sk.quabevan.aedict3.util.android.JpTextView
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.hint

class ScratchpadView(ctx: Context) : _LinearLayout(ctx) {
    private val search : ImageButton
    val contents : ClearableEditText

    init {
        orientation = LinearLayout.HORIZONTAL
        backgroundDrawable = attrDrawable(R.attr.bg_rounded_weaker)

        // A wrapContent width with weight 1 lets the field take all the width left over after the
        // 48 dp button.
        contents = ankoView(::ClearableEditText, 0) {
            singleLine = true
            textSize = 34f
            padding = dip(4)
            JpTextView.applyJapaneseFont(this)
            // Clearing the field does not bring up the soft keyboard.
            showSoftKeyboardWhenCleared = false
        }.lparams(width = wrapContent, height = wrapContent, weight = 1f) { }
        val drawable = attrDrawable(R.attr.icon_action_search)
        search = imageButton(drawable) {
            padding = dip(6)
            scaleType = ImageView.ScaleType.FIT_CENTER
            backgroundResource = R.drawable.list_selector_bg
            hint("Searches for words containing all kanjis in the scratch pad. If there are no such words, the kanjis are shown, one-by-one.")
        }.lparams(width = dip(48), height = dip(48)) { }
    }

    /**
     * Each call replaces the previous listener, because a view keeps only one click listener.
     */
    fun onSearch(listener : () -> Unit ) {
        search.setOnClickListener { listener() }
    }

    fun isEmpty(): Boolean {
        return contents.length() == 0
    }

    /**
     * Setting the text replaces the whole field content, and reading it returns a fresh String
     * copy.
     */
    var text: String
        get() = contents.text.toString()
        set(value) {
            contents.setText(value)
        }

    /**
     * The list is recomputed from the current text on every read and is never cached.
     */
    val kanjis: List<Kanji>
        get() = text.getKanjis()
}
