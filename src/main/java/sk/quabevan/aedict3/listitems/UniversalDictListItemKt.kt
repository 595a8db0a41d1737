/*
 * Anko builders that add the two dictionary row types to a view tree, plus a helper that can turn
 * fullwidth text into ASCII when the config allows it.
 */
@file:JvmName("UniversalDictListItemKt")

package sk.quabevan.aedict3.listitems

import android.view.ViewManager

import org.jetbrains.anko.custom.ankoView

import sk.quabevan.aedict.kanji.fromFullwidth
import sk.quabevan.aedict3.AedictApp

/**
 * ankoView creates the row with theme 0, runs init on it and then adds it to the parent.
 */
fun ViewManager.universalDictListItem(listView: EntryMetaChangedListener? = null, init: UniversalDictListItem.() -> Unit = {}): UniversalDictListItem {
    return ankoView({ UniversalDictListItem(it, listView) }, 0, init)
}

fun ViewManager.largerKanjiDictListItem(listView: EntryMetaChangedListener? = null, init: LargerKanjiDictListItem.() -> Unit = {}): LargerKanjiDictListItem {
    return ankoView({ LargerKanjiDictListItem(it, listView) }, 0, init)
}

/**
 * Converts fullwidth braces and characters to their ASCII forms, if enabled in the config.
 */
fun processJP(kanjiOrReading: String): String {
    if (!AedictApp.getConfig().isFullwidthToAscii) {
        return kanjiOrReading
    }
    // Example: "｛abc｝" becomes "[abc]" before fromFullwidth handles the remaining characters.
    return kanjiOrReading.replace('｛', '[').replace('｝', ']')
            .fromFullwidth()
}
