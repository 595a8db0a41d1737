/*
 * Keeps the items, the checked-state array and the listener from setItems. A click opens a dialog
 * that writes straight into that array; on dismissal the summary text is rebuilt and the listener
 * gets the same array. The adapter only ever holds that one summary line.
 */
package sk.quabevan.aedict3.util.android

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import android.widget.Spinner

/**
 * A spinner that picks any number of its items: a click opens a dialog of check boxes, and closing
 * it shows the checked items joined (or the all-text, when every item is checked) and tells the
 * listener.
 */
class MultiSpinner : Spinner {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun interface MultiSpinnerListener {
        /** Gets the checked state of each item, by item position. */
        fun onItemsSelected(selected: BooleanArray)
    }

    private var items: List<String> = emptyList()
    private var allText: String? = null
    var selected = BooleanArray(0)
        private set
    private var listener: MultiSpinnerListener? = null

    /**
     * The dialog checks and unchecks the given selected array in place.
     * @param allText shown when every item is checked; null shows the items themselves.
     */
    fun setItems(items: List<String>, allText: String?, selected: BooleanArray, listener: MultiSpinnerListener) {
        this.items = items
        this.allText = allText
        this.selected = selected
        this.listener = listener
        showSelected()
    }

    /**
     * The Spinner's own click is not called, so its dropdown never opens.
     */
    override fun performClick(): Boolean {
        AlertDialog.Builder(context)
            .setMultiChoiceItems(items.toTypedArray(), selected) { _, which, isChecked -> selected[which] = isChecked }
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .setOnDismissListener {
                // Any dismissal, whether by OK or by cancelling, tells the listener; the checks
                // were already written to the array, so none are undone.
                showSelected()
                listener?.onItemsSelected(selected)
            }
            .show()
        return true
    }

    /** Unchecks every item; the listener is not told. */
    fun uncheckAll() {
        selected.fill(false)
        showSelected()
    }

    private fun showSelected() {
        // An empty array counts as all checked, so with allText set and no items, the all-text
        // shows.
        val text = if (allText != null && selected.all { it }) allText!!
                   else items.filterIndexed { i, _ -> selected[i] }.joinToString()
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, listOf(text))
    }
}
