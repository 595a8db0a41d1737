/*
 * Drives BackupActivity and LoadSaveActivity under Robolectric. The first test takes user data
 * through a backup, a partial restore and a delete on each backend. The second checks that a data
 * change backs up automatically and the ten newest are kept. The third saves and loads the notepad
 * and the settings by name. Backups are listed through AedictApp.getBackups(), and the work runs
 * off the main thread, so each result is awaited with waitFor. The save and load helpers work the
 * dialogs the way a user would.
 */
package sk.quabevan.aedict3.cloud

import android.app.AlertDialog
import android.os.Looper
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import java.io.File
import java.time.Duration
import java.util.EnumSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import sk.quabevan.aedict.kanji.RomanizationEnum
import sk.quabevan.aedict.userdatastorage.word
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.click
import sk.quabevan.aedict3.settings
import sk.quabevan.aedict3.texts
import sk.quabevan.aedict3.views
import sk.quabevan.aedict3.waitFor
import sk.quabevan.aedict3.util.Config

/** Backups of the user data on each backend, and the named snapshots of the notepad and the settings. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val ka = word("か")
    private val sa = word("さ")
    /**
     * A getter, so each use reads the app's current file storage.
     */
    private val fs get() = AedictApp.getFS()

    @Before
    fun setUp() {
        // Clears the app's config and grants write access to external storage before every test.
        AedictApp.config = null
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
    }

    private fun backups() = AedictApp.getBackups().backups

    @Test
    fun backUpRestoreAPartAndDeleteOnEachBackend() {
        val settings = settings()
        // The activity starts with the intent that the settings item "backup" gives.
        val screen = Robolectric.buildActivity(BackupActivity::class.java, settings.click("backup")).setup().get()
        // a new list waits for its items
        assertEquals(View.VISIBLE, views(BackupListView(screen)).filterIsInstance<ProgressBar>().single().visibility)
        // The dropbox folder and an ownCloud URL are set up once for the backends below.
        File(RuntimeEnvironment.getApplication().filesDir, "dropbox").mkdirs()
        (settings.findPreference("ownCloudUrl") as EditTextPreference).text = "https://cloud.example/aedict"
        // Each backend runs the whole cycle and must end with no backups.
        for (backend in Config.BackupBackend.values()) {
            (settings.findPreference("backupBackend") as ListPreference).value = backend.name
            fs.recentlyViewed.add(ka)
            fs.notepad.addAll(0, null, 0, listOf(sa), false)
            // lists first, so that the folder is made here and not by the listing below while the backup runs
            assertEquals(0, backups().size)
            ShadowToast.reset()
            screen.onOptionsItemSelected(RoboMenuItem(R.id.action_backup))
            // the file is listed as soon as it is opened: waits until the zip is closed
            waitFor { ShadowToast.getTextOfLatestToast() == "Backup created successfully" }
            assertEquals(1, backups().size)
            // The zip is read back through the backend that wrote it.
            val zip = ZipInputStream(AedictApp.getConfig().newBackupBackend().read(backups()[0].file))
            // The four user files, in this order.
            assertEquals(listOf("notepad.bin", "recentlyviewed.bin", "entrytags.bin", "simplesrs.bin"), zip.use { z -> generateSequence { z.nextEntry?.name }.toList() })
            fs.recentlyViewed.clear()
            fs.notepad.clearCategory(0)
            // the restore runs in the background: it waits behind a job that holds the queue
            val hold = CountDownLatch(1)
            // Holds the background queue for up to 5 seconds, so the restore cannot run yet.
            AedictApp.submitBgjob("hold") { hold.await(5, TimeUnit.SECONDS) }
            // Only the recently viewed list is restored.
            backups()[0].restore(fs, EnumSet.of(UserFile.RecentlyViewed))
            // Still empty while the queue is held.
            assertTrue(fs.recentlyViewed.get(false).isEmpty())
            hold.countDown()
            waitFor { fs.recentlyViewed.get(false) == listOf(ka) }
            // The notepad is left empty because it was not in the restore set.
            assertTrue(fs.notepad.get(false).categories[0].contents.isEmpty())
            BackupActivity.delete(backups())
            assertEquals(backend.name, 0, backups().size)
        }
    }

    @Test
    fun aDataChangeBacksUpAutomaticallyAndTheTenNewestAreKept() {
        val backend = AedictApp.getConfig().newBackupBackend()
        // Ten backups whose names differ only in the last digit, so the one ending in 00 is the
        // oldest.
        for (i in 0..9) backend.write(IBackupBackend.Backup(0, -1, IBackupBackend.Category.UserData, "2000-01-01_00-00-0$i")).close()
        (settings().findPreference("autoBackupDelayMinutes") as EditTextPreference).text = "1"
        fs.recentlyViewed.add(ka)
        waitFor {
            // Each poll moves the main looper on by a minute, so the delayed backup becomes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
            // one listing: the oldest is deleted before the new one is written
            backups().let { list -> list.size == 10 && list.none { it.file.fileName == "2000-01-01_00-00-00" } }
        }
    }

    @Test
    fun theNotepadAndTheSettingsAreSavedAndLoadedByName() {
        fs.notepad.addAll(0, null, 0, listOf(ka), false)
        val settings = settings()
        val notepad = Robolectric.buildActivity(LoadSaveActivity::class.java, settings.click("loadSaveNotepad")).setup().get()
        save(notepad, "words")
        // Item 1 leaves か twice, adding the save to the notepad; item 0 leaves one か, replacing
        // the notepad with it.
        for ((choice, expected) in listOf(1 to listOf(ka, ka), 0 to listOf(ka))) {
            val asked = load(notepad)
            // Waits until the next dialog has replaced the confirmation.
            waitFor { ShadowAlertDialog.getLatestAlertDialog() != asked }
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice)
            assertEquals(expected, fs.notepad.get(false).categories.flatMap { it.contents })
        }
        val romanization = settings.findPreference("romanization") as ListPreference
        // The settings are saved with Kunrei-shiki, switched to Hepburn, and loading must bring
        // Kunrei-shiki back.
        romanization.value = RomanizationEnum.KunreiShiki.name
        val config = Robolectric.buildActivity(LoadSaveActivity::class.java, settings.click("loadSaveConfig")).setup().get()
        save(config, "mine")
        romanization.value = RomanizationEnum.Hepburn.name
        load(config)
        waitFor { AedictApp.getConfig().inputRomanization == RomanizationEnum.KunreiShiki }
    }

    private fun save(screen: LoadSaveActivity, name: String) {
        // Opens the name dialog from the menu, types the name and confirms, then waits for the
        // name to be listed on the screen.
        screen.onOptionsItemSelected(RoboMenuItem(R.id.action_backup))
        ShadowAlertDialog.getLatestAlertDialog().apply {
            views(window!!.decorView).filterIsInstance<EditText>().first().setText(name)
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        waitFor { name in texts(screen.window.decorView) }
    }

    /** Taps the first save and confirms; returns the confirmation dialog. */
    private fun load(screen: LoadSaveActivity): AlertDialog {
        val list = screen.window.decorView.findViewWithTag<LoadSaveActivity.BackupListFragment>("backup_list")
        // Position 0 is the first save in the list.
        list.onListItemClick(list.listView, null, 0, 0)
        return ShadowAlertDialog.getLatestAlertDialog().apply { getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
    }
}
