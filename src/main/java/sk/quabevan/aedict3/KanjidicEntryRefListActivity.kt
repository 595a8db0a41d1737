/*
 * Shows the kanjidic entries for a query taken from the launching intent. When the intent carries
 * the resolve action, the query is built from a string of kanji; otherwise it must carry a
 * serialized ITermQuery, which the companion's launch methods put there. The query is searched
 * again on every resume.
 */
package sk.quabevan.aedict3

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import org.jetbrains.anko.setContentView
import sk.quabevan.aedict.kanji.getKanjis
import sk.quabevan.aedict.search.ITermQuery
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict3.util.RomajiKanaFragment
import sk.quabevan.aedict3.util.android.expectStringExtra

class KanjidicEntryRefListActivity : AppCompatActivity() {
	private val ui = KanjidicRefListUI()

	private fun getQuery(): ITermQuery {
		val intent = intent
		if (intent.action == "sk.quabevan.aedict3.action.ACTION_RESOLVE_KANJIS") {
			val kanjis = intent.expectStringExtra("kanjis")
			// distinct() keeps only the first occurrence of each kanji, so a repeated character in
			// the extra is resolved once.
			return KanjidicQuery.resolve(kanjis.getKanjis().distinct(), null, null)
		} else {
			// A missing extra throws IllegalStateException through error(), and an extra of the
			// wrong type fails the cast below with ClassCastException.
			val query = intent.getSerializableExtra(KEY_QUERY)
				?: error("Intent $intent lacks ITermQuery extra $KEY_QUERY")
			return ITermQuery::class.java.cast(query)!!
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		AedictApp.preActivityCreate(this)
		super.onCreate(savedInstanceState)
		ui.setContentView(this)
		RomajiKanaFragment.addToActivity(this)
		// Started for a result, a tapped kanji is handed back in the extra "kanji" instead of opening its detail.
		if (callingActivity != null) ui.search.itemClickInterceptor = {
			setResult(Activity.RESULT_OK, Intent().putExtra("kanji", it.kanjidicEntry!!.kanji.kanji()))
			finish()
			true
		}
	}

	override fun onResume() {
		super.onResume()
		// This runs in onResume rather than onCreate, so the list is queried again each time the
		// screen comes back to the front.
		ui.search.searchFor(getQuery(), true, false)
	}

	companion object {
		private val KEY_QUERY = "query"

		@JvmStatic
		fun launch(activity: Activity, query: ITermQuery) {
			activity.startActivity(intent(activity, query))
		}

		@JvmStatic
		fun launchForResult(activity: Activity, query: ITermQuery, requestCode: Int) {
			activity.startActivityForResult(intent(activity, query), requestCode)
		}

		private fun intent(activity: Activity, query: ITermQuery): Intent {
			// Both launch paths go through this check, so a query that mixes in other entry types
			// fails with IllegalArgumentException before any activity starts.
			require(query.producesKanjidicEntriesOnly(), { "Parameter query: invalid value $query: must produce kanjidic entries only" })
			val intent = Intent(activity, KanjidicEntryRefListActivity::class.java)
			intent.putExtra(KEY_QUERY, query)
			return intent
		}
	}
}
