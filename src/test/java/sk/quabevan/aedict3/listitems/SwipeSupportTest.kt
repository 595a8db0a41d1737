/*
 * Checks what happens when the first row of the main screen's recently viewed list is swiped.
 * `swipeFirstRow` feeds a synthetic right-to-left drag through the list's own touch dispatch.
 * `recentList` builds a fresh `MainActivity` and waits until the list has data and a laid-out row.
 * The test changes the swipe actions in the config before each `recentList` call. It first checks
 * the single-action case, which acts at once, and then the full set, which shows a button menu.
 */
package sk.quabevan.aedict3.listitems

import android.content.ClipboardManager
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import com.baoyz.swipemenulistview.SwipeMenuLayout
import com.baoyz.swipemenulistview.SwipeMenuListView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.quabevan.aedict.search.Dictionaries
import sk.quabevan.aedict.userdatastorage.named
import sk.quabevan.aedict.userdatastorage.refs
import sk.quabevan.aedict.userdatastorage.word
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.views
import sk.quabevan.aedict3.dialog
import sk.quabevan.aedict3.installHandler
import sk.quabevan.aedict3.listitems.SwipeSupport.SwipeAction
import sk.quabevan.aedict3.pick
import sk.quabevan.aedict3.search.MainActivity
import sk.quabevan.aedict3.search.RecentlyViewedListView
import sk.quabevan.aedict3.waitFor

/** A swipe on a row of the main screen's recently viewed list runs the configured swipe actions. */
@RunWith(RobolectricTestRunner::class)
class SwipeSupportTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Dictionaries.use()
        // Clears the static config so that settings made by an earlier test do not carry over into
        // this one.
        AedictApp.config = null
    }

    /**
     * Swipes the first visible row at its vertical middle and returns that row, so the caller can
     * reach the menu the swipe opened.
     */
    private fun swipeFirstRow(list: SwipeMenuListView): SwipeMenuLayout {
        val row = list.getChildAt(0) as SwipeMenuLayout
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        // The x coordinate goes 200 → 150 → 50 and is released at 50: a 150 px leftward drag with
        // one move in between. Every event shares the down and event time `t`.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 200f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_MOVE to 50f, MotionEvent.ACTION_UP to 50f))
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        return row
    }

    private fun recentList(): Pair<MainActivity, SwipeMenuListView> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val recent = views(main.window.decorView).filterIsInstance<RecentlyViewedListView>().single()
        // Without this wait, `getChildAt(0)` in `swipeFirstRow` could be null before the adapter
        // has produced a row, and the cast would fail.
        waitFor { recent.data != null && recent.listView.childCount > 0 }
        return main to recent.listView as SwipeMenuListView
    }

    @Test
    fun aSingleActionRunsOnSwipeAndSeveralShowAMenu() {
        // With only `CopyToClipboard` configured, the swipe runs the action directly. A dialog
        // then asks which text to copy, and "か" is picked.
        val ka = word("か")
        RecentlyViewedListView.recentlyViewed(ka)
        AedictApp.getConfig().setSwipeActions(setOf(SwipeAction.CopyToClipboard))
        swipeFirstRow(recentList().second)
        dialog().pick("か")
        assertEquals("か", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())

        // With every action enabled, the swipe opens a menu of buttons instead of running
        // anything.
        AedictApp.getConfig().setSwipeActions(SwipeAction.values().toSet())
        val (main, list) = recentList()
        // the list can't delete, so no Delete button
        val menu = swipeFirstRow(list).getChildAt(0) as ViewGroup
        assertEquals(4, menu.childCount)
        // The first button adds the entry to a notepad category. The dialog picks the category
        // "default", which must then hold exactly that entry.
        menu.getChildAt(0).performClick()
        dialog().pick("default")
        assertEquals(listOf(ka), AedictApp.getUserData().notepad.named("default").refs())
        // Registers a handler for plain-text `ACTION_SEND` so that the share button has somewhere
        // to go.
        installHandler(Intent.ACTION_SEND, "text/plain")
        menu.getChildAt(3).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        // The started intent may be a chooser that wraps the send intent in `EXTRA_INTENT`, or the
        // send intent itself. The elvis operator accepts either one.
        assertEquals(Intent.ACTION_SEND, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: chooser).action)
    }
}
