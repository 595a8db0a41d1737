/*
 * Looks up parsed stroke order diagrams in a shared, lazily built cache and shows them in a
 * VectorSODView, with a TextView shown instead when none exists. Any failure is logged, shown in a
 * snackbar, and falls back to that unavailable state.
 */
package sk.quabevan.aedict3.util.sod

import android.view.View
import android.widget.TextView
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict3.util.android.Snack
import sk.quabevan.aedictkanjidrawpractice.svg.PathDefinition
import sk.quabevan.aedictkanjidrawpractice.svg.SVGPathParser
import sk.quabevan.aedictkanjidrawpractice.util.android.VectorSODView

/**
 * Built on first use; SodCache gets a lambda that parses its input with SVGPathParser.
 */
val sodCache: SodCache<PathDefinition> by lazy {
  SodCache {
    SVGPathParser.parsePath(it)
  }
}

private val log: Logger = LoggerFactory.getLogger(VectorSODView::class.java)

/**
 * Resolves the number of strokes of given kanji from its stroke order diagram, or null if no diagram is available.
 */
val strokeResolver: (Kanji) -> Int? = { sodCache.get(it)?.size }

/**
 * Exactly one of the view and the label is visible: a null list hides the view and shows the
 * label.
 */
private fun VectorSODView.showSODInt(sod: List<PathDefinition>?, sodNotAvailable: TextView, lightTheme: Boolean) {
  visibility = if (sod == null) {
    View.GONE
  } else {
    View.VISIBLE
  }
  sodNotAvailable.visibility = if (sod == null) {
    View.VISIBLE
  } else {
    View.GONE
  }
  setStrokes(sod)
  isInverseColors = !lightTheme
}

/**
 * A null kanji shows the label with no lookup; a failed lookup returns early, so display runs only
 * after a successful lookup.
 */
fun VectorSODView.showSOD(kanji: Kanji?, sodNotAvailable: TextView, lightTheme: Boolean) {
  val sod = kanji?.let {
    try {
      sodCache.get(it)
    } catch (ex: Exception) {
      handleError(ex)
      showSODInt(null, sodNotAvailable, lightTheme)
      return
    }
  }

  try {
    showSODInt(sod, sodNotAvailable, lightTheme)
  } catch (ex: Exception) {
    handleError(ex)
    showSODInt(null, sodNotAvailable, lightTheme)
  }
}

private fun handleError(ex: Exception) {
  log.error("Failed to load SOD bitmap", ex)
  Snack.snack("StrokeOrderDiagram file is corrupted or missing: " + ex.message)
}
