/*
 * Builds a horizontal kanji-search toolbar: a rounded group of four search-mode toggle buttons and
 * an OCR button on the left, a weighted spacer, and view-as-list and clear buttons at the right
 * end. Mode clicks go to the replaceable onSearchMode callback. The current mode is read or set
 * through selected, which uses buttons to map each KConfig.KanjiSearchEnum value to its toggle.
 * The other three buttons get their handlers through onClear, onViewAsList and onOCR.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView
import android.content.Context
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageButton
import android.widget.ImageView
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.padding
import org.jetbrains.anko.sdk15.listeners.onClick
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.KConfig
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.hint
import sk.quabevan.aedictkanjidrawpractice.util.android.horizontalLayout

class UnitedKanjiSearchButtonBar(ctx: Context) : _LinearLayout(ctx) {
    /**
     * Reads back the first checked mode button in map order, or null when none is checked.
     */
    var selected: KConfig.KanjiSearchEnum?
        get() = buttons.entries.firstOrNull { it.value.isChecked() }?.key
        set(value) {
            // Checks only the button whose key equals value and unchecks the rest, so setting null
            // unchecks all four.
            buttons.forEach { it.value.setChecked(it.key == value) }
        }

    /**
     * Each call replaces the previous click handler rather than adding one; onViewAsList and onOCR
     * behave the same way.
     */
    fun onClear(listener: () -> Unit) {
        clear.onClick { listener() }
    }

    fun onViewAsList(listener: () -> Unit) {
        viewAsList.onClick { listener() }
    }

    fun onOCR(listener: () -> Unit) {
        ocr.onClick { listener() }
    }

    /**
     * The click lambdas in init read this property at click time, so assigning it after
     * construction takes effect; a click does not change selected by itself.
     */
    var onSearchMode: (KConfig.KanjiSearchEnum) -> Unit = { }
    private lateinit var selectKanjiPad: SelectableImageButton
    private lateinit var selectParts: SelectableImageButton
    private lateinit var selectSkip: SelectableImageButton
    private lateinit var selectReading: SelectableImageButton
    private lateinit var ocr: ImageButton
    private val viewAsList: RoundedImageButton
    private val clear: RoundedImageButton

    init {
        orientation = HORIZONTAL
        horizontalLayout {
            backgroundDrawable = attrDrawable(R.attr.bg_rounded_full)
            selectKanjiPad = selectableImageButton(R.attr.icon_action_draw) {
                hint("Draw a kanji")
                onClick { onSearchMode(KConfig.KanjiSearchEnum.KanjiPad) }
            }.lparams(width = WRAP_CONTENT, height = WRAP_CONTENT)
            selectParts = selectableImageButton(R.attr.icon_action_parts) {
                hint("Search by kanji parts")
                onClick { onSearchMode(KConfig.KanjiSearchEnum.Parts) }
            }.lparams(width = WRAP_CONTENT, height = WRAP_CONTENT)
            selectSkip = selectableImageButton(R.attr.icon_action_skip) {
                hint("Search by SKIP code")
                onClick { onSearchMode(KConfig.KanjiSearchEnum.Skip) }
            }.lparams(width = WRAP_CONTENT, height = WRAP_CONTENT)
            selectReading = selectableImageButton(R.attr.icon_action_romaji) {
                hint("Search by kanji Reading")
                onClick { onSearchMode(KConfig.KanjiSearchEnum.Reading) }
            }.lparams(width = WRAP_CONTENT, height = WRAP_CONTENT)
            // A plain ImageButton with a fixed 48x40 dip size rather than a toggle, so it is not
            // in buttons and never counts as a selection.
            ocr = imageButton {
                padding = dip(4)
                backgroundResource = R.drawable.list_selector_bg
                scaleType = ImageView.ScaleType.FIT_CENTER
                hint("Find kanji by optical character recognition")
                setImageDrawable(attrDrawable(R.attr.icon_action_ocr))
            }.lparams(width = dip(48), height = dip(40))
        }.lparams(width = wrapContent, height = wrapContent)
        // spacer pushing the remaining buttons to the right end
        view().lparams(width = 0, height = 0) {
            // Zero width with weight 1 makes the spacer absorb all leftover width in the bar.
            weight = 1f
        }
        viewAsList = roundedImageButton(R.attr.icon_action_view_as_list) {
            hint("View details of shown kanjis")
        }.lparams(width = WRAP_CONTENT, height = WRAP_CONTENT)
        clear = roundedImageButton(R.attr.icon_action_discard) {
            hint("Clear")
        }.lparams(width = WRAP_CONTENT, height = WRAP_CONTENT)
    }

    /**
     * Must stay declared after init: property initializers run in source order, so moving this map
     * above init would read the lateinit buttons before they are set and throw
     * UninitializedPropertyAccessException.
     */
    private val buttons: Map<KConfig.KanjiSearchEnum, SelectableImageButton> = mapOf(
        KConfig.KanjiSearchEnum.KanjiPad to selectKanjiPad,
        KConfig.KanjiSearchEnum.Parts to selectParts,
        KConfig.KanjiSearchEnum.Skip to selectSkip,
        KConfig.KanjiSearchEnum.Reading to selectReading
    )
}

/**
 * These factories call ankoView with theme 0, which adds the new view to the parent and runs init
 * on it.
 */
fun ViewManager.selectableImageButton(image: Int, init: SelectableImageButton.() -> Unit): SelectableImageButton = ankoView({ SelectableImageButton(image, it) }, 0, init)
private fun ViewManager.roundedImageButton(image: Int, init: RoundedImageButton.() -> Unit): RoundedImageButton = ankoView({ RoundedImageButton(image, it) }, 0, init)
fun ViewManager.unitedKanjiSearchButtonBar(init: UnitedKanjiSearchButtonBar.() -> Unit): UnitedKanjiSearchButtonBar = ankoView({ UnitedKanjiSearchButtonBar(it) }, 0, init)
