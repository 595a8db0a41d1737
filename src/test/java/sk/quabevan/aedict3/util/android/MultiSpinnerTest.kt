/*
 * Tests that MultiSpinner shows the "all" caption while every item is checked. It also checks that
 * after the user unchecks one item in the dialog and closes it, the spinner reports the new
 * checked array to its callback and shows the names of the items still checked.
 */
package sk.quabevan.aedict3.util.android

import android.app.Activity
import android.app.Application
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MultiSpinnerTest {
    @Test
    fun showsTheAllTextOrTheCheckedItemsAndReportsTheDialogsChoice() {
        val spinner = MultiSpinner(Robolectric.buildActivity(Activity::class.java).setup().get())
        var reported: BooleanArray? = null
        spinner.setItems(listOf("N5", "N4", "N3"), "All", booleanArrayOf(true, true, true)) { reported = it }
        assertEquals("All", spinner.selectedItem)

        spinner.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Item 1 (N4) was checked, so this click unchecks it.
        shadowOf(dialog).clickOnItem(1)
        // The choice is reported after the dialog is dismissed and the looper has run.
        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()

        assertArrayEquals(booleanArrayOf(true, false, true), reported)
        // When not every item is checked, the names of the checked items are joined with ", ".
        assertEquals("N5, N3", spinner.selectedItem)
    }
}
