/*
 * Adds a clear icon to an EditText as its right compound drawable. The icon shows only while the
 * field is focused and not blank, and a quick tap on the right edge empties the field. The
 * constructor takes the view's single touch listener and focus listener and adds a text watcher,
 * so setting either listener on the view later turns the icon logic off.
 * isShowSoftKeyboardWhenCleared picks one of two modes: when true, clearing refocuses the field
 * and shows the keyboard; when false, a watcher hides the keyboard whenever the text becomes
 * blank.
 */
package sk.quabevan.aedict3.util.android

import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

import org.jetbrains.anko.dip

import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R

/** shows x in edit text if is not empty and on click clears content */
class ClearableExtension private constructor(private val view: EditText) : View.OnTouchListener, View.OnFocusChangeListener {
    /**
     * Time of the ACTION_DOWN inside the hotspot; set to null when a touch event lands outside it.
     */
    private var clickXStarted: Long? = null

    var isShowSoftKeyboardWhenCleared = true
        set(showSoftKeyboardWhenCleared) {
            field = showSoftKeyboardWhenCleared
            // Removing before adding keeps the watcher from being registered twice when false is
            // assigned repeatedly.
            if (!showSoftKeyboardWhenCleared) {
                view.removeTextChangedListener(softKeyboardHide)
                view.addTextChangedListener(softKeyboardHide)
            } else {
                view.removeTextChangedListener(softKeyboardHide)
            }
        }

    private val softKeyboardHide = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        // Fires on any change that leaves the text blank, including deleting by typing, not only
        // the icon tap.
        override fun afterTextChanged(s: Editable) {
            if (view.text.isBlank()) Views.setSoftKeyboardVisible2(false, view)
        }
    }

    private val xD: Drawable

    init {
        // use the right drawable of the view if set, otherwise pick the icon by theme
        xD = view.compoundDrawables[2] ?: view.resources.getDrawable(if (view.isInEditMode || AedictApp.getConfig().isLightTheme)
            R.drawable.ic_clear_black_24dp
        else
            R.drawable.ic_clear_white_24dp)

        // setCompoundDrawables does not size drawables itself, so without these bounds the icon
        // would have zero size.
        xD.setBounds(0, 0, xD.intrinsicWidth, xD.intrinsicHeight)
        setClearIconVisible(false)
        view.setOnTouchListener(this)
        view.setOnFocusChangeListener(this)
        view.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // An unfocused field gets no icon even when text is set from code; onFocusChange
                // shows it later.
                if (view.isFocused) {
                    setClearIconVisible(!view.text.isBlank())
                }
            }
        })
        // The initializer `= true` writes the field without running the setter, so the setter is
        // run here, after softKeyboardHide has been initialized.
        isShowSoftKeyboardWhenCleared = true
    }

    protected fun setClearIconVisible(visible: Boolean) {
        // Keeps the left, top and bottom drawables and replaces only slot 2, the right one.
        view.setCompoundDrawables(view.compoundDrawables[0], view.compoundDrawables[1], if (visible) xD else null, view.compoundDrawables[3])
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            setClearIconVisible(!view.text.isBlank())
        } else {
            setClearIconVisible(false)
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // A hidden icon means right-edge taps fall through untouched.
        if (view.compoundDrawables[2] != null) {
            // Hotspot runs from width minus compoundPaddingRight minus 10dp to the edge; e.g.
            // width 300px, compoundPaddingRight 60px, 10dp at density 2 = 20px gives x ≥ 220.
            if (event.x >= view.width - view.compoundPaddingRight - view.context.dip(X_HOTSPOT_ENLARGEMENT_DP)) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    clickXStarted = System.currentTimeMillis()
                } else if (event.action == MotionEvent.ACTION_UP && clickXStarted != null) {
                    // Only a press released within 300 ms counts; a long press on the icon does
                    // nothing.
                    if (System.currentTimeMillis() - clickXStarted!! <= 300) {
                        view.setText("")
                        if (isShowSoftKeyboardWhenCleared) {
                            view.requestFocus()
                            Views.setSoftKeyboardVisible2(true, view)
                        }
                    }
                }
            } else {
                // A drag that leaves the hotspot clears the start time, so an UP back inside it is
                // ignored.
                clickXStarted = null
            }
        }
        // Returning false lets the EditText still handle the touch for focus and cursor placement.
        return false
    }

    companion object {
        private val X_HOTSPOT_ENLARGEMENT_DP = 10

        fun extend(text: EditText): ClearableExtension {
            return ClearableExtension(text)
        }
    }
}
