/*
 * Builds a form that asks for the two stroke counts of a SKIP type 1, 2 or 3 kanji, with the
 * explanation and labels chosen by the type. Pressing Search, or the keyboard's search action in
 * the second field, runs performSearch. performSearch checks the first field and then the second,
 * each for a number in 1..30. It stops at the first bad field, focuses it and shows a snackbar.
 * Only when both are valid does it hand a SkipCode to the owning fragment's searchForSkip.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.SkipCode
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.Snack
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.horizontalLayout

/**
 * Input form for SKIP types 1..3: asks for the stroke counts of the two parts of the kanji.
 */
internal class Skip123 constructor(private val owner: SkipWizardFragment, val skipType: Int) : _LinearLayout(owner.context) {
	private lateinit var edit1: EditText
	private lateinit var edit2: EditText

	init {
		// Checked before any view is built, so every `else` branch below stands for type 3 only.
		if (skipType !in 1..3) throw IllegalArgumentException("Invalid $skipType: must be 1..3")
		orientation = LinearLayout.VERTICAL
		textView {
			text = if (skipType == 1) "Count the strokes in the leftmost part and then the number of strokes left in the right part. For example, in kanji 引, leftmost part has three strokes, and the right half has one."
			else if (skipType == 2) "Count the strokes in the topmost part and then the number of strokes left in the lower part. For example, in kanji 春, topmost part has five strokes, and the lower half has four."
			else "Count the strokes in the enclosing part and then the number of strokes left in the internal part. For example, in kanji 通, enclosing part has three strokes, and the internal part has seven."

			layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
		}
		verticalLayout {
			horizontalPadding = dip(4)
			backgroundDrawable = attrDrawable(R.attr.bg_rounded_full)
			horizontalLayout {
				gravity = Gravity.CENTER
				textView {
					text = if (skipType == 1) "Number of strokes in the leftmost part:"
					else if (skipType == 2) "Number of strokes in the topmost part:"
					else "Number of strokes in the enclosing part:"
					layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
				}
				// The lateinit fields are assigned inside the layout builders and must be set
				// before the listener and focus calls at the end of init use them.
				edit1 = editText {
					inputType = InputType.TYPE_CLASS_NUMBER
					imeOptions = EditorInfo.IME_ACTION_NEXT
					layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent, 1f)
				}
				layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
			}
			horizontalLayout {
				gravity = Gravity.CENTER
				textView {
					text = if (skipType == 1) "Number of strokes in the right part:"
					else if (skipType == 2) "Number of strokes in the lower part:"
					else "Number of strokes in the internal part:"
					layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
				}
				edit2 = editText {
					inputType = InputType.TYPE_CLASS_NUMBER
					imeOptions = EditorInfo.IME_ACTION_NEXT
					layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent, 1f)
				}
				layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
			}
		}.lparams(matchParent, wrapContent)
		button {
			text = "Search"
			setOnClickListener { performSearch() }
			layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent)
		}

		// Only the search action starts a search. Returning false for other actions leaves them to
		// the default handling.
		edit2.setOnEditorActionListener { _, i, _ ->
			if (i == EditorInfo.IME_ACTION_SEARCH) {
				performSearch(); true
			} else false
		}
		edit1.requestFocus()
	}

	/**
	 * Reads and checks the fields one by one. The first failure returns at once, so the second
	 * field is not checked while the first is bad.
	 */
	private fun performSearch() {
		val raw1 = edit1.text.toString()
		val n1 = try {
			// Blank input is rejected before parsing to give a clearer message. Non-numeric text
			// makes parseInt throw, and the catch below handles that too.
			if (raw1.isBlank()) throw RuntimeException("Please enter a number")
			val n = Integer.parseInt(raw1)
			// For example, "0" or "31" parse fine but are rejected here.
			if (n !in 1..30) throw RuntimeException("Must be in range 1..30")
			n
		} catch (t: Throwable) {
			log.info("Cannot parse $raw1", t)
			edit1.requestFocus()
			Snack.snack("Cannot parse the number of strokes $raw1: ${t.message}")
			return
		}
		val raw2 = edit2.text.toString()
		val n2 = try {
			if (raw2.isBlank()) throw RuntimeException("Please enter a number")
			val n = Integer.parseInt(raw2)
			if (n !in 1..30) throw RuntimeException("Must be in range 1..30")
			n
		} catch (t: Throwable) {
			log.info("Cannot parse $raw2", t)
			edit2.requestFocus()
			Snack.snack("Cannot parse the number of strokes $raw2: ${t.message}")
			return
		}
		// For example, type 1 with fields "3" and "1" sends SkipCode(1, 3, 1), matching the 引
		// example shown above.
		owner.searchForSkip(SkipCode(skipType, n1, n2))
	}

	companion object {
		private val log = LoggerFactory.getLogger(Skip123::class.java)
	}
}
