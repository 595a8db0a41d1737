/*
 * Wraps EditText so that ClearableExtension adds a clear icon, and exposes that helper's keyboard
 * setting as a Kotlin property; the Anko builder below lets DSL layouts create it through the
 * one-argument constructor.
 */
package sk.quabevan.aedict3.util.android

import android.content.Context
import android.util.AttributeSet
import android.view.ViewManager
import android.widget.EditText
import org.jetbrains.anko.custom.ankoView

/**
 * An EditText with the clear icon of [ClearableExtension].
 */
class ClearableEditText : EditText {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Runs after whichever constructor was used, since property initializers follow the superclass
     * constructor.
     */
    private val clearable = ClearableExtension.extend(this)

    /** Whether clearing the text brings up the soft keyboard; when false, a blank text hides it. */
    var showSoftKeyboardWhenCleared: Boolean
        get() = clearable.isShowSoftKeyboardWhenCleared
        set(value) {
            clearable.isShowSoftKeyboardWhenCleared = value
        }
}

/**
 * Anko DSL builder for ClearableEditText, with theme 0.
 */
inline fun ViewManager.clearableEditText(init: ClearableEditText.() -> Unit = {}) = ankoView({ ClearableEditText(it) }, 0, init)
