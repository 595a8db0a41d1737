/*
 * TextView that sets its text locale to Japanese, so fonts whose glyphs differ by locale show the
 * Japanese forms.
 */
package sk.quabevan.aedict3.util.android

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.widget.TextView

import java.util.Locale

class JpLocaleTextView : AppCompatTextView {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        init(this)
    }

    companion object {
        @JvmStatic
        fun init(textView: TextView) {
            textView.textLocale = Locale.JAPANESE
        }
    }

}
