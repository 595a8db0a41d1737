package sk.quabevan.aedict3.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import org.jetbrains.anko.setContentView
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.search.ITermQuery
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.util.RomajiKanaFragment
import sk.quabevan.aedict3.util.android.Snack
import sk.quabevan.aedict3.util.android.expectString
import sk.quabevan.aedict3.util.export.Exporter2

/**
 * Converts the entry list into loadable items: the entry references, with each entry info tagged by its index.
 */
fun List<EntryInfo>.toLoadableItems(): LoaderEx.LoadableItems<EntryRef, EntryInfo> =
        LoaderEx.LoadableItems(map { it.ref }, withIndex().associate { it.index to it.value })

/**
 * Shows the results of one query, given by [launch] or by another app's ACTION_SEARCH_JMDICT intent. Started for a
 * result, a clicked entry is handed back to the caller instead of opening its detail.
 */
class ResultActivity : AppCompatActivity() {
    private val ui = ResultActivityUI()

    var showEntryDetailOnSingleResult = false
        private set

    private fun getQuery(): ITermQuery =
            if (intent.action == ACTION_SEARCH_JMDICT) parseActionSearchJMDict(intent, true)
            else intent.getSerializableExtra(KEY_QUERY) as ITermQuery? ?: error("Intent $intent lacks ITermQuery extra $KEY_QUERY")

    override fun onCreate(savedInstanceState: Bundle?) {
        AedictApp.preActivityCreate(this)
        super.onCreate(savedInstanceState)
        ui.setContentView(this)
        RomajiKanaFragment.addToActivity(this)

        showEntryDetailOnSingleResult = intent.getBooleanExtra(KEY_SHOW_DETAIL, false)
        val query = getQuery()
        ui.searchingFor.text = query.displayableQuery
        (ui.searchResult.listView as ResultListView).searchFor(query, query.dictionaryClass != DictionaryMeta.DictionaryClass.EXAMPLE_SENTENCES, false)
    }

    /**
     * Started for a result, hands the clicked entry back (a kanji also in the extra "kanji", as the kanji searches'
     * callers read it) and finishes; otherwise returns false, and the list opens the entry detail.
     */
    fun onEntryRefClick(item: EntryRef, info: EntryInfo): Boolean {
        if (callingActivity == null) return false
        setResult(Activity.RESULT_OK, Exporter2.createResultIntent(listOf(info)).putExtra("kanji", item.kanjidicEntry?.kanji?.kanji()))
        finish()
        return true
    }

    /**
     * Started for a result, an empty result list leaves nothing to pick: the caller gets RESULT_CANCELED at once.
     */
    fun onResults(results: List<EntryInfo>): Boolean {
        if (results.isNotEmpty() || callingActivity == null) return false
        Snack.toast("Nothing found")
        setResult(Activity.RESULT_CANCELED)
        finish()
        return true
    }

    companion object {
        const val ACTION_SEARCH_JMDICT = "sk.quabevan.aedict3.action.ACTION_SEARCH_JMDICT"
        private const val KEY_QUERY = "query"
        private const val KEY_SHOW_DETAIL = "showEntryDetailOnSingleResult"

        private fun intent(activity: Activity, query: ITermQuery, showEntryDetailOnSingleResult: Boolean) =
                Intent(activity, ResultActivity::class.java)
                        .putExtra(KEY_QUERY, query)
                        .putExtra(KEY_SHOW_DETAIL, showEntryDetailOnSingleResult)

        @JvmStatic
        fun launch(activity: Activity, query: ITermQuery, showEntryDetailOnSingleResult: Boolean) {
            activity.startActivity(intent(activity, query, showEntryDetailOnSingleResult))
        }

        @JvmStatic
        fun launchForResult(activity: Activity, query: ITermQuery, showEntryDetailOnSingleResult: Boolean, requestCode: Int) {
            activity.startActivityForResult(intent(activity, query, showEntryDetailOnSingleResult), requestCode)
        }

        @JvmStatic
        fun toLoadableItems(entries: List<EntryInfo>): LoaderEx.LoadableItems<EntryRef, EntryInfo> = entries.toLoadableItems()

        /**
         * The JMDict query for the term in the intent's string extra "kanji".
         */
        fun parseActionSearchJMDict(intent: Intent, analysisFallback: Boolean): ITermQuery =
                parseActionSearchJMDict(intent, intent.extras ?: Bundle(), analysisFallback)

        /**
         * The JMDict query for the term in the string extra "kanji" of [extras], which come from [intent] or from a
         * service message. Sentence analysis of a term that finds nothing only runs with [analysisFallback].
         */
        fun parseActionSearchJMDict(intent: Intent?, extras: Bundle, analysisFallback: Boolean): ITermQuery {
            val term = extras.expectString("kanji")
            val builder = AedictApp.getConfig().unconfiguredJMDictBuilder()
            builder.analysisFallback = analysisFallback
            return builder.forGenericEnJpTerm(term) ?: throw IllegalArgumentException("Nothing to search for in ${intent ?: extras}: '$term'")
        }
    }
}
