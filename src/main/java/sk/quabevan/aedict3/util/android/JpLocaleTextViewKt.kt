/*
 * Anko builder for JpLocaleTextView; the setup block defaults to empty.
 */
package sk.quabevan.aedict3.util.android

import android.view.ViewManager

import org.jetbrains.anko.custom.ankoView

fun ViewManager.jpLocaleTextView(init: JpLocaleTextView.() -> Unit = {}): JpLocaleTextView = ankoView({ JpLocaleTextView(it) }, theme = 0) { init() }
