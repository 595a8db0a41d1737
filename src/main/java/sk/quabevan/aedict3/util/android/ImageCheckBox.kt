/*
 * CheckBox whose button drawable follows the app theme and which draws an extra icon over itself,
 * inset 7dp on each side. Setting drawable triggers a redraw, and the icon takes the box's
 * drawable state, so a state-list icon can follow checked state.
 */
package sk.quabevan.aedict3.util.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.CheckBox

import org.jetbrains.anko.dip

import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R

class ImageCheckBox : CheckBox {

    var drawable: Drawable? = null
        set(value) {
            field = value
            invalidate()
        }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        // In edit mode the light button is used without reading the app config.
        setButtonDrawable(if (!isInEditMode && !AedictApp.getConfig().isLightTheme) {
            R.drawable.checkbox_button_dark
        } else {
            R.drawable.checkbox_button
        })
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // r is reused on each draw instead of allocating a Rect per frame.
        getDrawingRect(r)
        // For example, a 48dp box leaves a 34dp square for the icon.
        r.inset(dip(7), dip(7))
        drawable?.apply {
            bounds = r
            // A state-list icon shows its checked picture while the box is checked.
            state = drawableState
            draw(canvas)
        }
    }

    private val r = Rect()
}
