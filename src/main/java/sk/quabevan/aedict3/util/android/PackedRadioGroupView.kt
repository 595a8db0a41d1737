/*
 * Horizontal row of radio buttons built from a list of Options, rebuilt whenever show is called or
 * the view gets a nonzero width. show stores the options, the current value and a listener, then
 * refresh recreates one button per option: either a plain button with its text or, when the view
 * is at most 320 dp wide, a vertical cell with the caption beneath. Selection is tracked as a
 * value, not an index: a click on a different value stores it, re-checks the buttons whose option
 * value equals it and notifies the listener.
 */
package sk.quabevan.aedict3.util.android

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import java.io.Serializable
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.radioButton
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedict3.R
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor
import sk.quabevan.aedictkanjidrawpractice.util.android.hint
import sk.quabevan.aedictkanjidrawpractice.util.android.postUI

class PackedRadioGroupView(ctx: Context) : _LinearLayout(ctx)
{
    private var listener: OnCheckedChangeListener? = null
    private var selected: Any? = null
    private var packed: Boolean = false
    private var captions: List<Option<*>> = listOf()
    private val radioButtons = mutableListOf<RadioButton>()

    init
    {
        layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
        orientation = HORIZONTAL
    }

    /**
     * Can be called again; each call replaces the options, the listener and the value, and
     * rebuilds the buttons at once.
     */
    fun <T: Serializable?> show(listener: OnCheckedChangeListener, selected: T, captions: List<Option<out T>>)
    {
        this.captions = captions
        this.listener = listener
        this.selected = selected

        refresh()
    }


    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int)
    {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0)
        {
            // Packed layout puts each caption under its button to fit narrow views; the width is
            // converted from pixels to dp before being compared with 320.
            packed = w / resources.displayMetrics.density <= 320
            // The rebuild runs later through postUI, not inside this size callback.
            postUI(::refresh)
        }
    }


    private fun refresh()
    {
        // Every child is recreated, so the old buttons and their click handlers are dropped.
        removeAllViews()
        radioButtons.clear()

        for (i in captions.indices)
        {
            val caption = captions[i].label
            // Nullable var because the packed branch assigns it from inside the verticalLayout
            // builder lambda.
            var rb: RadioButton? = null
            // The view that gets the description hint: the whole cell when packed, the button
            // itself otherwise.
            val lp: View

            if (packed)
            {
                // radio button with the caption below it
                val ll = verticalLayout {
                    setPadding(dip(4), 0, dip(4), 0)
                    rb = radioButton().lparams(wrapContent, wrapContent) { gravity = Gravity.CENTER_HORIZONTAL }
                    textView {
                        text = caption
                        textColor = attrColor(R.attr.text_color_primary)
                        textSize = 16f
                    }
                }
                lp = ll.lparams(wrapContent, wrapContent) { gravity = Gravity.CENTER_HORIZONTAL }
            }
            else
            {
                rb = radioButton { text = caption }
                lp = rb!!
            }

            val description = captions[i].description
            if (description != null)
                lp.hint(description)
            radioButtons.add(rb!!)
            val value = captions[i].value
            rb!!.setOnClickListener {
                // A click on the value already selected does nothing, so the listener hears only
                // real changes.
                if (value != selected)
                {
                    selected = value
                    updateSelected()
                    // Safe only after show, which sets the listener; before it, captions is empty
                    // and no buttons exist.
                    listener!!.onCheckedChanged(selected)
                }
            }
        }

        // Checks the button whose value equals the stored one; if none matches, all stay
        // unchecked.
        updateSelected()
    }


    /**
     * The first checked button's position maps back to its option value; null when none is
     * checked.
     */
    fun getSelected(): Any? = radioButtons.indices.filter { radioButtons[it].isChecked }.firstOrNull()?.let { captions[it].value }


    /**
     * Values are compared with ==, so an option matches by equality and not only by identity.
     */
    private fun updateSelected() = radioButtons.forEachIndexed { i, rb -> rb.isChecked = (captions[i].value == selected) }


    fun interface OnCheckedChangeListener
    {
        fun onCheckedChanged(checkedOptionValue: Any?)
    }
}
