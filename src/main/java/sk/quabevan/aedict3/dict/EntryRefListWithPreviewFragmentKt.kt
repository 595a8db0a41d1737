/*
 * Adds an EntryRefListWithDetailView to an Anko parent, passing the list factory and the
 * entry-preview setting, which is read once at creation, as showDetails.
 */
@file:JvmName("EntryRefListWithPreviewFragmentKt")

package sk.quabevan.aedict3.dict

import android.view.ViewManager

import org.jetbrains.anko.custom.ankoView

import sk.quabevan.aedict3.AedictApp

fun ViewManager.entryRefListWithDetailView(list: () -> AbstractEntryRefListView, init: EntryRefListWithDetailView.() -> Unit): EntryRefListWithDetailView {
    return ankoView({ EntryRefListWithDetailView(it, AedictApp.getConfig().isShowEntryPreview, list) }, 0, init)
}
