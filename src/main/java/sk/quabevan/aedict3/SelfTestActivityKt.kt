/*
 * Anko builder that adds a SelfTestView to the layout being built, with no theme and an empty
 * setup block.
 */
@file:JvmName("SelfTestActivityKt")

package sk.quabevan.aedict3

import android.view.ViewManager

import org.jetbrains.anko.custom.ankoView

internal fun ViewManager.selfTest(): SelfTestView {
    return ankoView({ SelfTestView(it) }, theme = 0) {}
}
