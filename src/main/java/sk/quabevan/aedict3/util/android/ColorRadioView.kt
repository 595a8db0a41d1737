/*
 * A horizontal radio group of six 48dp squares: the first means no color, and the others are
 * filled with the tag colors. checkedColor converts between the checked button id and a color
 * value.
 */
package sk.quabevan.aedict3.util.android

import android.content.Context
import android.widget.LinearLayout
import android.widget.RadioGroup

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko._RadioGroup

import sk.quabevan.aedict.EntryVariable
import sk.quabevan.aedict3.radioButton2

class ColorRadioView(ctx: Context) : _RadioGroup(ctx) {
    /**
     * Maps each button's generated id to its color; the no-color button is kept apart in
     * noColorId.
     */
    private val colorMap = mutableMapOf<Int, Int>()
    private var noColorId: Int? = null

    init {
        orientation = LinearLayout.HORIZONTAL
        radio(null)
        radio(EntryVariable.Context.COLOR_TAG_BLUE)
        radio(EntryVariable.Context.COLOR_TAG_MAGENTA)
        radio(EntryVariable.Context.COLOR_TAG_GREEN)
        radio(EntryVariable.Context.COLOR_TAG_ORANGE)
        radio(EntryVariable.Context.COLOR_TAG_RED)
    }

    private fun radio(color: Int?) {
        val x = radioButton2 {
            id = Views.generateViewId()
            if (color != null) {
                backgroundColor = color
                colorMap[id] = color
            } else {
                noColorId = id
            }
        }
        x.layoutParams = RadioGroup.LayoutParams(dip(48), dip(48))
    }

    var checkedColor: Int?
        get() = colorMap[checkedRadioButtonId]
        set(color) {
            // null, or a color that has no button, checks the no-color button.
            val newId = colorMap.entries.firstOrNull { color != null && it.value == color }?.key ?: noColorId!!
            check(newId)
        }
}
