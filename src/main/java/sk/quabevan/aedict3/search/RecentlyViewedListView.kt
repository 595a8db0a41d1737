/*
 * Shows the user's recently viewed entries as a swipeable list that supports multi-select. A
 * loader reads a snapshot of the stored list whenever the view is attached, regains window focus,
 * is refreshed, or has entries deleted. The companion records a viewed entry and trims the stored
 * list, and the ViewManager extension builds this view inside an Anko layout.
 */
package sk.quabevan.aedict3.search

import android.content.Context
import android.view.ViewManager
import com.baoyz.swipemenulistview.SwipeMenuListView
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.anko.custom.ankoView
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.util.LoaderEx.LoadableItems
import sk.quabevan.aedict.util.LoaderEx.LoaderImpl
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.dict.AbstractEntryRefListView
import sk.quabevan.aedict3.dict.RefsActionModes
import sk.quabevan.aedict3.listitems.SwipeSupport
import sk.quabevan.aedict3.util.android.list.ActionModes

class RecentlyViewedListView(ctx: Context) : AbstractEntryRefListView(ctx, ::SwipeMenuListView) {

  private class MyLoader : LoaderImpl<EntryRef, EntryInfo> {

    override fun loadItemsInBackground(canceled: AtomicBoolean): LoadableItems<EntryRef, EntryInfo> {
      // Copies the stored entries into a new ArrayList, so the view works on a snapshot taken when
      // the load runs.
      return LoadableItems<EntryRef, EntryInfo>(ArrayList(AedictApp.getUserData().recentlyViewed.get()))
    }

    override fun toString(): String = "RecentlyViewed"

  }

  fun refresh() {
    restartLoader()
  }

  override protected fun newLoader(): LoaderImpl<EntryRef, EntryInfo> = MyLoader()

  init {
    // Enables multi-select with a delete action for the checked entries.
    enableMultiSelect(RefsActionModes.EntryRefBuilder(this).m()
      .deleteSelected(object : ActionModes.OnDelete {
        override fun delete(it: List<Int>) {
          // Removes the currently checked entries, then reloads so the list no longer shows them.
          AedictApp.getUserData().recentlyViewed.remove(checkedItems)
          restartLoader()
        }
      })
      .create())
  }

  override protected fun onAttachedToWindow() {
    super.onAttachedToWindow()
    SwipeSupport.addSwipeSupport(this)
    // Loads the entries once the view is attached and swipe handling is installed.
    restartLoader()
  }

  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    super.onWindowFocusChanged(hasWindowFocus)
    // Reloading on focus gain picks up entries recorded while another window had focus.
    if (hasWindowFocus) {
      restartLoader()
    }
  }


  companion object {

    @JvmStatic
    fun recentlyViewed(entry: EntryRef) {
      // Adds the entry first and then trims the list, so the newest entry counts toward the
      // configured limit.
      AedictApp.getUserData().recentlyViewed.add(entry)
      AedictApp.getUserData().recentlyViewed.preserveNewest(AedictApp.getConfig().recentEntriesCount)
    }

  }

}

inline fun ViewManager.recentlyViewed(init: RecentlyViewedListView.() -> Unit): RecentlyViewedListView {
  // A theme of 0 applies no extra theme to the created view.
  return ankoView({ RecentlyViewedListView(it) }, theme = 0, init = init)
}
