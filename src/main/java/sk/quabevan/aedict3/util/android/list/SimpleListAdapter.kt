/*
 * Base adapter over a fixed list that uses each item's position as its id, so subclasses only
 * supply getView.
 */
package sk.quabevan.aedict3.util.android.list

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

abstract class SimpleListAdapter<out T>(private val list: List<T>) : BaseAdapter() {
	final override fun getItem(position: Int): Any? {
		return list[position]
	}

	final override fun getCount(): Int {
		return list.size
	}

	final override fun getItemId(position: Int): Long {
		return position.toLong()
	}

	companion object {
		/**
		 * The shared empty adapter reports zero items, so a list never asks it for a view; any
		 * getView call throws with the requested position.
		 */
		fun<T> empty(): SimpleListAdapter<T> = object : SimpleListAdapter<T>(emptyList()) {
			override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
				throw IndexOutOfBoundsException(position.toString())
			}
		}
	}
}
