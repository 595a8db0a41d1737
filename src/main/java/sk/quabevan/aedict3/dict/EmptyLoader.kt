/*
 * A loader whose background load always returns an empty LoadableItems, ignoring the cancel flag.
 */
package sk.quabevan.aedict3.dict

import sk.quabevan.aedict.util.LoaderEx
import java.util.concurrent.atomic.AtomicBoolean

class EmptyLoader<I, T> : LoaderEx.LoaderImpl<I, T> {
	override fun loadItemsInBackground(canceled: AtomicBoolean) = LoaderEx.LoadableItems<I, T>()
	override fun toString() = "EmptyLoader()"
}
