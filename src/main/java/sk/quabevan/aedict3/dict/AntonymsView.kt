/*
 * Shows a horizontal row made of a search icon and a Japanese text label that lists related words.
 * showAntonymsOf and showNotToBeConfusedWith collect the words and hand them to showAntonyms.
 * showAntonyms writes a captioned list, or hides the row when the list is empty. When shown, a
 * click on the row searches for those words. show sets free text and a custom click action
 * instead. Each call replaces the row's single click listener.
 */
package sk.quabevan.aedict3.dict

import android.content.Context
import android.view.Gravity
import android.view.View

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.matchParent

import sk.quabevan.aedict.kanji.Antonyms
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.Kanjidic2Entry
import sk.quabevan.aedict.search.JpResolverQuery
import sk.quabevan.aedict.util.toLinkedSet
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.search.ResultActivity
import sk.quabevan.aedict3.util.android.JpTextView
import sk.quabevan.aedictkanjidrawpractice.util.android.activity
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.hint

class AntonymsView(ctx : Context) : _LinearLayout(ctx) {
    private val antonyms : JpTextView

    init {
        hint("Shows detailed information about the antonyms")
        imageView {
            setImageDrawable(attrDrawable(R.attr.icon_action_search))
            backgroundResource = R.drawable.list_selector_bg
            contentDescription = "Search for antonyms"
        }.lparams(dip(40), dip(40))
        // The label is created and added by hand rather than through a builder. Its weight of 1
        // with match_parent width lets it take the space left after the 40dp icon.
        val view = JpTextView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)).apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setTextColor(attrColor(R.attr.text_color_primary))
            textSize = 16f
        }
        AnkoInternals.addView(this, view)
        antonyms = view.lparams(matchParent, matchParent, 1f) {
            setMargins(dip(6), 0, dip(6), 0)
        }
    }

    /**
     * Visibility is left unchanged, so a row hidden by an empty showAntonyms call stays hidden.
     */
    fun show(text : String, onClick : () -> Unit) {
        antonyms.text = text
        setOnClickListener { onClick() }
    }

    fun showAntonyms(antonyms : List<String>, caption : String = "Antonyms") {
        if (!antonyms.isEmpty()) {
            visibility = View.VISIBLE
            // For example, caption "Antonyms" with ["a", "b"] gives "Antonyms: a, b".
            this.antonyms.text = "$caption: ${antonyms.joinToString()}"
            // clicking searches for all listed words
            setOnClickListener {
                // The parameter list, not the label field, is searched, using the configured
                // jmDictSubclass.
                ResultActivity.launch(activity, JpResolverQuery(antonyms.toLinkedSet(), AedictApp.getConfig().jmDictSubclass), true)
            }
        } else {
            // GONE, not INVISIBLE, so the empty row takes no layout space.
            visibility = View.GONE
        }
    }

    fun showAntonymsOf(ref : EntryRef) {
        val antonyms = Antonyms.getAntonyms(ref)
        showAntonyms(antonyms)
    }

    fun showNotToBeConfusedWith(e : Kanjidic2Entry) {
        showAntonyms(e.notToBeConfusedWith.map { it.kanji() }, "Not to be confused with")
    }
}
