package sk.quabevan.aedict3.unitedkanjisearch

import android.view.ViewManager

import org.jetbrains.anko.custom.ankoView

/**
 * Anko DSL factory; the drawable resource id is passed to the button's constructor before init
 * runs.
 */
fun ViewManager.selectableImageButton(image: Int, init: SelectableImageButton.() -> Unit): SelectableImageButton = ankoView({ SelectableImageButton(image, it) }, 0, init)
/**
 * Private, so rounded buttons can only be created from within this file.
 */
private fun ViewManager.roundedImageButton(image: Int, init: RoundedImageButton.() -> Unit): RoundedImageButton = ankoView({ RoundedImageButton(image, it) }, 0, init)
fun ViewManager.unitedKanjiSearchButtonBar(init: UnitedKanjiSearchButtonBar.() -> Unit): UnitedKanjiSearchButtonBar = ankoView({ UnitedKanjiSearchButtonBar(it) }, 0, init)
