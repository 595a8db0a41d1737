/*
 * Builds a stroke description from what was drawn on the pad and passes it to a shared searcher,
 * which reports back asynchronously through a callback. The searcher lives in the companion
 * object, so every instance shares it and its cache, which onLowMemory clears.
 */
package sk.quabevan.aedictkanjipadext

import android.app.Activity

import com.leafdigital.kanji.InputStroke
import com.leafdigital.kanji.KanjiInfo

import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.util.KanjiPadAnalyzer
import sk.quabevan.aedictkanjidrawpractice.util.android.StrokePainterView

class KanjiVGAnalyzer : KanjiPadAnalyzer() {
    override fun analyze(activity: Activity, kanjiPadView: StrokePainterView, resultListener: (String) -> Unit, predict: Boolean) {
        val coords = kanjiPadView.strokesPanel.coords
        val kanjiInfo = KanjiInfo("?")
        var i = 0
        // coords is read in groups of four consecutive values, one InputStroke per group, so eight
        // values give two strokes.
        while (i < coords.size) {
            kanjiInfo.addStroke(InputStroke(coords[i], coords[i + 1], coords[i + 2], coords[i + 3]))
            i += 4
        }
        kanjiInfo.finish()

        searcher.search(kanjiInfo,
                predict,
                predict && kanjiPadView.strokeCount <= 11,
                object : LoaderEx.OnResultCallback<String, Void> {
                    override fun onResult(result: LoaderEx.LoadableItems<String, Void>?) {
                        if (result != null) {
                            // Only the first item reaches the listener, and a null result produces
                            // no call.
                            resultListener(result.items[0])
                        }
                    }

                    override fun onFailure(cause: Throwable) {
                        throw RuntimeException(cause)
                    }
                })

    }

    override fun onLowMemory() {
        searcher.clearCache()
    }

    override fun destroy() {
        // no op
    }

    companion object {
        val searcher = Searcher(AedictApp.getApp())
    }
}
