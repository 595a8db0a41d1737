/*
 * A LinearLayout that implements Checkable, so list rows can report and show a checked state.
 * setChecked stores the flag, rebuilds the drawable state and pushes the flag to its direct
 * Checkable children, so nested check boxes follow the row. onCreateDrawableState then adds
 * state_checked so background selectors can style checked rows. lparams lets DSL children set
 * weighted LinearLayout params.
 */
package sk.quabevan.aedict3.util.android

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.LinearLayout
import org.jetbrains.anko.childrenSequence

@Suppress("NOTHING_TO_INLINE")
open class CheckableLinearLayout : LinearLayout, Checkable {

    private var checked: Boolean = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context)

    override fun isChecked(): Boolean {
        return checked
    }

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        refreshDrawableState()

        // childrenSequence yields only direct children; a Checkable nested deeper is not updated.
        for (childView in childrenSequence().filterIsInstance<Checkable>()) {
            childView.isChecked = checked
        }
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Reserve one extra slot, since mergeDrawableStates writes state_checked into free space
        // and needs room for it.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }

    override fun toggle() {
        isChecked = !checked
    }

    /**
     * Defaults are wrap_content and weight 0, and init can adjust margins or gravity before the
     * params are set.
     */
    inline fun <T : View> T.lparams(width: Int = ViewGroup.LayoutParams.WRAP_CONTENT, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT, weight: Float = 0f, init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = LinearLayout.LayoutParams(width, height, weight).apply(init)
        return this
    }

    companion object {
        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
    }
}
