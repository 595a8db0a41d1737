package sk.quabevan.aedict3.dict.download

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.CheckableLinearLayout
import sk.quabevan.aedictkanjidrawpractice.util.android.TextStyle
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor
import sk.quabevan.aedictkanjidrawpractice.util.android.textStyle

internal class DictionaryItemView(ctx: Context) : CheckableLinearLayout(ctx) {
	private lateinit var dictionaryName: TextView
	private lateinit var status: TextView
	private lateinit var copyrightHomepage: TextView
	/**
	 * Assigned in init after the text column is added, so the strip is the last child and sits at
	 * the right end of the horizontal row.
	 */
	private val statusColor: View

	init {
		orientation = LinearLayout.HORIZONTAL
		verticalLayout {
			dictionaryName = textView {
				textSize = 22f
				textColor = attrColor(R.attr.text_color_primary)
			}.lparams(width = matchParent, height = wrapContent) {
				setMargins(dip(6), dip(8), dip(6), 0)
			}
			status = textView {
				textSize = 16f
			}.lparams(width = matchParent, height = wrapContent) {
				horizontalMargin = dip(6)
			}
			copyrightHomepage = textView {
				textSize = 14f
				textStyle = setOf(TextStyle.Italic)
			}.lparams(width = matchParent, height = wrapContent) {
				horizontalMargin = dip(6)
			}
		}.lparams(matchParent, wrapContent, 1f)
		// narrow colored strip indicating the dictionary status
		statusColor = view().lparams(dip(4), matchParent)
	}

	fun show(ref: DictionaryMeta, tag: DictionaryListView.Tag) {
		dictionaryName.text = ref.dictionaryDisplayableName
		status.text = tag.caption
		copyrightHomepage.text = ref.copyright + " (" + ref.homepage + ")"
		// The color is the ARGB value carried by the Tag's Status enum.
		statusColor.backgroundColor = tag.status.color
	}
}
