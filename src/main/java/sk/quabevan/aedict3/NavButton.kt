package sk.quabevan.aedict3

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko._LinearLayout

/**
 * Horizontal row with an icon on the left and a caption beside it, on a selector background.
 */
internal class NavButton(ctx: Context, icon: Int, caption: String) : _LinearLayout(ctx) {
	init {
		setBackgroundResource(R.drawable.list_selector_bg)
		orientation = LinearLayout.HORIZONTAL

		imageView {
			// The icon has no right padding; the caption's 12dp padding provides the gap between
			// them.
			setPadding(dip(6), dip(6), 0, dip(6))
			scaleType = ImageView.ScaleType.FIT_CENTER
			setImageResource(icon)
		}.lparams(wrapContent, matchParent)

		textView {
			gravity = Gravity.CENTER_VERTICAL
			padding = dip(12)
			// 0xffffffff is a Long literal, so toInt() is needed, giving -1, which is opaque white
			// as ARGB.
			textColor = 0xffffffff.toInt()
			textSize = 17f
			text = caption
		}.lparams(matchParent, wrapContent)
	}
}
