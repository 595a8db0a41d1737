/*
 * Wraps a single image button in a checkable layout, so the checked state lives on the outer
 * layout while clicks and hints go to the inner button.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import android.content.Context
import android.widget.ImageButton
import android.widget.ImageView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageButton
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.CheckableLinearLayout
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.hint

/**
 * Imagebutton that implements [Checkable]
 */
class SelectableImageButton(image: Int, ctx: Context) : CheckableLinearLayout(ctx) {
	private val btn: ImageButton

	/**
	 * Listeners set on this view are attached to the inner button, so taps on the button reach the
	 * caller's listener.
	 */
	override fun setOnClickListener(l: OnClickListener?) {
		btn.setOnClickListener(l)
	}

	init {
		setBackgroundResource(R.drawable.list_bg)
		// image is a theme attribute id, resolved to a drawable before the button is built.
		val drawable = attrDrawable(image)
		btn = imageButton {
			setPadding(dip(4), dip(4), dip(4), dip(4))
			setBackgroundResource(R.drawable.list_selector_bg)
			scaleType = ImageView.ScaleType.FIT_CENTER
			setImageDrawable(drawable)
		}.lparams(dip(48), dip(40))
	}

	fun hint(hint: String) {
		btn.hint(hint)
	}
}
