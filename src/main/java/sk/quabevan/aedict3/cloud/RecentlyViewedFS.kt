package sk.quabevan.aedict3.cloud

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.RecentlyViewedDB
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.util.ui

/**
 * Filesystem implementation of recently viewed. A static single instance.
 */
internal object RecentlyViewedFS : RecentlyViewedDB {
	private val rv: FileStorage.RecentlyViewed get() = AedictApp.getFS().recentlyViewed

	/**
	 * Get content of recently viewed in order from the most recent access to most distant.
	 */
	override fun get() = ui { rv.get(true).reversed() }

	/**
	 * Adds item into recently viewed definitions.
	 */
	override fun add(entry: EntryRef) = rv.add(entry)

	/**
	 * Removes oldest items from recently viewed definitions, so only specified number of entries remain.
	 */
	override fun preserveNewest(preserveCount: Int) = rv.removeOldest(preserveCount)

	/**
	 * Removes given items from the history.
	 */
	override fun remove(entries: List<EntryRef>) = rv.remove(entries)

	/**
	 * Removes all items from history.
	 */
	override fun clear() = rv.clear()

	/**
	 * Quick access to check if there are items in recently viewed.
	 */
	override fun isEmpty() = ui { rv.get(false).isEmpty() }

	/**
	 * Replaces the history with given entries, so they will be at same order as in the input list. Note: list is
	 * normally expected from [get], so first entry here is the latest one in history.
	 */
	override fun addAll(entries: List<EntryRef>) {
		// The history is cleared first, then entries are added from last to first; since add
		// appends as newest, the first input entry ends up the latest, matching the order returned
		// by get.
		clear()
		for (ref in entries.reversed())
			add(ref)
	}
}
