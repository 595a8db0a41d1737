@file:JvmName("PrettyTreeViewKt")

package sk.quabevan.aedict3.util.android

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView

/**
 * Anko DSL builder that adds a PrettyTreeView to the parent and applies init.
 */
fun ViewManager.prettyTreeView(init: PrettyTreeView.() -> Unit): PrettyTreeView = ankoView({ PrettyTreeView(it) }, 0, init)
