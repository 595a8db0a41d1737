// Stand-in for Anko (org.jetbrains.anko, not served by Maven), written from this project's callers.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.*
import org.jetbrains.anko.custom.ankoView as customAnkoView

inline fun <T : View> ViewManager.ankoView(factory: (Context) -> T, theme: Int, init: T.() -> Unit): T = customAnkoView(factory, theme, init)

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

fun Context.dip(value: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
fun Context.sp(value: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value.toFloat(), resources.displayMetrics).toInt()
fun View.dip(value: Int): Int = context.dip(value)
fun AnkoContext<*>.dip(value: Int): Int = ctx.dip(value)

// Layouts whose lparams give a child the layout params of that layout.

open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, weight: Float = 0f, init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = LinearLayout.LayoutParams(width, height, weight).apply(init)
        return this
    }
}

open class _FrameLayout(ctx: Context) : FrameLayout(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: FrameLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = FrameLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

open class _ScrollView(ctx: Context) : ScrollView(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: FrameLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = FrameLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

open class _RadioGroup(ctx: Context) : RadioGroup(ctx) {
    inline fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: RadioGroup.LayoutParams.() -> Unit = {}): T {
        layoutParams = RadioGroup.LayoutParams(width, height).apply(init)
        return this
    }
}

// Builders: each makes its view in the parent's context, runs init, and adds it to the parent.

inline fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit = {}): _LinearLayout =
    ankoView({ _LinearLayout(it).apply { orientation = LinearLayout.VERTICAL } }, 0, init)
inline fun Activity.verticalLayout(init: _LinearLayout.() -> Unit): _LinearLayout = AnkoContext.create(this, true).verticalLayout(init)
inline fun ViewManager.frameLayout(init: _FrameLayout.() -> Unit): _FrameLayout = ankoView(::_FrameLayout, 0, init)
inline fun ViewManager.scrollView(init: _ScrollView.() -> Unit): _ScrollView = ankoView(::_ScrollView, 0, init)
inline fun ViewManager.tableLayout(init: TableLayout.() -> Unit): TableLayout = ankoView(::TableLayout, 0, init)
inline fun ViewManager.tableRow(init: TableRow.() -> Unit = {}): TableRow = ankoView(::TableRow, 0, init)

inline fun ViewManager.view(init: View.() -> Unit = {}): View = ankoView(::View, 0, init)
inline fun ViewManager.textView(text: CharSequence? = null, theme: Int = 0, init: TextView.() -> Unit = {}): TextView =
    ankoView({ TextView(it).apply { setText(text) } }, theme, init)
inline fun ViewManager.themedTextView(theme: Int, init: TextView.() -> Unit = {}): TextView = textView(null, theme, init)
inline fun ViewManager.themedTextView(text: CharSequence?, theme: Int, init: TextView.() -> Unit = {}): TextView = textView(text, theme, init)
inline fun ViewManager.editText(init: EditText.() -> Unit = {}): EditText = ankoView(::EditText, 0, init)
inline fun ViewManager.autoCompleteTextView(init: AutoCompleteTextView.() -> Unit): AutoCompleteTextView = ankoView(::AutoCompleteTextView, 0, init)
inline fun ViewManager.button(init: Button.() -> Unit): Button = ankoView(::Button, 0, init)
inline fun ViewManager.radioButton(init: RadioButton.() -> Unit = {}): RadioButton = ankoView(::RadioButton, 0, init)
inline fun ViewManager.imageView(init: ImageView.() -> Unit): ImageView = ankoView(::ImageView, 0, init)
inline fun ViewManager.imageView(imageResource: Int, init: ImageView.() -> Unit = {}): ImageView =
    ankoView({ ImageView(it).apply { setImageResource(imageResource) } }, 0, init)
inline fun ViewManager.imageButton(init: ImageButton.() -> Unit): ImageButton = ankoView(::ImageButton, 0, init)
inline fun ViewManager.imageButton(imageDrawable: Drawable?, init: ImageButton.() -> Unit = {}): ImageButton =
    ankoView({ ImageButton(it).apply { setImageDrawable(imageDrawable) } }, 0, init)
inline fun ViewManager.spinner(init: Spinner.() -> Unit = {}): Spinner = ankoView(::Spinner, 0, init)
inline fun ViewManager.progressBar(init: ProgressBar.() -> Unit = {}): ProgressBar = ankoView(::ProgressBar, 0, init)

// Properties. Those with no single value to read back are set-only: reading them throws.

private fun noGetter(): Nothing = throw UnsupportedOperationException("This property can only be set")

var View.backgroundDrawable: Drawable?
    get() = background
    set(v) { background = v }
/**
 * In Anko, reading such a getter is a compile error (deprecated at level ERROR); here it compiles
 * and throws when run.
 */
var View.backgroundResource: Int
    get() = noGetter()
    set(v) = setBackgroundResource(v)
var View.backgroundColor: Int
    get() = noGetter()
    set(v) = setBackgroundColor(v)
var View.padding: Int
    get() = noGetter()
    set(v) = setPadding(v, v, v, v)
var View.horizontalPadding: Int
    get() = noGetter()
    set(v) = setPadding(v, paddingTop, v, paddingBottom)
var View.verticalPadding: Int
    get() = noGetter()
    set(v) = setPadding(paddingLeft, v, paddingRight, v)
var View.topPadding: Int
    get() = paddingTop
    set(v) = setPadding(paddingLeft, v, paddingRight, paddingBottom)
var View.bottomPadding: Int
    get() = paddingBottom
    set(v) = setPadding(paddingLeft, paddingTop, paddingRight, v)
var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)
var TextView.singleLine: Boolean
    get() = noGetter()
    set(v) = setSingleLine(v)
var TextView.textResource: Int
    get() = noGetter()
    set(v) = setText(v)
var ImageView.imageResource: Int
    get() = noGetter()
    set(v) = setImageResource(v)
var ImageView.imageDrawable: Drawable?
    get() = drawable
    set(v) = setImageDrawable(v)
var ViewGroup.MarginLayoutParams.margin: Int
    get() = noGetter()
    set(v) = setMargins(v, v, v, v)
var ViewGroup.MarginLayoutParams.horizontalMargin: Int
    get() = noGetter()
    set(v) { leftMargin = v; rightMargin = v }
var ViewGroup.MarginLayoutParams.verticalMargin: Int
    get() = noGetter()
    set(v) { topMargin = v; bottomMargin = v }

fun View.onClick(l: (View?) -> Unit) = setOnClickListener(l)

fun ViewGroup.childrenSequence(): Sequence<View> = (0 until childCount).asSequence().map { getChildAt(it) }
