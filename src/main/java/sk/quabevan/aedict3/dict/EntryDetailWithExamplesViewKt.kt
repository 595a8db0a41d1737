/*
 * Adds an EntryDetailWithExamplesView to any Anko view parent and runs init on it.
 */
@file:JvmName("EntryDetailWithExamplesViewKt")

package sk.quabevan.aedict3.dict

import android.view.ViewManager

import org.jetbrains.anko.custom.ankoView

fun ViewManager.entryDetailView(init: EntryDetailWithExamplesView.() -> Unit): EntryDetailWithExamplesView {
    return ankoView({ EntryDetailWithExamplesView(it) }, 0, init)
}
