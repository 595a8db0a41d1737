/*
 * Chooses and runs a handwriting-to-kanji recognizer for a StrokePainterView. get() returns a
 * KanjiVGAnalyzer when the app is the ultimate edition or kanjipadext is installed, and otherwise
 * the nested InternalAnalyzer. InternalAnalyzer runs recognition as a background job and posts the
 * resulting string back to the UI thread for the listener.
 */
package sk.quabevan.aedict3.util

import android.app.Activity

import java.util.concurrent.Callable

import kotlin.jvm.JvmStatic

import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.recognizerCopy
import sk.quabevan.aedict3.util.android.Views
import sk.quabevan.aedictkanjidrawpractice.util.android.StrokePainterView
import sk.quabevan.aedictkanjidrawpractice.util.android.postUI
import sk.quabevan.aedictkanjipadext.KanjiVGAnalyzer

/**
 * Abstraction for kanji analyzer, this not only has different implementation for ultimate, but also allows
 * using different implementation when kanjipadext is installed
 */
abstract class KanjiPadAnalyzer  {
    /**
     * Destroys this object.
     */
    abstract fun destroy()
    abstract fun analyze(activity: Activity, kanjiPadView: StrokePainterView, resultListener: (String) -> Unit, predict: Boolean)
    abstract fun onLowMemory()

    /**
     * Holds no resources, so destroy and onLowMemory have nothing to release.
     */
    private class InternalAnalyzer : KanjiPadAnalyzer() {
        override fun analyze(activity: Activity, kanjiPadView: StrokePainterView, resultListener: (String) -> Unit, predict: Boolean) {
            // The recognizer is taken on the calling thread before queuing, so the background job
            // works on it and not on the view itself.
            val recognizerCopy = kanjiPadView.recognizerCopy
            // The message is what submitBgjob is given for a failed job, and resultListener is not
            // called in that case.
            AedictApp.submitBgjob("Failed to detect kanji", Callable {
                val kanjis = recognizerCopy.analyzeKanji()
                // The listener may touch views, so the result is handed back to the UI thread.
                postUI {
                    resultListener(kanjis)
                }
                // Callable must return a value, and nothing uses it.
                null
            })
        }


        override fun destroy() {
        }

        override fun onLowMemory() {
        }

    }

    companion object {
        @JvmStatic
        fun get(): KanjiPadAnalyzer = when {
            AedictApp.isAedictUltimate() || Views.isInstalledKanjipadExt()->{
                KanjiVGAnalyzer()
            }
            else ->{
                InternalAnalyzer()
            }
        }
    }
}
