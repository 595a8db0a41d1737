/*
 * A vertical view that lists the dictionary entries related to one given entry, filtered by an
 * optional JLPT level and a kanji match mode. A top row holds the JLPT checkbox and level radio
 * group, then comes the match radio group, then the result list. Toggling the checkbox or changing
 * either radio group reruns search(). search() reads the current selections and the configured
 * subclass and passes a JMDictQuery.buddiesOf query to the result list.
 */
package sk.quabevan.aedict3.dict

import android.content.Context
import android.widget.CheckBox
import android.widget.LinearLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedict.dict.JLPTLevel
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.search.JMDictQuery
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.checkBox2
import sk.quabevan.aedict3.search.SearchResultView
import sk.quabevan.aedict3.search.searchResultList
import sk.quabevan.aedict3.util.android.Option
import sk.quabevan.aedict3.util.android.PackedRadioGroupView
import sk.quabevan.aedict3.util.android.packedRadioGroup
import sk.quabevan.aedictkanjidrawpractice.util.android.HORIZONTAL_LAYOUT_FACTORY

class BuddiesView(ctx: Context, val entry: JMDictEntry) : _LinearLayout(ctx) {
	private lateinit var jlptEnabled: CheckBox
	private lateinit var jlptLevel: PackedRadioGroupView
	private val match: PackedRadioGroupView
	private val searchResult: SearchResultView

	companion object {
		/**
		 * Options appear in reverse order of the JLPTLevel enum declaration, each labelled with
		 * the enum constant's name.
		 */
		private val JLPT_LEVEL = JLPTLevel.values().reversed().map { Option(it.name, it) }
	}

	init {
		orientation = LinearLayout.VERTICAL
		// These two fields are lateinit because they are assigned inside the row's builder lambda,
		// and clicking the checkbox reruns the search so the filter takes effect at once.
		ankoView(HORIZONTAL_LAYOUT_FACTORY, 0) { jlptEnabled = checkBox2 { text = "JLPT"; setOnClickListener { search() } }.lparams(); jlptLevel = packedRadioGroup { }.lparams(width = matchParent, height = wrapContent) }.lparams(width = matchParent, height = wrapContent)
		match = packedRadioGroup {
			val options = listOf(Option("Starting With Kanji", MatcherEnum.StartsWith), Option("Containing Anywhere", MatcherEnum.Substring))
			show(object : PackedRadioGroupView.OnCheckedChangeListener { override fun onCheckedChanged(checkedOptionValue: Any?) = search() }, MatcherEnum.StartsWith, options)
		}.lparams(width = matchParent, height = wrapContent)
		searchResult = searchResultList(false) { }.lparams(width = matchParent, height = matchParent)

		// set defaults
		val d = AedictApp.getConfig()
		// The level group is filled last, after match and searchResult are assigned, because its
		// listener calls search(), which reads both; its initial selection comes from the config's
		// filterJLPT.
		jlptLevel.show(object : PackedRadioGroupView.OnCheckedChangeListener { override fun onCheckedChanged(checkedOptionValue: Any?) = search() }, d.filterJLPT, JLPT_LEVEL)
	}

	internal fun search() {
		// A null level means no JLPT filtering; the level is only consulted while the checkbox is
		// checked.
		val lvl = if (jlptEnabled.isChecked) jlptLevel.getSelected() as JLPTLevel? else null
		val matcher = match.getSelected() as MatcherEnum
		val subclass = AedictApp.getConfig().jmDictSubclass
		searchResult.searchFor(JMDictQuery.buddiesOf(entry, lvl, subclass, matcher), false, false)
	}

	/**
	 * Runs the first search when the view is attached, so results show without any user input.
	 */
	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		search()
	}
}
