/*
 * Anko builder that adds a DictionaryListView to any ViewManager inside UI DSL blocks.
 */
@file:JvmName("DownloadActivityKt")

package sk.quabevan.aedict3.dict.download

import android.content.Context
import android.view.ViewManager

import org.jetbrains.anko.custom.ankoView

internal fun ViewManager.dictionaryListView(): DictionaryListView {
    return ankoView({ ctx: Context -> DictionaryListView(ctx) }, theme = 0) { }
}
