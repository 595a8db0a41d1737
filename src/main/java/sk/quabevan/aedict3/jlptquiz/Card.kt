/*
 * Shows one line of centered text on a card and animates the text view's background between colors
 * to mark an answer as unanswered, incorrect or correct. The last color is remembered so each
 * change animates from it.
 */
package sk.quabevan.aedict3.jlptquiz

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import sk.quabevan.aedict3.util.android.Animations
import sk.quabevan.aedict3.util.android._CardView

internal class Card(ctx: Context) : _CardView(ctx) {

	/**
	 * The color last animated to; it starts at 0, so calling markUnanswered on a fresh card does
	 * nothing.
	 */
	private var currentBackgroundColor = 0

	private val textView: TextView

	init {
		textView = textView {
			gravity = Gravity.CENTER
			textColor = 0xFF000000.toInt()
			textSize = 18f
			horizontalPadding = dip(8)
		}.lparams(width = matchParent, height = matchParent)
	}

	var text : String
		get() = textView.text.toString()
		set(value) {
			textView.text = value
		}

	fun markUnanswered() {
		backgroundTo(0, textView)
	}

	/**
	 * Animates the background of the given view from the current color to the new one.
	 */
	private fun backgroundTo(color: Int, view: View) {
		val currentBackgroundColor = currentBackgroundColor
		// Skipping an unchanged color means marking the same state twice does not restart the
		// animation.
		if (color != currentBackgroundColor) {
			Animations.backgroundColor(currentBackgroundColor, color, view)
			this.currentBackgroundColor = color
		}
	}

	fun markIncorrectAnswer() {
		backgroundTo(0x60b71c1c, textView)
	}

	fun markCorrectAnswer() {
		backgroundTo(0x601b5e20, textView)
	}

}
