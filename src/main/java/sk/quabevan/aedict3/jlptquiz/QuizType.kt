/*
 * Describes each quiz mode as a set of flags: which of the kanji, reading and meaning a question
 * shows, whether the answer is drawn, typed or only heard, and whether there is an answer at all.
 * The helper methods derive from these flags whether the mode can run and when the stroke order
 * may appear.
 */
package sk.quabevan.aedict3.jlptquiz

import android.app.Activity
import android.view.View
import sk.quabevan.aedict3.util.android.Views

/**
 * What a quiz question shows before its answer is revealed, and how it is answered. The quiz
 * settings dialog offers the available types; QuizActivity branches on the flags.
 */
enum class QuizType(
        val caption: String,
        val kanjiShown: Boolean,
        val readingShown: Boolean,
        val senseShown: Boolean,
        /** the user draws the kanji, then compares it with the answer */
        val kanjiPad: Boolean = false,
        /** drawing goes over the kanji's stroke contours, which need the practice screen */
        val isKanjiDrawContours: Boolean = false,
        val guessReading: Boolean = false,
        /** false for practice types: the bottom button moves on, there is no answer or score */
        val showAnswer: Boolean = true) {
    ShowKanjiOnly("Kanji", true, false, false),
    ShowReadingOnly("Reading", false, true, false),
    ShowSenseOnly("English meaning", false, false, true),
    GuessReading("Kanji; type its reading", true, false, false, guessReading = true),
    DrawKanji("Reading and meaning; draw the kanji", false, true, true, kanjiPad = true),
    DrawKanjiContours("Reading and meaning; draw the kanji, checked against its strokes", false, true, true, kanjiPad = true, isKanjiDrawContours = true),
    /**
     * The practice type shows everything up front and uses contour drawing without the kanji pad.
     */
    DrawKanjiPracticeContours("Kanji drawing practice", true, true, true, isKanjiDrawContours = true, showAnswer = false),
    /**
     * Shows none of the three fields; playTTS() is true for this type only.
     */
    PlayTTSOnly("Pronunciation (audio)", false, false, false);

    fun playTTS() = this == PlayTTSOnly

    /** Contour drawing runs on the practice screen, so those types need it. */
    fun isAvailable(activity: Activity) = !isKanjiDrawContours || Views.isInstalledKanjiDrawPractice(activity)

    /** The stroke order would give the drawn kanji away, so it shows only with the answer. */
    fun sodVisible(showsAnswer: Boolean) = kanjiPad && showsAnswer

    /**
     * INVISIBLE keeps the view's space in the layout, so hiding the stroke order does not shift
     * the other views.
     */
    fun sodVisibility(showsAnswer: Boolean) = if (sodVisible(showsAnswer)) View.VISIBLE else View.INVISIBLE
}
