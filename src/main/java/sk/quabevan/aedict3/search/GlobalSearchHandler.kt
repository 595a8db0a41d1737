/*
 * Handles external lookup and global-search requests by branching on the incoming intent's action.
 * A kanji-resolve request is answered synchronously, and the result is returned to the caller
 * through returnList. A no-UI dictionary search runs its query in the background on the app's
 * shared loader, and the callback sets the result and finishes the activity. Any other intent is a
 * search-box request: it either opens the detail screen for an entry carried in the extra data, or
 * launches the result screen for the typed text. Every branch except the background one ends at
 * the final finish() call.
 */
package sk.quabevan.aedict3.search

import android.app.Activity
import android.app.SearchManager
import android.os.Bundle
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.kanji.kanjis
import sk.quabevan.aedict.search.ITermQuery
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict.util.toHex
import sk.quabevan.aedict.util.Writables
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.EdictEntryDetailActivity
import sk.quabevan.aedict3.WelcomeActivity
import sk.quabevan.aedict3.util.android.Snack
import sk.quabevan.aedict3.util.export.Exporter2

/**
 * Answers global search and external dictionary lookup requests.
 */
class GlobalSearchHandler : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        // The kanji branch produces its result before the shared finish() call at the end of
        // onCreate.
        if (intent.action == "sk.quabevan.aedict3.action.ACTION_RESOLVE_KANJIDIC2") {
            if (WelcomeActivity.isCriticalDictionaryMissing()) {
                returnList(listOf(JMDictEntry.mock("Aedict dictionaries are not downloaded. Please start the Aedict application and download necessary dictionaries")))
                return
            }
            resolveKanjidic(requireNotNull(intent.getStringExtra("kanji")) { "string extra 'kanji' is missing" })
        } else if (intent.action == "sk.quabevan.aedict3.action.ACTION_SEARCH_JMDICT_NOUI") {
            // Cancels any load still pending on the shared loader before a new search is queued on
            // it.
            AedictApp.getGSHLoader().cancel()
            val query = ResultActivity.parseActionSearchJMDict(intent, false)
            if (WelcomeActivity.isCriticalDictionaryMissing()) {
                returnList(listOf(JMDictEntry.mock("Aedict dictionaries are not downloaded. Please start the Aedict application and download necessary dictionaries")))
                return
            }
            // The search runs off the UI thread, so this activity stays open until onResult sets
            // the result and finishes it.
            AedictApp.getGSHLoader().load(QueryLoader(query), object : LoaderEx.OnResultCallback<EntryInfo, Void> {
                override fun onFailure(cause: Throwable) {
                    throw RuntimeException(cause)
                }

                override fun onResult(result: LoaderEx.LoadableItems<EntryInfo, Void>?) {
                    // A null result is reported to the caller as RESULT_CANCELED instead of an
                    // empty list.
                    if (result == null) {
                        setResult(Activity.RESULT_CANCELED)
                    } else {
                        returnList(result.items)
                    }
                    finish()
                }
            })
            // Returns early so that the shared finish() below does not close the activity before
            // the callback runs.
            return
        } else {
            val encoded = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY)
            // With no usable extra data, the raw query text is treated as a generic English or
            // Japanese term.
            if (encoded == null || encoded.isBlank()) {
                val texts = intent.getStringExtra(SearchManager.QUERY)
                val query = AedictApp.getConfig().unconfiguredJMDictBuilder().forGenericEnJpTerm(texts)
                // A null query means the text gave nothing to search for, so only a toast is
                // shown.
                if (query != null) {
                    ResultActivity.launch(this, query, true)
                } else {
                    Snack.toast("Nothing to search for: " + texts)
                }
            } else {
                try {
                    // The extra data is a base64 string holding a serialized JMDictEntry.
                    val entry = Writables.read(JMDictEntry::class.java, AedictApp.base64Decode(encoded)) as JMDictEntry
                    EdictEntryDetailActivity.launch(this, EntryRef.of(entry, null))
                } catch (e: Exception) {
                    // Logs the decoded bytes as hex alongside the encoded text to help diagnose a
                    // decode failure.
                    log.error("Failed to decode JMDictEntry from " + encoded + " (" + AedictApp.base64Decode(encoded).toHex() + ")")
                    throw RuntimeException(e)
                }
            }
        }
        finish()
    }

    /**
     * Only sets the activity result; the caller is responsible for calling finish().
     */
    private fun returnList(result: List<EntryInfo>) {
        setResult(Activity.RESULT_OK, Exporter2.createResultIntent(result))
    }

    @Throws(Exception::class)
    private fun resolveKanjidic(kanjis: String) {
        // distinct() drops repeated items so each one is resolved once; the fresh AtomicBoolean is
        // never set, so this search is never cancelled.
        returnList(KanjidicQuery.resolve(kanjis.kanjis.distinct(), null, null).search(AtomicBoolean()))
    }

    /**
     * Adapts an ITermQuery to the loader and passes the loader's cancel flag straight to the
     * search so it can stop early.
     */
    class QueryLoader(private val query: ITermQuery) : LoaderEx.LoaderImpl<EntryInfo, Void> {
        @Throws(CancellationException::class, Exception::class)
        override fun loadItemsInBackground(canceled: AtomicBoolean): LoaderEx.LoadableItems<EntryInfo, Void> {
            return LoaderEx.LoadableItems(query.search(canceled))
        }

        override fun toString(): String {
            return "QueryLoader{" + query + "}"
        }
    }

    companion object {
        private val log = LoggerFactory.getLogger(GlobalSearchHandler::class.java)
    }
}
