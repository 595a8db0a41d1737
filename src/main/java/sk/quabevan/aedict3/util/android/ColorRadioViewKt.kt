/*
 * Lets Anko layout blocks add a ColorRadioView without extra setup.
 */
package sk.quabevan.aedict3.util.android

import android.view.ViewManager

import org.jetbrains.anko.custom.ankoView

fun ViewManager.colorRadio() = ankoView({ ColorRadioView(it) }, theme = 0) {}
