/*
 * Builds the navigation drawer's view tree with Anko: a slightly translucent dark FrameLayout
 * holding a logo block (icon, version line and a web address) and a scroll view with a padded
 * column of navigation buttons split by dividers. As createView builds the tree, it stores the
 * logo block, the scroll contents and each button in the class's lateinit fields, so callers can
 * reach those views only after createView has returned.
 */
package sk.quabevan.aedict3

import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

import sk.quabevan.aedict3.util.android.Views

internal class NavigationDrawerUI : AnkoComponent<Fragment> {
    /**
     * Every lateinit field is assigned inside createView, and reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var logo: LinearLayout
    lateinit var scrollContents: LinearLayout
    lateinit var wordSearch: NavButton
    lateinit var kanjiUnitedSearch: NavButton
    lateinit var notepad: NavButton
    lateinit var jlptQuiz: NavButton
    lateinit var showKanaTable: NavButton
    lateinit var kanjiDrawingTutorial: NavButton
    lateinit var settings: NavButton

    override fun createView(ui: AnkoContext<Fragment>): FrameLayout {
        return with(ui) {
            frameLayout {
                layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
                // The literal is written as a Long because 0xEE222222 exceeds Int.MAX_VALUE, and
                // toInt() keeps the same 32 ARGB bits; the alpha byte 0xEE leaves the background
                // slightly see-through.
                backgroundColor = 0xEE222222.toInt()

                // The verticalLayout builder returns the layout it creates, so logo holds the
                // whole icon-and-text block and not only the image.
                logo = verticalLayout {
                    // The image view is given a fixed height of 120dp, and FIT_CENTER scales the
                    // 256px icon down to fit that box while keeping its aspect ratio.
                    imageView(R.drawable.aedict_icon_white_256x256) {
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        topPadding = dip(24)
                        setColorFilter(Views.DARKEN)
                    }.lparams(matchParent, dip(120))

                    // The version string comes from AedictApp at build time, so the text is read
                    // once per createView call.
                    textView("Aedict v${AedictApp.getVersion()}") {
                        textColor = 0xFF444444.toInt()
                        gravity = Gravity.CENTER
                        topPadding = dip(24)
                    }.lparams(matchParent, wrapContent)

                    textView("http://dictionary.example") {
                        textColor = 0xFF444444.toInt()
                        gravity = Gravity.CENTER
                        bottomPadding = dip(24)
                    }.lparams(matchParent, wrapContent)
                }.lparams(matchParent, wrapContent)


                scrollView {
                    // With isFillViewport set, a column shorter than the screen is stretched to
                    // the viewport height, so the matchParent height on scrollContents takes
                    // effect.
                    isFillViewport = true
                    scrollContents = verticalLayout {
                        // spacing
                        verticalLayout {
                            // The label resolves to the innermost enclosing verticalLayout
                            // receiver, so the 6dp side padding goes on this button column and not
                            // on scrollContents.
                            this@verticalLayout.horizontalPadding = dip(6)
                            wordSearch = navButton(R.drawable.ic_search_white_24dp, "Word Search").lparams(matchParent, wrapContent)
                            kanjiUnitedSearch = navButton(R.drawable.ic_brush_white_24dp, "Kanji Search").lparams(matchParent, wrapContent)
                            navDivider().lparams(matchParent, wrapContent)
                            notepad = navButton(R.drawable.ic_notepad_white, "Notepad").lparams(matchParent, wrapContent)
                            jlptQuiz = navButton(R.drawable.ic_quiz_white, "JLPT Quiz").lparams(matchParent, wrapContent)
                            showKanaTable = navButton(R.drawable.ic_hiragana_katakana_white, "Show kana table").lparams(matchParent, wrapContent)
                            kanjiDrawingTutorial = navButton(R.drawable.ic_hiragana_katakana_white, "Kanji Drawing").lparams(matchParent, wrapContent)
                            navDivider().lparams(matchParent, wrapContent)
                            settings = navButton(R.drawable.ic_settings_white_24dp, "Settings").lparams(matchParent, wrapContent)
                        }.lparams(matchParent, wrapContent)

                    }.lparams(matchParent, matchParent)
                }.lparams(matchParent, matchParent)
            }
        }
    }
}
