/*
 * Contract for a list whose entries can be checked: it exposes the loaded data, the checked
 * positions and items, and lets callers check everything or an IntRange.
 */
package sk.quabevan.aedict3.util.android.list

import android.support.v4.app.FragmentActivity
import android.widget.ListView
import kotlin.ranges.IntRange
import sk.quabevan.aedict.util.LoaderEx

interface ICheckableList<I, T> {
	val data: LoaderEx.LoadableItems<I, T>?
	val checkedEntryPositions: List<Int>
	val checkedItems: List<I>
	val itemCount: Int
	val listView: ListView?
	val activity: FragmentActivity?
	val checkedRange: IntRange?

	fun checkAll()

	fun check(range: IntRange)
}
