/*
 * The kanji comes from the intent extra set by launch, and its strokes come from sodCache; with no
 * strokes, the screen shows a toast and closes. The same strokes go to kanjiDraw and to sod, whose
 * highlighted diagram follows the animation and whose clicks animate a single stroke. Switches
 * show or hide sod and the stroke contours and turn drawing practice on and off, and the overflow
 * menu undoes or clears drawn strokes.
 */
package sk.quabevan.aedictkanjidrawpractice

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast

import org.jetbrains.anko.setContentView

import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.util.sod.sodCache
import sk.quabevan.aedictkanjidrawpractice.util.android.KanjiDrawView

/**
 * Animates the strokes of one kanji in its stroke order, and lets the user practise drawing it over
 * the kanji, checking each drawn stroke. Laid out by [MainUI].
 */
class KanjiDrawPracticeActivity : AppCompatActivity() {
    private val ui = MainUI()

    override fun onCreate(savedInstanceState: Bundle?) {
        AedictApp.preActivityCreate(this)
        super.onCreate(savedInstanceState)
        ui.setContentView(this)
        // A missing extra gives ' ', which is looked up in sodCache like any other char.
        val kanji = intent.getCharExtra(EXTRA_KANJI, ' ')
        title = kanji.toString()
        val strokes = sodCache[kanji]
        if (strokes == null) {
            Toast.makeText(this, "No stroke order diagram for $kanji", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // Colours are inverted for any theme that is not light.
        val inverse = !AedictApp.getConfig().isLightTheme
        with(ui) {
            kanjiDraw.strokes = strokes
            kanjiDraw.isInverseColors = inverse
            sod.setStrokes(strokes)
            sod.isInverseColors = inverse
            // The diagram of the stroke being animated is highlighted.
            kanjiDraw.animationListener = object : KanjiDrawView.AnimationListener {
                override fun onStrokeAnimated(stroke: Int) {
                    sod.selectedDiagramWindowIndex = stroke
                }

                override fun onAnimationEnd() {
                    sod.selectedDiagramWindowIndex = null
                }
            }
            // A clicked diagram animates just its own stroke.
            sod.strokeClickListener = { kanjiDraw.startStrokeAnimation(it, KanjiDrawView.Animate.SingleStroke) }
            playPause.setOnClickListener {
                // The one button toggles on isStrokeAnimationPlaying: it stops the animation while
                // it plays and starts it otherwise.
                if (kanjiDraw.isStrokeAnimationPlaying) kanjiDraw.stopStrokeAnimation() else kanjiDraw.startStrokeAnimation()
            }
            // The checked states are set before their listeners exist, so setting them runs no
            // listener.
            showStrokeOrder.isChecked = true
            showStrokeOrder.setOnCheckedChangeListener { _, checked -> sod.visibility = if (checked) View.VISIBLE else View.GONE }
            showKanjiContours.isChecked = kanjiDraw.showStrokeBackground
            showKanjiContours.setOnCheckedChangeListener { _, checked -> kanjiDraw.showStrokeBackground = checked }
            // Practising lets the user draw, and checks where each stroke starts and goes.
            practise.setOnCheckedChangeListener { _, checked ->
                kanjiDraw.allowDrawStrokes = checked
                kanjiDraw.isProperDrawCheck = checked
            }
            overflow.setOnClickListener { showOverflow(it) }
            // savedInstanceState is null only on first creation, so a recreated activity does not
            // restart the animation; post runs the start after onCreate has returned rather than
            // during it.
            if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_ANIMATE, false)) {
                kanjiDraw.post { kanjiDraw.startStrokeAnimation() }
            }
        }
    }

    private fun showOverflow(anchor: View) {
        PopupMenu(this, anchor).apply {
            // Each item's listener returns true to mark the click as consumed.
            menu.add("Undo last stroke").setOnMenuItemClickListener { ui.kanjiDraw.undoLastDrawnStroke(); true }
            menu.add("Clear drawing").setOnMenuItemClickListener { ui.kanjiDraw.clearDrawnStrokes(); true }
        }.show()
    }

    companion object {
        private const val EXTRA_KANJI = "kanji"
        private const val EXTRA_ANIMATE = "animate"

        /**
         * Opens the practice screen for [kanji]; [animate] starts the stroke animation right away.
         */
        @JvmStatic
        fun launch(activity: Activity, kanji: Char, animate: Boolean) {
            activity.startActivity(Intent(activity, KanjiDrawPracticeActivity::class.java)
                    .putExtra(EXTRA_KANJI, kanji)
                    .putExtra(EXTRA_ANIMATE, animate))
        }
    }
}
