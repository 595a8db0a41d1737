/*
 * Shows dictionary badges as a wrapping row of text chips and opens a dialog explaining all of
 * them when the row is clicked. addAll writes an optional caption plus one white chip per badge
 * and records the Badge objects in an ordered set. The click handler reads that set to build a
 * list of bold badge names, each followed by its indented description. Both constructors install
 * the same handler and call showInfoOnce with the key "badges", so the hosting context must be a
 * FragmentActivity or the cast throws ClassCastException.
 */
package sk.quabevan.aedict3.util.android

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import android.support.v4.app.FragmentActivity
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedict.dict.DictCode
import sk.quabevan.aedict3.R
import sk.quabevan.aedictkanjidrawpractice.util.android.activity
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor

class Badges : FlowLayout {

    /**
     * Insertion-ordered and free of duplicates, so the dialog lists each distinct badge once, even
     * if the same chip was drawn twice.
     */
    private val badges = LinkedHashSet<Badge>()

    constructor(context: Context) : super(context) {
        onClick {
            val infoMessage = SpanStringBuilder(activity).apply {
                for (badge in badges) {
                    append(badge.badge, bold(), newRelSize(1.1f))
                    append("\n  ")
                    append(badge.description)
                    append('\n')
                }
            }
            DialogUtils(activity as FragmentActivity).showInfoDialog(null, infoMessage)
        }
        DialogUtils(activity as FragmentActivity).showInfoOnce(
            "badges",
            "Dictionary Badges",
            "Click the badges to get the full explanation of individual dictionary terms."
        )
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        onClick {
            val infoMessage = SpanStringBuilder(activity).apply {
                for (badge in badges) {
                    append(badge.badge, bold(), newRelSize(1.1f))
                    append("\n  ")
                    append(badge.description)
                    append('\n')
                }
            }
            DialogUtils(activity as FragmentActivity).showInfoDialog(null, infoMessage)
        }
        DialogUtils(activity as FragmentActivity).showInfoOnce(
            "badges",
            "Dictionary Badges",
            "Click the badges to get the full explanation of individual dictionary terms."
        )
    }

    /**
     * Creates the child TextView inside this layout and returns it, so callers can restyle it.
     */
    private fun addTV(text: String): TextView = textView {
        this.text = text
        textColor = attrColor(R.attr.text_color_primary)
        layoutParams = FlowLayout.LayoutParams(wrapContent, wrapContent).apply { horizontalSpacing = 4 }
    }

    fun addText(text: String) = apply {
        addTV(text)
    }

    /**
     * The caption is drawn only when there is at least one badge. The Badge objects go into the
     * set either way; an empty collection leaves it unchanged.
     */
    fun addAll(caption: String?, badges: Collection<Badge>) = apply {
        if (badges.isNotEmpty()) {
            if (caption != null) {
                addText(caption)
            }
            for (badge in badges) {
                add(badge.badge)
            }
        }
        this.badges += badges
    }

    /**
     * Draws a chip only; badges added this way are not in the set and so do not appear in the
     * click dialog.
     */
    fun add(text: String) = apply {
        addTV(text).apply {
            textColor = Color.WHITE
            backgroundResource = R.drawable.badge
        }
    }

    /**
     * Counts every child, captions from addText included.
     */
    fun isEmpty() = childCount == 0

    fun hideIfEmpty() = apply {
        visible = !isEmpty()
    }

    var visible: Boolean
        get() = visibility == View.VISIBLE
        set(value) {
            // GONE rather than INVISIBLE, so a hidden row takes no layout space.
            visibility = if (value) View.VISIBLE else View.GONE
        }

    data class Badge(
        val badge: String,
        val description: String
    ) {

        override fun toString(): String = "$badge/$description"

        companion object {

            /**
             * The chip shows the JMdict code, and the description repeats it in parentheses before
             * the XML text.
             */
            @JvmStatic
            fun from(dictCode: DictCode) =
                Badge(dictCode.jmdictCode, "(${dictCode.jmdictCode}) ${dictCode.jmdictXml}")
        }
    }

}
