/*
 * Runs dictionary lookups for other components that bind to it and exchange Android Messages. Each
 * incoming Message picks a request type by its what code and carries its parameters in its data
 * Bundle. Jmdict searches and sentence analysis go through the app-wide shared loader, which is
 * cancelled before each new job. Kanji resolution runs directly on the handler thread. Replies are
 * sent back to the request's replyTo messenger: entry lists are packed by Exporter2, and kanjipad
 * results go out as a single string extra.
 */
package sk.quabevan.aedict3.search

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.leafdigital.kanji.InputStroke
import com.leafdigital.kanji.KanjiInfo
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.kanji.getKanjis
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict.search.SentenceAnalyzer
import sk.quabevan.aedict.search.SentenceReadingResolver
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.WelcomeActivity
import sk.quabevan.aedict3.util.android.expectString
import sk.quabevan.aedict3.util.export.Exporter2
import sk.quabevan.aedictkanjipadext.KanjiVGAnalyzer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Service to handle searches.
 */
class SearchService : Service() {
    /**
     * Clients send their requests to the binder of this messenger, so every request is handled by
     * one IncomingHandler instance.
     */
    private val messenger = Messenger(IncomingHandler())

    override fun onBind(intent: Intent): IBinder = messenger.binder

    private inner class IncomingHandler : Handler() {
        override fun handleMessage(msg: Message) {
            // A request with no data Bundle is rejected the same way as an unknown type, before
            // any other check.
            val data = msg.data ?: throw RuntimeException("Unsupported message type: ${msg.what}")
            // While critical dictionaries are missing, every request type gets the same one-entry
            // placeholder list. It echoes the request's what and arg1, so the client can still
            // match the reply.
            if (WelcomeActivity.isCriticalDictionaryMissing()) {
                returnList(
                    listOf(
                        JMDictEntry.mock(
                            "Aedict dictionaries are not downloaded. Please start the Aedict application and download necessary dictionaries"
                        )
                    ),
                    msg.replyTo, msg.what, msg.arg1
                )
                return
            }
            log.debug("Incoming message #${msg.arg1}: query ${msg.what}: $data")
            // message types: 0 = global search, 1 = kanji, 2 = sentence analysis, 3 = kanjipad
            when (msg.what) {
                0 -> searchJmdict(msg, data)
                1 -> resolveKanji(msg, data)
                2 -> analyze(msg, data.expectString("kanji"))
                3 -> analyzeKanjipad(msg, data)
                else -> throw RuntimeException("Unsupported message type: ${msg.what}")
            }
        }

        private fun searchJmdict(msg: Message, data: Bundle) {
            // The parsed query terms go to the shared loader under reply code 0.
            val queryTerms = ResultActivity.parseActionSearchJMDict(null, data, false)
            runLoader(GlobalSearchHandler.QueryLoader(queryTerms), msg, 0)
        }

        private fun analyze(msg: Message, kanji: String) {
            // A blank sentence fails here with IllegalArgumentException, and no loader is started.
            require(kanji.isNotBlank()) { "kanji is blank" }
            runLoader(SentenceAnalysisLoader(kanji), msg, 2)
        }

        private fun resolveKanji(msg: Message, data: Bundle) {
            // Repeated characters are dropped before the lookup, so "日本日" resolves only two kanji.
            // The fresh AtomicBoolean is never set, so this synchronous search cannot be
            // cancelled.
            val result = KanjidicQuery.resolve(data.expectString("kanji").getKanjis().distinct(), null, null)
                .search(AtomicBoolean())
            returnList(result, msg.replyTo, 1, msg.arg1)
        }

        private fun analyzeKanjipad(msg: Message, data: Bundle) {
            fun Bundle.parse(): KanjiInfo {
                val strokes = getShortArray("strokes")
                    ?: throw IllegalArgumentException("Invalid extras bundle $this: missing parameter strokes")
                // An empty array is rejected before any stroke is built. A null array is rejected
                // one step earlier.
                if (strokes.isEmpty()) throw IllegalArgumentException("Invalid extras bundle $this: it is zero-sized")
                val kanji = KanjiInfo("?")
                // The array is read as flat groups of four shorts, one group per stroke. For
                // example, 8 values give two strokes, built from indices 0..3 and 4..7.
                for (i in strokes.indices step 4) {
                    kanji.addStroke(
                        InputStroke(
                            strokes[i], strokes[i + 1], strokes[i + 2], strokes[i + 3]
                        )
                    )
                }
                // finish() runs only after every stroke has been added, so the searcher receives a
                // completed KanjiInfo.
                kanji.finish()
                return kanji
            }

            // Kanjipad replies carry only the what code and a "kanjis" string extra. They have no
            // arg1 request id.
            fun Messenger.postResult(result: String, what: Int) {
                val resultIntent = Intent()
                resultIntent.putExtra("kanjis", result)
                val response = Message.obtain(this@IncomingHandler, what)
                response.data = resultIntent.extras
                try {
                    send(response)
                } catch (e: RemoteException) {
                    log.error("Failed to send response message to the client", e)
                }
            }

            val input = data.parse()
            val forceFuzzy1Out = data.getBoolean("forceFuzzy1Out", false)
            val forceFuzzy2Out = data.getBoolean("forceFuzzy2Out", false)

            // The reply target is captured now, because the result callback may run after this
            // handler call has returned.
            val replyTo = msg.replyTo
            KanjiVGAnalyzer.searcher.search(input, forceFuzzy1Out, forceFuzzy2Out,
                object : LoaderEx.OnResultCallback<String, Void> {
                    override fun onResult(items: LoaderEx.LoadableItems<String, Void>?) {
                        if (items != null) {
                            // Only the first item of the result list is forwarded. A null result
                            // means the search was cancelled, and no reply is sent.
                            replyTo.postResult(items.items[0], 3)
                        } // otherwise canceled
                    }

                    override fun onFailure(cause: Throwable) = throw RuntimeException(cause)
                })
        }

        /**
         * The shared loader handles one job at a time. Starting a search or analysis cancels
         * whatever job it was running before.
         */
        private fun runLoader(loader: LoaderEx.LoaderImpl<EntryInfo, Void>, request: Message, what: Int) {
            AedictApp.getGSHLoader().cancel()
            val replyTo = request.replyTo
            val msgId = request.arg1
            AedictApp.getGSHLoader().load(loader, object : LoaderEx.OnResultCallback<EntryInfo, Void> {
                override fun onResult(items: LoaderEx.LoadableItems<EntryInfo, Void>?) {
                    // A cancelled job yields null, so a superseded request gets no reply at all
                    // and is only logged.
                    if (items == null) {
                        log.debug("Canceled while fetching data for message #$msgId")
                        return
                    }
                    log.debug("Done fetching data for message #$msgId: ${items.items.size} items")
                    returnList(items.items, replyTo, what, msgId)
                }

                override fun onFailure(cause: Throwable) {
                    throw RuntimeException(cause)
                }
            })
        }

        /**
         * The response is obtained with this handler as its target, and arg1 set to the client's
         * request id. If delivery fails with RemoteException, the error is logged and the result
         * is dropped.
         */
        fun returnList(result: List<EntryInfo>, client: Messenger, what: Int, id: Int) {
            val resultIntent = Exporter2.createResultIntent(result)
            val response = Message.obtain(this, what, id, 0)
            response.data = resultIntent.extras
            try {
                client.send(response)
                log.debug("Sent response to message #$id: ${result.size} entries")
            } catch (e: RemoteException) {
                log.error("Failed to send response message to the client", e)
            }
        }
    }

    /**
     * Splits a sentence into word entries and, when any are found, puts one synthetic entry in
     * front of them.
     */
    private class SentenceAnalysisLoader(private val term: String) : LoaderEx.LoaderImpl<EntryInfo, Void> {
        override fun loadItemsInBackground(canceled: AtomicBoolean): LoaderEx.LoadableItems<EntryInfo, Void> {
            val startTime = System.currentTimeMillis()
            val results =
                SentenceAnalyzer(AedictApp.getConfig().jmDictSubclass, true).analyzeByWords(term, canceled).toMutableList()
            // With no word matches the list stays empty, and no synthetic entry is created.
            if (results.isNotEmpty()) {
                val entryInfo = EntryInfo(EntryRef.of(SentenceReadingResolver.resolve(term, results), null as DictionaryMeta?), null, null)
                // The entry built from the readings of the whole term goes at index 0. For
                // example, 3 word entries become 4 results, with the marked fallback first.
                results.add(0, entryInfo)
                results[0].remark = "Sentence Analysis Fallback"
            }
            log.debug("Analysis produced ${results.size} items in ${System.currentTimeMillis() - startTime}ms")
            return LoaderEx.LoadableItems(results)
        }

        override fun toString() = "SentenceAnalysisLoader{'$term'}"
    }

    companion object {
        private val log = LoggerFactory.getLogger(SearchService::class.java)
    }
}
