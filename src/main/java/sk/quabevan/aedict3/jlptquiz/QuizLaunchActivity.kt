/*
 * Builds a screen of grouped checkboxes, each tied to a provider of Kanji or EntryRef items, and
 * turns the checked ones into a quiz. createCheckboxes fills `providers` in a fixed order, and
 * addCheckbox opens a new captioned card whenever the group number changes. A checkbox's position
 * in `providers` is what onPause saves and onResume restores as the selected categories. Launch,
 * export and add-to-notepad all go through computeQuiz, which gathers the checked providers and
 * passes them to resolveKanjis to merge, filter by tag color, shuffle, trim and convert into
 * EntryRefs.
 */
package sk.quabevan.aedict3.jlptquiz

import android.app.AlertDialog
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout

import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.textView
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.kanji.Heisig
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.kanji.KanjiQuiz
import sk.quabevan.aedict.kanji.getKanjis
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict.userdatastorage.EntryRefSort
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.NotepadActivity
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.checkBox2
import sk.quabevan.aedict3.nagAedictUltimate
import sk.quabevan.aedict3.util.android.Animations
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.Option
import sk.quabevan.aedict3.util.android.getLabels
import sk.quabevan.aedict3.util.export.Exporter2
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable

class QuizLaunchActivity : AppCompatActivity() {
	private val ui = QuizLaunchUI()
	/**
	 * LinkedHashMap keeps insertion order, so the index that onPause and onResume get from
	 * forEachIndexed names the same checkbox each time, as long as createCheckboxes adds the same
	 * categories in the same order. Providers only run when a quiz is computed.
	 */
	internal val providers = LinkedHashMap<CheckBox, () -> List<Any> /* list of Kanji or EntryRef */>()

	/** whether this checkbox needs ultimate version */
	private val needsUltimate = HashSet<CheckBox>()

	/**
	 * Starts at -1 so the first addCheckbox call, with group 0, always creates a card and
	 * initializes currentGroup before any checkbox is added to it.
	 */
	private var prevGroup = -1
	private lateinit var currentGroup: LinearLayout
	private lateinit var exporter: Exporter2

	/**
	 * Wraps the quiz in a lambda, so its kanjis are loaded only when the category is used.
	 */
	private fun addCheckbox(groupCaption: String?, quiz: KanjiQuiz, group: Int, needsUltimate: Boolean = true) =
			addCheckbox(groupCaption, quiz.caption, { quiz.kanjis().getKanjis() }, group, needsUltimate)

	/**
	 * groupCaption is read only when the group changes, so later calls in the same group can pass
	 * null. For example, JLPT N5 with group 0 creates the "JLPT" heading and card, and N4 to N1,
	 * also group 0, go into that same card.
	 */
	private fun addCheckbox(groupCaption: String?, caption: String, provider: () -> List<Any>, group: Int, needsUltimate: Boolean = true) = ui.checkboxes.apply {
		if (prevGroup != group) {
			prevGroup = group
			textView {
				textSize = 20f
				setTextColor(attrColor(R.attr.text_color_primary))
				text = groupCaption
			}.layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).apply {
				margin = dip(8)
			}
			currentGroup = verticalLayout {
				horizontalPadding = dip(4)
				verticalPadding = dip(2)
				backgroundDrawable = attrDrawable(R.attr.card)
			}.apply {
				layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
			}
		}
		currentGroup.checkBox2 {
			setText(caption)
			// providers grows by one per call, so each checkbox gets a distinct id: the first gets
			// the base value and the second gets the base plus one.
			id = 0x00ff0100 + providers.size
			setOnClickListener { updateCheckCount() }
		}.also { cb ->
			providers.put(cb, provider)
			if (needsUltimate) this@QuizLaunchActivity.needsUltimate.add(cb)
		}
	}

	internal fun updateCheckCount() {
		val checkedCount = providers.keys.count { it.isChecked }
		// The check-all box shows as checked only when every category is checked.
		ui.checkAllNone.isChecked = checkedCount >= providers.size
		// Three checked categories give "Checked: 3 categories", one gives "1 category", and none
		// gives "0 categories".
		ui.checkedCount.text = "Checked: " + if (checkedCount == 1) "1 category" else checkedCount.toString() + " categories"
	}

	private fun createCheckboxes() {
		// The counter goes up between sections, so each section starts its own heading and card.
		var group = 0
		addCheckbox("JLPT", KanjiQuiz.JlptN5, group, false)
		addCheckbox(null, KanjiQuiz.JlptN4, group, false)
		addCheckbox(null, KanjiQuiz.JlptN3, group)
		addCheckbox(null, KanjiQuiz.JlptN2, group)
		addCheckbox(null, KanjiQuiz.JlptN1, group)
		++group

		addCheckbox("Most Frequent", KanjiQuiz.MostFrequentKanjisInNewspaper, group)
		++group

		addCheckbox("Joyo Grade", KanjiQuiz.JoyoGrade1, group)
		addCheckbox(null, KanjiQuiz.JoyoGrade2, group)
		addCheckbox(null, KanjiQuiz.JoyoGrade3, group)
		addCheckbox(null, KanjiQuiz.JoyoGrade4, group)
		addCheckbox(null, KanjiQuiz.JoyoGrade5, group)
		addCheckbox(null, KanjiQuiz.JoyoGrade6, group)
		addCheckbox(null, KanjiQuiz.JoyoJuniorHighSchool, group)
		++group
		(1..56).forEach {
			addCheckbox("Heisig", "Lesson $it", { Heisig.kanjisForLesson(it).getKanjis() }, group)
		}
		++group

		// Notepad categories are read once, when the screen is created. Because they come last, a
		// change in their number does not shift the saved indices of the fixed categories before
		// them.
		AedictApp.getUserData().notepad.categories.forEach {
			addCheckbox("Notepad", it.name, { it.getContent(EntryRefSort.ByOrdinal).map { it.first }.toList() }, group)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		AedictApp.preActivityCreate(this)
		super.onCreate(savedInstanceState)

		// The content view must exist before createCheckboxes, which adds views into
		// ui.checkboxes.
		ui.setContentView(this)
		createCheckboxes()

		ui.launch.setOnClickListener { launchQuiz() }
		ui.filterTagColor.setOnClickListener {
			val enabled = ui.filterTagColor.isChecked
			AedictApp.getConfig().isQuizFilteringTagColor = enabled
			if (enabled) {
				Animations.expand(ui.colors, -2)
			} else {
				Animations.collapse(ui.colors)
			}
		}
		ui.colors.setOnCheckedChangeListener { _, _ ->
			AedictApp.getConfig().quizFilterTagColor = ui.colors.checkedColor
		}
		DialogUtils(this).showInfoOnce("quiz.info", "How does the quiz work", "A quiz question is displayed and you have to guess an answer. Upon touching, the answer is revealed. Click \"yes\" if your guess was right; otherwise, click \"no\".")
		ui.checkAllNone.setOnClickListener {
			val checked = (it as CheckBox).isChecked
			providers.keys.forEach {
				it.isChecked = checked
			}
			updateCheckCount()
		}
	}

	private fun launchQuiz() {
		// tts quiz warning
		if (AedictApp.getConfig().quizType == QuizType.PlayTTSOnly) {
			// When showInfoOnce returns true, launching stops here, so the user has to press
			// launch again.
			if (DialogUtils(this).showInfoOnce("tts-quiz", "Audio Quiz Recommendation", "The audio listen quiz may not work well on a list of kanjis. The quiz works best on word entries, or example sentence entries. Just open any kanji/word detail screen, scroll to the example sentences tab, select all entries and press the 'Quiz' button.")) {
				return
			}
		}


		// pro or not?
		if (!AedictApp.isAedictUltimate()) {
			// Checking even one category flagged as needing ultimate blocks the whole launch.
			val needsultimate = needsUltimate.any { it.isChecked }
			if (needsultimate) {
				nagAedictUltimate("Quizzing of other than JLPT N5 and JLPT N4")
				return
			}
		}
		// null means nothing was checked, and computeQuiz has already shown a message. An empty
		// list means the tag-color filter removed everything.
		computeQuiz(exportAllKanjis = false)?.let { entryRefs ->
			if (entryRefs.isEmpty()) {
				Snackbar.make(ui.launch, "The filter removed all quiz entries", Snackbar.LENGTH_SHORT).show()
				return
			}
			QuizActivity.launch(this, entryRefs)
		}
	}

	private fun computeQuiz(exportAllKanjis: Boolean): List<EntryRef>? {
		// Checked providers are taken in the order of the checkboxes.
		val quizzes = providers.entries.filter { it.key.isChecked }.map { it.value }
		if (quizzes.isEmpty()) {
			Snackbar.make(ui.launch, "Please select at least one quiz category", Snackbar.LENGTH_SHORT).show()
			return null
		}

		return resolveKanjis(quizzes, exportAllKanjis)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.quiz_launch_activity_menu, menu)
		menuInflater.inflate(R.menu.add_to_notepad, menu)
		// The exporter is created here, so onOptionsItemSelected depends on the menu having been
		// created first.
		exporter = Exporter2(this, true)
		exporter.onCreateMenu(menu)
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (Exporter2.handles(item)) {
			// Export uses the full list, unshuffled and with no length limit.
			val entries = computeQuiz(exportAllKanjis = true) ?: emptyList()
			if (entries.isNotEmpty()) {
				exporter.setEntryRefs(entries)
				exporter.onMenuItemClicked(item)
			} else {
				toast("The quiz is empty")
			}
			return true
		}
		when (item.itemId) {
			R.id.action_quiz_type -> {
				QuizLaunchActivity.showQuizTypeDialog(this, View.OnClickListener { updateQuizType() })
				return true
			}
			R.id.action_add_to_notepad -> {
				val entries = computeQuiz(exportAllKanjis = true)
				entries?.let {
					if (it.isEmpty()) {
						Snackbar.make(ui.launch, "The filter removed all quiz entries", Snackbar.LENGTH_SHORT).show()
					} else {
						NotepadActivity.add(this, it)
					}
				}
				return true
			}
			R.id.action_review_learning_progress -> {
				ProgressReviewGridActivity.launch(this)
				return true
			}
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onResume() {
		super.onResume()

		// try to reselect previously selected cats
		AedictApp.getConfig().selectedQuizCategories.let {
			// A checkbox is checked only if its index was in the saved set. Any other index leaves
			// it unchecked.
			providers.keys.forEachIndexed { index, checkBox ->
				checkBox.isChecked = it.contains(index)
			}
		}
		updateCheckCount()
		updateQuizType()
		ui.filterTagColor.isChecked = AedictApp.getConfig().isQuizFilteringTagColor
		ui.colors.checkedColor = AedictApp.getConfig().quizFilterTagColor
		// The colors panel is shown only while tag-color filtering is on.
		ui.colors.visibility = if (!ui.filterTagColor.isChecked) View.GONE else View.VISIBLE
	}

	private fun updateQuizType() {
		val caption = AedictApp.getConfig().quizType.caption
		this.supportActionBar!!.title = caption
	}

	override fun onPause() {
		super.onPause()

		// save selected cats
		val cats = HashSet<Int>()
		// Saves the positions of the checked boxes, not their captions.
		providers.keys.forEachIndexed { index, checkBox ->
			if (checkBox.isChecked) cats += index
		}
		AedictApp.getConfig().selectedQuizCategories = cats
	}

	companion object {
		@JvmStatic
		fun showQuizTypeDialog(activity: FragmentActivity, ok: View.OnClickListener) {
			val ab = AlertDialog.Builder(activity)
			ab.setTitle("The quiz question is:")
			// Only quiz types available on this device are offered. If the current type is not
			// among them, indexOfFirst returns -1 and no item starts selected.
			val quizTypes = QuizType.values().filter { it.isAvailable(activity) }.map { Option(it.caption, it) }
			ab.setSingleChoiceItems(quizTypes.getLabels(), quizTypes.indexOfFirst { it.value == AedictApp.getConfig().quizType }, { dialog, which ->
				dialog.dismiss()
				// which indexes quizTypes, because the labels were built from the same list in the
				// same order.
				AedictApp.getConfig().quizType = quizTypes[which].value!!
				ok.onClick(null)
			})

			DialogUtils.killOnActivityDestroy(activity, ab)
		}

		private fun resolveKanjis(quizzes: List<() -> List<Any>>, exportAllKanjis: Boolean): List<EntryRef> {
			// toSet removes duplicates across categories but keeps the order in which items first
			// appear. For example, a kanji that is in both JLPT N5 and Joyo Grade 1 appears only
			// once.
			var questionKanjis = quizzes.flatMap { it.invoke() }.toSet().toMutableList()

			if (AedictApp.getConfig().isQuizFilteringTagColor) {
				val c = AedictApp.getConfig().quizFilterTagColor
				val t = AedictApp.getUserData().tags
				questionKanjis.removeAll {
					// Untagged items give a null color, which never equals c, so they are removed
					// too.
					val tag = if (it is Kanji) t[it] else t[it as EntryRef]
					(tag?.color != c)
				}
			}

			if (!exportAllKanjis) {
				// SRS ordering is used only when the setting is on and the app is ultimate.
				// Otherwise the order is random.
				if (AedictApp.getConfig().isSRS && AedictApp.isAedictUltimate()) {
					AedictApp.getUserData().srs.shuffle(questionKanjis)
				} else {
					questionKanjis.shuffle()
				}
			}

			val limit = if (exportAllKanjis) Int.MAX_VALUE else AedictApp.getConfig().quizLength
			// With quizLength 20, 50 items are cut to the first 20, while 8 items stay 8.
			questionKanjis = questionKanjis.subList(0, minOf(limit, questionKanjis.size))

			return questionKanjis.resolve()
		}

		private fun List<Any>.resolve(): List<EntryRef> {
			// get ref kanjis
			val refKanjis = this.mapNotNull { if (it is Kanji) it else null }.toSet()
			val refs = KanjidicQuery.resolve(refKanjis.toList(), null, null).search(AtomicBoolean()).map { it.ref }

			val refsMap = HashMap<Kanji, EntryRef>(refs.size)
			refs.forEach {
				// Indexes the results by kanji, so each Kanji item can be swapped for its EntryRef
				// below.
				refsMap.put(it.kanjidicEntry!!.kanji, it)
			}

			val refEntries = ArrayList<EntryRef>(this.size)

			// Walks the items in their original order, so the shuffle is kept. A kanji with no
			// match is dropped, so the result can be shorter than the input.
			this.indices.forEach {
				val src = this.get(it)
				if (src is Kanji) {
					val e = refsMap[src]
					if (e != null) {
						refEntries.add(e)
					}
				} else {
					refEntries.add(src as EntryRef)
				}
			}
			return refEntries
		}
	}
}
