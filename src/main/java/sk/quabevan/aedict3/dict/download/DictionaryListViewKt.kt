/*
 * Adds a DictionaryListView to an Anko layout, with no theme and no extra setup.
 */
@file:JvmName("DictionaryListViewKt")

package sk.quabevan.aedict3.dict.download

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

fun ViewManager.dictionaryListView(): DictionaryListView = ankoView({ DictionaryListView(it) }, 0) {}
