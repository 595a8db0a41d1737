/*
 * Builds a scrollable tutorial screen inside a navigation drawer that pairs numbered stroke-order
 * rules with stroke diagrams of example kanji. createView stores the owning activity first,
 * because each kanji view's click listener later uses it to open drawing practice for that kanji,
 * behind the aedictUltimate call. The addTextView and addKanjiView helpers append to the inner
 * vertical layout, so the screen shows the rules and diagrams in the order they are called.
 */
package sk.quabevan.aedictkanjidrawpractice

import android.support.v4.app.FragmentActivity
import android.view.Gravity

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.aedictUltimate
import sk.quabevan.aedict3.navigationDrawer
import sk.quabevan.aedict3.util.sod.sodCache
import sk.quabevan.aedictkanjidrawpractice.util.android.TextStyle
import sk.quabevan.aedictkanjidrawpractice.util.android.textStyle
import sk.quabevan.aedictkanjidrawpractice.util.android.vectorSODView

internal class TouchActivityUI : AnkoComponent<FragmentActivity> {
	/**
	 * Set at the start of createView. Click listeners read it only after the views exist; reading
	 * it before createView runs throws.
	 */
	private lateinit var activity: FragmentActivity
	
	override fun createView(ui: AnkoContext<FragmentActivity>) = ui.run {
		activity = owner
		navigationDrawer {
			scrollView {
				verticalLayout {
					val title = textView("Kanji Drawing Tutorial") {
						textStyle = setOf(TextStyle.Italic)
						textSize = 20f
						gravity = Gravity.CENTER_VERTICAL
					}
					// The title row is a fixed 48dp high with a 16dp left margin, and its vertical
					// gravity centres the text within that height.
					title.lparams(matchParent, dip(48)) {
						leftMargin = dip(16)
					}
					verticalLayout {
						addTextView("1. Horizontal strokes are written from left to right and are parallel:")
						addKanjiView('三')
						addKanjiView('言')
						
						addTextView("2. Vertical strokes are written from top to bottom:")
						addKanjiView('川')
						addKanjiView('州')
						
						addTextView("3. When strokes cross each other, horizontal strokes are usually written before vertical strokes.")
						addKanjiView('十')
						
						addTextView("4. Outside frames first, but bottom line last...")
						addKanjiView('国')
						
						addTextView("... except when the outside is shaped like a 'C':")
						addKanjiView('区')
						
						addTextView("5. Central vertical strokes are written last.")
						addKanjiView('中')
						addKanjiView('書')
						
						addTextView("And if there is a horizontal line that overlaps other parts, it goes last.")
						addKanjiView('女')
						
						addTextView("6. Right-to-left diagonal strokes precede left-to-right diagonal strokes.")
						addKanjiView('文')
						addKanjiView('人')
						
						addTextView("7. 辶 goes last:")
						addKanjiView('進')
					}.lparams(matchParent, wrapContent)
					
					// This sits inside the outer verticalLayout block, so the 8dp padding
					// surrounds the title and the whole rule list.
					padding = dip(8)
				}.lparams(matchParent, wrapContent)
			}
		}
	}
	
	/**
	 * Appends a full-width text view whose height wraps its text, and returns that view.
	 */
	private fun _LinearLayout.addTextView(text: String) = textView(text).apply {
		lparams(matchParent, wrapContent) {
			if (childCount > 0) topMargin = dip(16)
		}
	}
	
	private fun _LinearLayout.addKanjiView(kanji: Char) = vectorSODView {
		// The diagram's strokes come from sodCache, looked up by the kanji character.
		setStrokes(sodCache[kanji])
		// Tapping a diagram goes through aedictUltimate with the "Animated Kanjis" label, and the
		// block inside it launches practice for this kanji with the flag set to true.
		setOnClickListener {
			activity.aedictUltimate("Animated Kanjis") {
				KanjiDrawPracticeActivity.launch(activity, kanji, true)
			}
		}
		// Colours are inverted exactly when the app config reports a theme that is not light.
		isInverseColors = !AedictApp.config.isLightTheme
	}.lparams(matchParent, wrapContent) {
		// Each diagram sits 4dp below the view before it.
		topMargin = dip(4)
	}
}
