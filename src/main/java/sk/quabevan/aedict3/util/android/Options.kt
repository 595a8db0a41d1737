/*
 * Extension helpers turn IHasCaption items into Option lists, look up labels, positions and values
 * in those lists, and bind them to Android widgets. fillTo fills a Spinner with the labels through
 * DropDownAdapter and forwards user picks to a listener. fillToMultiSelectDialog shows the labels
 * as checkbox items on an AlertDialog.Builder and hands the checked values to a callback.
 */
package sk.quabevan.aedict3.util.android

import android.app.AlertDialog
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import java.io.Serializable
import java.util.concurrent.atomic.AtomicInteger

fun <T> T.toOption(): Option<T> where T : IHasCaption, T: Serializable = Option(caption, this, description)

/**
 * Uses first, so it throws NoSuchElementException when no option holds the value.
 */
fun <T: Serializable?> List<Option<out T>>.labelOf(value: T)
    = first { it.value == value }.label


fun <T: Serializable?> List<Option<out T>>.getLabels(): Array<String>
    = getLabelsAsList().toTypedArray()


fun <T: Serializable?> List<Option<out T>>.getLabelsAsList(): List<String>
    = map { it.label }


/**
 * Returns -1 when no option holds the value.
 */
inline fun <T: Serializable?> List<Option<out T>>.indexOf(value: T): Int
    = indexOfFirst { it.value == value }


/**
 * The flag array is indexed by list position, so it must be at least as long as the list.
 */
fun <T: Serializable?> List<Option<out T>>.getSelected(selected: BooleanArray): List<T>
    = indices.filter { selected[it] }.map { this[it].value }


inline fun <T: Serializable?> List<Option<out T>>.getValuesAsList(): List<T>
    = map { it.value }


inline fun <T> Iterable<T>.toListOfOptions(): List<Option<T>> where T : IHasCaption, T : Serializable
    = map { it.toOption() }


inline fun <T> Array<T>.toListOfOptions(): List<Option<T>> where T : IHasCaption, T : Serializable
    = map { it.toOption() }


fun <T: Serializable?> List<Option<out T>>.fillTo(spinner: Spinner, preselect: Int? = null, listener: ((Option<out T>?) -> Unit)?)
{
    spinner.onItemSelectedListener = null // remove possible previous listener
    spinner.adapter = DropDownAdapter(spinner.context, map { it.label })
    if (preselect != null)
        spinner.setSelection(preselect)

    if (listener != null)
    {
        // the preselected position fires one selection event which must not reach the listener
        val ignore = AtomicInteger(preselect ?: -50)

        spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener
        {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long)
            {
                if (position == ignore.get())
                    // Only the first event at the preselected position is swallowed, so a later
                    // pick of the same item still reaches the listener.
                    ignore.set(-50)
                else
                    listener(this@fillTo[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>)
            {
                listener(null)
            }
        }
    }
}


fun <T: Serializable?> List<Option<out T>>.fillToMultiSelectDialog(activity: FragmentActivity, b: AlertDialog.Builder, okCaption: String, okListener: (List<T>) -> Unit, allowNoneSelected: Boolean)
{
    b.setNegativeButton("Cancel") { di, _ -> di.dismiss() }

    // all options start selected
    val checked = BooleanArray(size)
    checked.fill(true)
    // Each toggle is mirrored into checked, which the OK handler reads through getSelected.
    b.setMultiChoiceItems(getLabels(), checked) { _, i, b -> checked[i] = b }

    b.setPositiveButton(okCaption) { di, _ ->
        val selected = getSelected(checked)
        // On an empty selection that is not allowed, an error is shown and okListener is not
        // called.
        if (selected.isEmpty() && !allowNoneSelected)
            DialogUtils(activity).showErrorDialog("Please select at least one option")
        else
        {
            di.dismiss()
            okListener(selected)
        }
    }
}
