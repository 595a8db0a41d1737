/*
 * Shows one external dictionary as a horizontal list row: a checkbox, a column with the name above
 * the URL template, and an edit icon on the right. The view only displays data, so show must be
 * called for each item it is bound to. Callers reach the checkbox through the public enabled field
 * to react to toggles.
 */
package sk.quabevan.aedict3.dict.external

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.checkBox2
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable

class ExternalDictView(
        ctx: Context
) : _LinearLayout(ctx) {
    /**
     * These are lateinit because they are assigned inside the verticalLayout lambda, where the
     * compiler cannot prove they are definitely assigned during init.
     */
    private lateinit var name: TextView
    private lateinit var urlTemplate: TextView
    val enabled: CheckBox

    init {
        topPadding = dip(8)
        bottomPadding = dip(4)
        orientation = HORIZONTAL
        layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
        setBackgroundResource(R.drawable.list_selector_bg)

        enabled = checkBox2 {  }.lparams(dip(48), dip(48)) {
            leftMargin = dip(8)
            gravity = Gravity.CENTER
        }
        verticalLayout {
            name = textView {
                textSize = 22f
                textColor = attrColor(R.attr.text_color_primary)
            }.lparams(matchParent, wrapContent)
            urlTemplate = textView {
                textSize = 16f
            }.lparams(matchParent, wrapContent)
        }.lparams(matchParent, wrapContent, weight = 1f) {
            gravity = Gravity.CENTER
        }
        imageView {
            setImageDrawable(attrDrawable(R.attr.icon_action_edit))
        }.lparams(dip(48), dip(48)) {
            gravity = Gravity.CENTER
        }
    }

    fun show(item: ExternalDictionary) {
        // This sets the checkbox state directly, so a change listener the caller has attached to
        // enabled fires here whenever the state actually changes.
        enabled.isChecked = item.enabled
        name.text = item.name
        urlTemplate.text = item.urlTemplate
    }
}
