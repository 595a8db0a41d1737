/*
 * Builds the kanji list screen as a navigation drawer whose content is a full-size search result
 * list drawn with large kanji.
 */
package sk.quabevan.aedict3

import android.app.Activity
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.support.v4._DrawerLayout
import sk.quabevan.aedict3.search.SearchResultView
import sk.quabevan.aedict3.search.searchResultList

class KanjidicRefListUI : AnkoComponent<Activity> {
	/**
	 * This is assigned only inside createView, so reading it before setContentView throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var search: SearchResultView

	override fun createView(ui: AnkoContext<Activity>): _DrawerLayout = ui.navigationDrawer {
		search = searchResultList(true) {
			largeKanji = true
		}.lparams(matchParent, matchParent)
	}
}
