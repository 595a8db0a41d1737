/*
 * Drives the notepad's tag action twice: first without the Ultimate purchase, when it should lead
 * to PurchaseActivity, and then with it, when it should open the tag editor. The editor is used to
 * pick a colour, enter text and make part of it bold, and the saved tag is then read back from the
 * user data.
 */
package sk.quabevan.aedict3.util

import android.os.Looper
import android.view.View
import java.time.Duration
import android.widget.EditText
import android.widget.ImageView
import com.anjlab.android.iab.v3.BillingProcessor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.quabevan.aedict.EntryVariable
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.PurchaseActivity
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.views
import sk.quabevan.aedict3.dialog
import sk.quabevan.aedict3.openNotepad
import sk.quabevan.aedict3.idle
import sk.quabevan.aedict3.longPress
import sk.quabevan.aedict3.press
import sk.quabevan.aedict3.real
import sk.quabevan.aedict3.util.android.ColorRadioView
import sk.quabevan.aedict.search.Dictionaries

/** Tagging notepad entries is for Ultimate subscribers; others are asked to subscribe. */
@RunWith(RobolectricTestRunner::class)
class EntryTagsEditorTest {
    @Before
    fun setUp() {
        Dictionaries.use()
        // Clearing the shared config means settings from an earlier test are not reused.
        AedictApp.config = null
    }

    /**
     * The paid flag lives on BillingProcessor rather than on this test, so it is set back to
     * unpaid after each test and other tests start as non-subscribers.
     */
    @After
    fun unpaid() = BillingProcessor.setPaidForTest("aedict_ultimate", false)

    @Test
    fun tagsWithColourAndRichTextOnlyWhenPaid() {
        val ka = real("木")
        val (np, list) = openNotepad(ka)
        longPress(list, 0).menu.performIdentifierAction(R.id.action_tag, 0)
        // While unpaid, confirming this dialog starts PurchaseActivity instead of opening the
        // editor.
        dialog().press()
        assertEquals(PurchaseActivity::class.java.name, shadowOf(np).nextStartedActivity.component!!.className)

        BillingProcessor.setPaidForTest("aedict_ultimate", true)
        longPress(list, 0).menu.performIdentifierAction(R.id.action_tag, 0)
        val editor = dialog()
        val views = views(editor.window!!.decorView)
        // Child 5 of the colour picker is the one the assertion below expects to be saved as
        // COLOR_TAG_RED.
        views.filterIsInstance<ColorRadioView>().single().getChildAt(5).performClick()
        // Characters 0 to 4 ("word") are selected first, so the image button clicked next applies
        // its style to that range only.
        views.filterIsInstance<EditText>().single().apply { setText("word tag"); setSelection(0, 4) }
        views(views.filterIsInstance<ColorRadioView>().single().parent as View).filterIsInstance<ImageView>()[0].performClick()
        editor.press()
        // Letting the main looper run for a second gives the saved tag time to reach the user data
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val tag = AedictApp.getUserData().tags[ka]!!
        assertEquals(EntryVariable.Context.COLOR_TAG_RED, tag.color)
        assertEquals("word tag", tag.text)
        assertEquals(listOf(EntryTags.SpanType.Bold to 0..4), tag.spannedText!!.spans.map { it.type to it.start..it.end })
    }
}
