/*
 * Builds a vertical form for SKIP pattern 4: a numeric stroke-count field above four tappable
 * cards, one per subpattern 1 to 4. Tapping a card reads and checks the field, then passes
 * SkipCode(4, strokes, subpattern) to the owning SkipWizardFragment's searchForSkip. Bad input
 * shows a snackbar and puts focus back on the field instead.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.SkipCode
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.Snack
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.horizontalLayout

internal class Skip4(private val owner: SkipWizardFragment) : _LinearLayout(owner.context) { init {
	orientation = LinearLayout.VERTICAL
	textView {
		text = "Please count all the strokes in the character, and then choose the first from the options listed below:"
	}.lparams(matchParent) {}
	horizontalLayout {
		gravity = Gravity.CENTER
		backgroundDrawable = attrDrawable(R.attr.bg_rounded_full)
		textView {
			text = "Number of strokes:"
			setPadding(dip(4), 0, 0, 0)
		}

		// Kept in a field so performSearch can read it later; it is assigned during construction,
		// so it is set before any card can be clicked.
		editSkipNumberOfStrokes = editText {
			inputType = InputType.TYPE_CLASS_NUMBER
			imeOptions = EditorInfo.IME_ACTION_DONE
			requestFocus()
		}.lparams(matchParent) {}

	}.lparams(matchParent, wrapContent, 1f) {}
	imageView(android.R.drawable.divider_horizontal_dark).lparams(matchParent) {}
	// Each listener passes its card's fixed subpattern number, which becomes the third part of the
	// SKIP code.
	skipCard("1 下", R.string.skip41explanation).setOnClickListener { performSearch(1) }
	skipCard("2 士", R.string.skip42explanation).setOnClickListener { performSearch(2) }
	skipCard("3 中", R.string.skip43explanation).setOnClickListener { performSearch(3) }
	skipCard("4 女", R.string.skip44explanation).setOnClickListener { performSearch(4) }
}

private lateinit var editSkipNumberOfStrokes: EditText

// Searches for SKIP pattern 4: the total stroke count plus the chosen solid subpattern.
private fun performSearch(part: Int) {
	val str = editSkipNumberOfStrokes.text.toString()
	var i: Int
	try {
		// Blank text and out-of-range values are thrown as exceptions, so the single catch below
		// reports them the same way as a parse failure.
		when {
			str.isNullOrBlank() -> throw RuntimeException("Please enter a number")
			else -> {
				// parseInt throws for non-digits or for digit strings beyond the Int range, and
				// the catch handles both.
				i = Integer.parseInt(str)
				if (1 > i || 30 < i) throw RuntimeException("Must be in range 1..30")
			}
		}
	} catch (e: Throwable) {
		log.info("Cannot parse the number of strokes '$str'", e)
		Snack.snack("Cannot parse the number of strokes $str: ${e.message}")
		editSkipNumberOfStrokes.requestFocus()
		return
	}
	// Example: entering 12 and tapping the third card searches with SkipCode(4, 12, 3).
	owner.searchForSkip(SkipCode(4, i, part))
}

companion object {
	private val log = LoggerFactory.getLogger(Skip4::class.java)
}
}
