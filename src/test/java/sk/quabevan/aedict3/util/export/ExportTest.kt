/*
 * End-to-end export tests that drive the notepad and detail screens through menus and dialogs. CSV
 * output goes either to an installed app or to a file made in the file chooser; sharing and
 * flashcard intents are checked; and a search can return its result to a calling activity.
 * AnkiDroid is faked by installing its package and granting its permission, so the test can count
 * notes per deck through AddContentApi. Several steps finish in the background, so waitFor polls
 * for them instead of asserting at once.
 */
package sk.quabevan.aedict3.util.export

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Environment
import android.widget.Button
import ar.com.daidalos.afiledialog.FileChooserDialog
import com.ichi2.anki.api.AddContentApi
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.search.Dictionaries
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.views
import sk.quabevan.aedict3.detail
import sk.quabevan.aedict3.dialog
import sk.quabevan.aedict3.openNotepad
import sk.quabevan.aedict3.enter
import sk.quabevan.aedict3.installHandler
import sk.quabevan.aedict3.longPress
import sk.quabevan.aedict3.pick
import sk.quabevan.aedict3.press
import sk.quabevan.aedict3.real
import sk.quabevan.aedict3.search.ResultActivity
import sk.quabevan.aedict3.util.export.Exporter2.ExportFormat
import sk.quabevan.aedict3.waitFor

/** Exporting entries: CSV to apps or a file, sharing, AnkiDroid, and the result for a calling app. */
@RunWith(RobolectricTestRunner::class)
class ExportTest {
    /**
     * A getter rather than a stored value, so the application is fetched fresh each time it is
     * used.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Dictionaries.use()
        AedictApp.config = null
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
    }

    private fun started(a: Activity): Intent {
        var i: Intent? = null
        // nextStartedActivity gives each started intent only once, so the first non-null one is
        // kept while polling continues.
        waitFor { i = i ?: shadowOf(a).nextStartedActivity; i != null }
        return i!!
    }

    @Test
    fun csvGoesToAppsOrToAFileInEachFormat() {
        AedictApp.getConfig().customExportFormat = "%reading%;%notepad_category%"
        // Installs a handler for text/csv, so exporting has an app to send to.
        installHandler(Intent.ACTION_SEND, "text/csv")
        val (np, list) = openNotepad(real("本"))
        shadowOf(np).clickMenuItem(R.id.action_export_as_csv)
        dialog().pick("Custom")
        dialog().press()
        // The custom format gives the reading and the notepad category, "default", separated by
        // ";".
        assertEquals("ほん;default\n", started(np).getStringExtra(Intent.EXTRA_TEXT))

        longPress(list, 0).menu.performIdentifierAction(R.id.action_export_anki_csv, 0)
        // The format dialog lists every ExportFormat caption, in the enum's order.
        assertEquals(ExportFormat.values().map { it.caption }, shadowOf(dialog()).items.map { it.toString() })
        dialog().pick(ExportFormat.KanjiToReadingToEnglish.caption)
        // The neutral button sends the export to a file instead of to an app.
        dialog().press(android.content.DialogInterface.BUTTON_NEUTRAL)
        var chooser: FileChooserDialog? = null
        // The chooser opens asynchronously, so the test polls until it is the latest dialog.
        waitFor { chooser = ShadowDialog.getLatestDialog() as? FileChooserDialog; chooser != null }
        views(chooser!!.window!!.decorView).filterIsInstance<Button>().single { it.text == "New file" }.performClick()
        dialog().enter("out.csv")
        dialog().press()
        // The file starts with the kanji and the reading, each quoted.
        assertTrue(File(Environment.getExternalStorageDirectory(), "out.csv").readText().startsWith("\"本\",\"ほん\","))
    }

    @Test
    fun sharesAsTextOrAFlashcardAndAnswersACallingApp() {
        installHandler(Intent.ACTION_SEND, "text/plain")
        val (np, list) = openNotepad(real("本"))
        longPress(list, 0).menu.performIdentifierAction(R.id.action_export_share, 0)
        val share = started(np)
        assertEquals("text/plain", share.type)
        // The subject and the text are joined, so the check passes whichever of the two holds the
        // kanji.
        assertTrue(share.let { "" + it.getStringExtra(Intent.EXTRA_SUBJECT) + it.getStringExtra(Intent.EXTRA_TEXT) }.contains("本"))
        installHandler("org.openintents.action.CREATE_FLASHCARD")
        val menu = longPress(list, 0).menu
        // The flashcard action is visible once an app handles the flashcard action.
        assertTrue(menu.findItem(R.id.action_send_as_flashcard).isVisible)
        menu.performIdentifierAction(R.id.action_send_as_flashcard, 0)
        assertTrue(started(np).getStringExtra("TARGET_TEXT")!!.startsWith("[default]\n"))

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ResultActivity.launchForResult(host, KanjidicQuery.resolve(listOf(Kanji("本")), null, null), true, 1)
        val controller = Robolectric.buildActivity(ResultActivity::class.java, shadowOf(host).nextStartedActivity)
        // The calling activity is set before setup, so the result has a caller to return to.
        shadowOf(controller.get()).setCallingActivity(host.componentName)
        val result = controller.setup().get()
        // ResultActivity finishes by itself once it has its result.
        waitFor { result.isFinishing }
        assertEquals("sk.quabevan.aedict3.action.ACTION_RESULT", shadowOf(result).resultIntent.action)
        assertTrue(shadowOf(result).resultIntent.getSerializableExtra("result").toString().contains("本"))
    }

    @Test
    fun exportsToAnkiDroidOneThroughTheEditorAndSeveralToADeck() {
        // Together with the permission below, this makes AnkiDroid appear installed for
        // AddContentApi.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.ichi2.anki" })
        shadowOf(app).grantPermissions("com.ichi2.anki.permission.READ_WRITE_DATABASE")
        val api = AddContentApi(app)
        fun notesIn(deck: String): Int {
            val id = api.getDeckList().filterValues { it == deck }.keys.single()
            val model = api.getModelList(10).keys.single()
            // Counts the notes for 本 and 木 that lie in the named deck. single() throws unless
            // exactly one deck has that name and exactly one model exists.
            return listOf("本", "木").sumOf { k -> api.findDuplicateNotes(model, listOf(k)).get(0).orEmpty().count { it.deckId == id } }
        }
        val detail = detail(real("本"))
        assertTrue(shadowOf(detail).clickMenuItem(R.id.action_export_to_ankidroid))
        // The first dialog is confirmed, and the second one takes the name of the new deck.
        dialog().press()
        dialog().enter("Deck A")
        assertEquals(1, notesIn("Deck A"))

        val (np, list) = openNotepad(real("本"), real("木"))
        fun exportBoth() {
            val mode = longPress(list, 0)
            list.listView.setItemChecked(1, true)
            mode.menu.performIdentifierAction(R.id.action_export_to_ankidroid, 0)
        }
        exportBoth()
        dialog().pick("Deck A")
        // Exporting both entries raises Deck A to 2, so only 木 was added.
        waitFor { notesIn("Deck A") == 2 } // か was there already
        exportBoth()
        dialog().pick("New Deck ...")
        dialog().enter("Deck B")
        waitFor { api.getDeckList().containsValue("Deck B") }
        // Deck B is created but gets no notes, because both entries already exist and duplicates
        // are not allowed.
        assertEquals(0, notesIn("Deck B"))
        // With a configured deck name, no deck dialog is shown. Because duplicates are allowed,
        // both notes land in Deck C.
        AedictApp.getConfig().ankiDroidDeckName = "Deck C"
        AedictApp.getConfig().isAnkiDroidAllowDuplicateEntries = true
        exportBoth()
        waitFor { api.getDeckList().containsValue("Deck C") && notesIn("Deck C") == 2 }
    }
}
