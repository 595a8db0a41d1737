/*
 * Builds one horizontal card on the theme's card background: a large 40sp caption next to a 20sp
 * explanation loaded from a string resource ID.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip
import org.jetbrains.anko.margin
import org.jetbrains.anko.textResource
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.jpTextView
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable

internal class SkipCard(ctx: Context, caption: String, text: Int) : _LinearLayout(ctx) {
	init {
		gravity = Gravity.CENTER
		orientation = LinearLayout.HORIZONTAL
		backgroundDrawable = attrDrawable(R.attr.card)
		jpTextView {
			this.text = caption
			textSize = 40f
		}.lparams(wrapContent) {
			margin = dip(12)
		}
		jpTextView {
			textResource = text
			textSize = 20f
		}.lparams(wrapContent, wrapContent) {
			margin = dip(4)
			// Weight 1 gives the explanation the width left after the wrap-content caption, so
			// long text wraps instead of pushing the caption off the row.
			weight = 1f
		}
	}
}
