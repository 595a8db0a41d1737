/*
 * Shows the kanji in the chosen JLPT levels, Joyo grades and Heisig lessons as a grid, with each
 * cell tinted by that kanji's SRS box. The selection is kept in kanjiLevelSelected, a flag array
 * that lines up by index with kanjiLevels. It is loaded lazily from config and saved back in
 * onPause. onResume fills the multi-select spinner and builds the grid, and clearing the
 * selection, changing it in the spinner or changing the sort all rebuild it through updateGrid.
 * Tapping a kanji looks up its dictionary entry and shows it in a view that opens the detail
 * screen.
 */
package sk.quabevan.aedict3.jlptquiz

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import java.io.Serializable
import java.util.EnumSet
import java.util.concurrent.atomic.AtomicBoolean

import org.apache.lucene.search.Sort
import org.jetbrains.anko.setContentView

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.JLPTLevel
import sk.quabevan.aedict.kanji.Heisig
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.EdictEntryDetailActivity
import sk.quabevan.aedict3.unitedkanjisearch.ScrollableKanjiGridView
import sk.quabevan.aedict3.unitedkanjisearch.toCells
import sk.quabevan.aedict3.util.EntryTag
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.MultiSpinner
import sk.quabevan.aedict3.util.android.PackedRadioGroupView
import sk.quabevan.aedict3.util.android.Option
import sk.quabevan.aedict3.util.android.Snack
import sk.quabevan.aedict3.util.android.fillTo
import sk.quabevan.aedict3.util.android.getLabelsAsList

class ProgressReviewGridActivity : AppCompatActivity() {
	private val ui = ProgressReviewGridActivityUI()

	/**
	 * Each JLPT level is inserted at index 0, so the levels end up in reverse of values() order,
	 * ahead of the Joyo and Heisig options. Stored flag arrays rely on these index positions.
	 */
	private val kanjiLevels = arrayListOf<Option<Serializable>>().apply {
		JLPTLevel.values().forEach {
			this.add(0, Option(it.name, it))
		}
		Joyo.values().forEach {
			this.add(Option(it.caption, it))
		}
		for (h in Heisig.LESSON_RANGE) {
			this.add(Option("Heisig Lesson $h", h))
		}
	}
	/**
	 * Null until getKanjiLevelSelected first runs; afterwards it may be replaced by the array the
	 * spinner returns.
	 */
	private var kanjiLevelSelected: BooleanArray? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		AedictApp.preActivityCreate(this)
		super.onCreate(savedInstanceState)
		ui.setContentView(this)

		kanjiLevels.fillTo(ui.kanjiLevel, 0, null)
		ui.kanjiLevelClear.setOnClickListener {
			// The spinner checks and unchecks this same array, so clearing it and handing it back
			// keeps the stored flags matching what is displayed.
			getKanjiLevelSelected().fill(false)
			fillKanjiLevelSpinner()
			updateGrid()
		}

		ui.sorting.show(object : PackedRadioGroupView.OnCheckedChangeListener { override fun onCheckedChanged(checkedOptionValue: Any?) = updateGrid() }, KanjidicQuery.SORT_LEAST_STROKES_FIRST, listOf(
			Option("Stroke count", KanjidicQuery.SORT_LEAST_STROKES_FIRST, "Sort kanjis, least strokes first"),
			Option("Commonality", KanjidicQuery.SORT_MOST_COMMON_FIRST, "Sort kanjis, most common first"),
			Option("Heisig", if (AedictApp.getConfig().heisigEdition == 3) KanjidicQuery.SORT_LEAST_HEISIG3_FIRST else KanjidicQuery.SORT_LEAST_HEISIG6_FIRST, "Sort kanjis, with least Heisig index number first"))
		)
		// The tapped kanji is resolved through KanjidicQuery, and the first result is shown.
		ui.grid.kanjiClicked = { kanji: Kanji ->
			show(
				KanjidicQuery.Companion.resolve(listOf(kanji), null, null)
					.search(AtomicBoolean())[0].ref)
		}
	}

	override fun onResume() {
		super.onResume()
		// The update-dictionaries hint is requested only when both earlier showInfoOnce calls
		// return false.
		if (!DialogUtils(this).showInfoOnce("progress-review-srs", "Enable SRS", "Please make sure that SRS/Leitner in Aedict Settings is enabled, to keep track of learned kanjis. A kanji with a red border has been answered incorrectly in the past, or has not yet been quizzed.")
			&& !DialogUtils(this).showInfoOnce("progress-review-info", "Progress Review Screen", "Shows your learning progress. Kanjis with red background have been guessed incorrectly in the past quiz, or have not been quizzed yet.")) {
			DialogUtils(this).showInfoOnce("progress-review-update-dicts", "Progress Review Screen", "Please make sure that dictionaries are fully updated, or you will get weird results.")
		}
		fillKanjiLevelSpinner()
		updateGrid()
		if (!AedictApp.getConfig().isSRS) {
			Snack.snack("Warning: SRS is disabled, showing the old SRS data")
		}
	}

	/**
	 * Splits the checked options by value type: Joyo gives its grade number, JLPTLevel goes to the
	 * enum set, and anything else is cast to Int as a Heisig lesson. For example, checking "Joyo
	 * Grade 6" and "Heisig Lesson 3" gives joyo={6}, heisig={3} and an empty jlpt set.
	 */
	private fun updateGrid() {
		val joyo = hashSetOf<Int>()
		val jlpt = EnumSet.noneOf(JLPTLevel::class.java)
		val heisig = hashSetOf<Int>()
		for (i in kanjiLevels.indices) {
			if (getKanjiLevelSelected()[i]) {
				val o = kanjiLevels[i].value
				when(o) {
					is Joyo -> joyo += o.joyo
					is JLPTLevel -> jlpt += o
					else -> heisig += o as Int
				}
			}
		}
		// Every sorting option carries a KanjidicQuery sort value, so the cast matches what was
		// put in.
		val sort = ui.sorting.getSelected() as Sort
		val sorted = KanjidicQuery.searchByGrade(joyo, jlpt, heisig, sort).search(AtomicBoolean())
		// Each result must carry a kanjidic entry, or the !! throws.
		val kanjis = sorted.map { it.ref.kanjidicEntry!!.kanji }
		val srs = AedictApp.getUserData().srs
		// The boxes line up with kanjis by index, and each box number indexes SRS_COLOR, so it
		// must lie in 0..5. For example, box 1 gives 0x55ef5350, a red tint at alpha 0x55.
		val boxes = srs.getBoxesFor(kanjis)
		ui.grid.show(boxes.indices
			.map { ScrollableKanjiGridView.KanjiCell(kanjis[it], SRS_COLOR[boxes[it].toInt()], null) }
			.toCells(false))
	}

	private fun show(ref: EntryRef) {
		ui.entry.show(ref, null, true, false, false, null, false, EntryTag.Format.FirstLineOnly)
		// The entry view becomes visible only after the first kanji tap.
		ui.listItemView.visibility = View.VISIBLE
		ui.entry.setOnClickListener {
			EdictEntryDetailActivity.launch(this, ref)
		}
	}

	/**
	 * Loads the stored flags once. If none are stored, or the stored length differs from the
	 * current option count, it starts over with only index 0 checked. Index 0 is the last JLPT
	 * enum value because of the reversed insertion.
	 */
	private fun getKanjiLevelSelected(): BooleanArray {
		if (kanjiLevelSelected == null) {
			kanjiLevelSelected = AedictApp.getConfig().progressReviewKanjiLevel
			if (kanjiLevelSelected == null || kanjiLevelSelected!!.size != kanjiLevels.size) {
				kanjiLevelSelected = BooleanArray(kanjiLevels.size)
				kanjiLevelSelected!![0] = true
			}
		}
		return kanjiLevelSelected!!
	}

	private fun fillKanjiLevelSpinner() {
		ui.kanjiLevel.setItems(kanjiLevels.getLabelsAsList(), null,
			getKanjiLevelSelected(), MultiSpinner.MultiSpinnerListener { selected ->
				kanjiLevelSelected = selected
				updateGrid()
			})
	}

	override fun onPause() {
		// Saves the flags so the same levels are checked when the screen opens again.
		AedictApp.getConfig().progressReviewKanjiLevel = getKanjiLevelSelected()
		super.onPause()
	}

	/**
	 * The junior high school option maps to grade number 8, and that number goes straight into
	 * searchByGrade.
	 */
	private enum class Joyo constructor(val joyo: Int, val caption: String) {
		JoyoGrade1(1, "Joyo Grade 1"), JoyoGrade2(2, "Joyo Grade 2"), JoyoGrade3(3, "Joyo Grade 3"), JoyoGrade4(4,
			"Joyo Grade 4"), JoyoGrade5(5, "Joyo Grade 5"), JoyoGrade6(6, "Joyo Grade 6"), JoyoJuniorHighSchool(8,
			"Joyo Junior High School")
	}
	companion object {
		/**
		 * Starts the screen with an explicit intent that carries no extras.
		 */
		@JvmStatic
		fun launch(context: Activity) = context.startActivity(Intent(context, ProgressReviewGridActivity::class.java))

		private val ALPHA = 0x55000000
		// Semi-transparent cell background, indexed by the SRS box of the kanji.
		@JvmField
		val SRS_COLOR = arrayOf(
			0x55000000 or 0xbdbdbd, 0x55000000 or 0xef5350,
			0x55000000 or 0xffa726, 0x55000000 or 0xffee58, 0x55000000 or 0xd4e157, 0x55000000 or 0x4caf50)
	}
}
