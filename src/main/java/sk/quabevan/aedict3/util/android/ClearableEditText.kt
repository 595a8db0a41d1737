package sk.quabevan.aedict3.util.android

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

/**
 * An EditText with the clear icon of [ClearableExtension].
 */
class ClearableEditText : EditText {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private val clearable = ClearableExtension.extend(this)

    /** Whether clearing the text brings up the soft keyboard; when false, a blank text hides it. */
    var showSoftKeyboardWhenCleared: Boolean
        get() = clearable.isShowSoftKeyboardWhenCleared
        set(value) {
            clearable.isShowSoftKeyboardWhenCleared = value
        }
}
