/*
 * Analyzes a Japanese example sentence into dictionary entry references and shows them as a
 * multi-selectable list. Attaching the view to a window restarts its loader, and newLoader hands
 * the constructor's sentence and entry to MyLoader, which runs in the background. MyLoader either
 * expands the entry's deinflected words directly or runs a SentenceAnalyzer over raw text. Loader
 * failures go to handleDictionaryCrash.
 */
package sk.quabevan.aedict3.dict

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.ExamplesEntry
import sk.quabevan.aedict.search.SentenceAnalyzer
import sk.quabevan.aedict.search.analyzeDeinflectedWords
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.search.ResultActivity

class SentenceAnalyzerView(ctx: Context, val sentence: String?, val entry: ExamplesEntry?) : AbstractEntryRefListView(ctx) {


    /**
     * Wires this list into a multi-select action mode built by RefsActionModes.EntryRefBuilder.
     */
    init {

        RefsActionModes.EntryRefBuilder(this)
                .m()
                .create()
                .let { enableMultiSelect(it) }
    }


    /**
     * Each attach restarts the loader, so results are computed again whenever the view enters a
     * window.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        restartLoader()
    }

    override fun handleLoaderError(error: Throwable) {
        handleDictionaryCrash(error)
    }

    override fun newLoader(): LoaderEx.LoaderImpl<EntryRef, EntryInfo> {
        return MyLoader(sentence, entry)
    }

    /**
     * Holds only the two inputs, so it can be recreated from the view's fields whenever newLoader
     * is called.
     */
    class MyLoader(private val sentence: String?, private val entry: ExamplesEntry?) : LoaderEx.LoaderImpl<EntryRef, EntryInfo> {

        override fun loadItemsInBackground(canceled: AtomicBoolean): LoaderEx.LoadableItems<EntryRef, EntryInfo> {

            // prefer the entry's deinflected words; otherwise analyze the entry's kanji (or the raw sentence)
            val sentence = if (entry != null) {

                // When deinflected words exist, their results are returned at once and the
                // sentence analyzer is never built.
                if (!entry.words.isEmpty()) {
                    log.info("Analyzing entry $entry // deinflected=${entry.words} tatoeba=${entry.tatoebaJPId}")
                    var ts = System.currentTimeMillis();
                    val entries = entry.analyzeDeinflectedWords(canceled)
                    log.info("Analysis complete in ${System.currentTimeMillis() - ts}ms, returning ${entries.size} item(s)")
                    return LoaderEx.LoadableItems(entries)
                } else {
                    log.info("Cannot analyze ${entry.kanji}, no deinflected words. Falling back to full sentence analysis.")
                    // The entry's kanji text becomes the input for word-by-word analysis.
                    entry.kanji
                }
            } else {
                // With no entry, the raw sentence passed to the view is analyzed.
                sentence
            }

            log.info("Analyzing raw text: '$sentence'")
            var ts = System.currentTimeMillis();
            // The analyzer uses the configured jmDictSubclass, read fresh on each load.
            val sentenceAnalyzer = SentenceAnalyzer(AedictApp.getConfig().jmDictSubclass, true)

            // The canceled flag is forwarded so analysis can stop when the load is abandoned.
            val entries = sentenceAnalyzer.analyzeByWords(sentence!!, canceled = canceled)
            log.info("Analysis complete in ${System.currentTimeMillis() - ts}ms, returning ${entries.size} item(s)")

            // Analyzer output goes through ResultActivity.toLoadableItems, while the deinflected
            // branch wraps its list directly.
            return ResultActivity.toLoadableItems(entries)
        }


        /**
         * The label uses the sentence when present and otherwise the entry.
         */
        override fun toString(): String {
            return "SentenceAnalyzerLoader:${sentence ?: entry!!.toString()}"
        }
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(SentenceAnalyzerView::class.java)
    }
}
