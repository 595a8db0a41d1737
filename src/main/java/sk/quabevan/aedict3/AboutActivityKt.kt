/*
 * Anko DSL builders for custom widgets, plus helpers for StrokePainterView. The first four create
 * their view through ankoView. The checkbox, radio button and multi-line edit text builders
 * instead inflate an XML layout with the receiver as parent, run init, then attach the view. The
 * StrokePainterView helpers copy drawing settings from the app config and wrap the current strokes
 * in a DrawPanel.
 */
@file:JvmName("AboutActivityKt")

package sk.quabevan.aedict3

import android.content.Context
import android.support.design.widget.FloatingActionButton
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton

import edu.arizona.cs.javadict.DrawPanel

import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.internals.AnkoInternals

import sk.quabevan.aedict3.util.android.ClearableEditText
import sk.quabevan.aedict3.util.android.FlowLayout
import sk.quabevan.aedict3.util.android.MultiSpinner
import sk.quabevan.aedictkanjidrawpractice.util.android.StrokePainterView

inline fun ViewManager.clearableEditText(theme: Int = 0, init:ClearableEditText.() -> Unit) = ankoView(::ClearableEditText, theme = theme, init = init)
inline fun ViewManager.flowLayout(theme:Int = 0, init: FlowLayout.() -> Unit) = ankoView(::FlowLayout, theme, init = init)
/**
 * Unlike the two builders above, these take no theme and always pass 0.
 */
inline fun ViewManager.multiSpinner(init: MultiSpinner.() -> Unit) = ankoView(::MultiSpinner, 0, init = init)
inline fun ViewManager.floatingActionButton2(init: FloatingActionButton.() -> Unit) = ankoView(::FloatingActionButton, 0, init = init)
// layout_inflater crap
fun ViewManager.checkBox2(theme :Int = 0, init: CheckBox.() -> Unit) =
    ((AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), theme).getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        .inflate(R.layout.util_checkbox, this as ViewGroup, false) as CheckBox)
    .apply {
    // The view was inflated with attachToRoot false, which picks up the parent's layout params
    // without adding it. init therefore runs before the explicit addView, so its settings are in
    // place when the view is attached.
    init()
    AnkoInternals.addView(this@checkBox2, this)
}
// layout_inflater crap
fun ViewManager.radioButton2(theme :Int = 0, init: RadioButton.() -> Unit) =
    ((AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), theme).getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        .inflate(R.layout.util_radiobutton, this as ViewGroup, false) as RadioButton)
    .apply {
    init()
    AnkoInternals.addView(this@radioButton2, this)
}
// layout_inflater crap
fun ViewManager.multiLineEditText(theme :Int = 0, init: EditText.() -> Unit) =
    ((AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), theme).getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        .inflate(R.layout.util_multilineedittext, this as ViewGroup, false) as EditText)
    .apply {
    init()
    AnkoInternals.addView(this@multiLineEditText, this)
}


/**
 * Reads the config at call time, so a later config change needs another call.
 */
fun StrokePainterView.init() {
    isLightTheme = AedictApp.config.isLightTheme
    lineThicknessDp = AedictApp.config.kanjipadLineThicknessDp
}

/**
 * Each access builds a new DrawPanel from a copy of the current strokes.
 */
val StrokePainterView.recognizerCopy: DrawPanel
    get() = DrawPanel(context, strokesPanel.copy())
