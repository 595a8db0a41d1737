/*
 * Horizontal row pairing a clearable text field with a fixed 40dp add button. Tapping the button
 * shows the keys of addOptions in a selector, or a toast if there are none. The chosen key's
 * mapped string is appended to the current text. Because addOptions is read on every click, it can
 * be set at any time after construction, and value reads and writes the field directly.
 */
package sk.quabevan.aedict3.util.export

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.selector
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedict.util.filterNotBlank
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.ClearableEditText
import sk.quabevan.aedict3.util.android.toast
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable

class EditTextWithAdder(ctx: Context) : _LinearLayout(ctx) {
	private val editText: ClearableEditText
	private val plus: ImageView

	init {
		orientation = LinearLayout.HORIZONTAL
		// A weight of 1 lets the field take all width the button leaves.
		val editText: ClearableEditText = ankoView({ ClearableEditText(it) }, 0) {
		}.lparams(matchParent, wrapContent, 1.0f)
		this.editText = editText
		val drawable: Drawable = attrDrawable(R.attr.icon_action_add)
		val add = imageView {
			setBackgroundResource(R.drawable.list_selector_bg)
			padding = context.dip(8)
			setImageDrawable(drawable)
		}.lparams(context.dip(40), context.dip(40))
		plus = add
		plus.setOnClickListener {
			when {
				addOptions.isEmpty() ->
					toast("No options")
				else -> {
					// Keys are copied to a list so the selector's position maps back to a key. For
					// example, existing text "a" with option "b" becomes "a, b" through
					// joinToString's default separator.
					val option = addOptions.keys.toList()
					// appends the chosen option to the current value
					context.selector(null, option) { _, position ->
						editText.setText(
								listOf(
										value,
										addOptions[option[position]]!!
								)
										.filterNotBlank()
										.joinToString()
						)
						// Puts the cursor after the appended text.
						editText.setSelection(editText.text.toString().length)
					}
				}
			}
		}
	}

	var addOptions: Map<String, String> = mapOf()

	var value: String
		get() = editText.text.toString()
		set(value) {
			editText.setText(value)
		}
}
