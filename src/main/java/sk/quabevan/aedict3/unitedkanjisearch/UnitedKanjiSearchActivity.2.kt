package sk.quabevan.aedict3.unitedkanjisearch

import android.view.ViewManager

import org.jetbrains.anko.custom.ankoView

/**
 * Anko DSL factory: builds a MyResultView, adds it to this parent and runs init on it.
 */
fun ViewManager.myResultView(init: MyResultView.() -> Unit): MyResultView = ankoView({ MyResultView(it) }, 0, init)

fun ViewManager.scratchpadView(init: ScratchpadView.() -> Unit): ScratchpadView = ankoView({ ScratchpadView(it) }, 0, init)
