/*
 * Drop-down adapter that draws each string as a 40dp single-line row with Japanese text locale and
 * the theme's secondary text color.
 */
package sk.quabevan.aedict3.util.android

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView

import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor

import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.list.SimpleListAdapter
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor

class DropDownAdapter(val context: Context, list: List<String>) : SimpleListAdapter<String>(list) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        @Suppress("NAME_SHADOWING")
        val convertView = convertView as? JpLocaleTextView ?: JpLocaleTextView(context).apply {
            horizontalPadding = dip(8)
            textSize = 16f
            singleLine = true
            layoutParams = AbsListView.LayoutParams(matchParent, dip(40))
            gravity = Gravity.CENTER_VERTICAL
            ellipsize = TextUtils.TruncateAt.MARQUEE
            textColor = attrColor(R.attr.text_color_secondary)
        }
        // Set on every call because a recycled row still shows its previous item.
        convertView.text = getItem(position) as String
        return convertView
    }
}
