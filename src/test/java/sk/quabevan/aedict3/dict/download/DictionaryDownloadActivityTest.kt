/*
 * Drives the dictionary download flows under Robolectric against a StandInDictionaryServer. It
 * covers the welcome screen's folder choice and first download, the paths for a missing permission
 * and the health check, and the download list with its progress, foreground service, refresh,
 * sort, delete and clean-up menus. It also covers the emergency location override and the periodic
 * update check. setUp points DictionaryFS at the server and at an empty folder under the
 * configured location, and empties the app's started activities, so each test begins like a first
 * run. The helpers read list rows as texts and idle the main looper, moving its clock on, until a
 * condition holds.
 */
package sk.quabevan.aedict3.dict.download

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v7.view.menu.ActionMenuItemView
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.util.concurrent.Callable
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.dict.download.server.StandInDictionaryServer
import sk.quabevan.aedict.search.Dictionaries
import sk.quabevan.aedict.search.await
import sk.quabevan.aedict.search.impl.LuceneCache
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.WelcomeActivity
import sk.quabevan.aedict3.search.MainActivity
import sk.quabevan.aedict3.util.WeakIdentitySet
import sk.quabevan.aedict3.util.android.MyFileChooserDialog

/** The first run's welcome screen, the download list and its menu, the foreground service and the update checker. */
@RunWith(RobolectricTestRunner::class)
class DictionaryDownloadActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val downloader get() = AedictApp.getDownloader()
    /**
     * A new server for each test instance. tearDown closes it.
     */
    private val server = StandInDictionaryServer()
    private val write = "android.permission.WRITE_EXTERNAL_STORAGE"

    @Before
    fun setUp() {
        AedictApp.config = null
        Dictionaries.use()
        // Dictionaries are fetched from this test's server.
        DictionaryFS.REMOTE_HOST = server.host
        // the app's own folder, empty on the first run
        LuceneCache.invalidate()
        DictionaryFS.ROOT = File(AedictApp.getConfig().dictionarySdcardLocation, "aedict3/dictionaries")
        shadowOf(app).grantPermissions(write)
        // snacks and screens open from the first started activity; Robolectric leaves earlier tests' started
        @Suppress("UNCHECKED_CAST")
        (AedictApp::class.java.getDeclaredField("startedActivities").apply { isAccessible = true }.get(null) as WeakIdentitySet<Activity>)
            .run { keys.forEach { remove(it) } }
    }

    @After
    fun tearDown() = server.close()

    private fun downloadAll() {
        // Downloads the default set and waits for the downloader, so the test starts with
        // dictionaries in place.
        downloader.downloadAll(DictionaryMeta.DEFAULT_DOWNLOAD, false)
        downloader.await()
    }

    /** Main goes to Welcome, which is returned set up. */
    private fun welcome(): WelcomeActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without usable dictionaries, MainActivity finishes and starts WelcomeActivity. That
        // intent builds the welcome screen.
        assertTrue(main.isFinishing)
        return Robolectric.buildActivity(WelcomeActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun start(): DictionaryDownloadActivity {
        val a = Robolectric.buildActivity(DictionaryDownloadActivity::class.java, Intent(app, DictionaryDownloadActivity::class.java)).setup().get()
        // The rows fill in asynchronously. Four rows means every default dictionary is listed.
        idleUntil { rows(a).size == 4 }
        return a
    }

    private fun list(a: Activity) = views(a.window.decorView).filterIsInstance<ListView>().single()

    /** Each row's texts: name, status, copyright. */
    private fun rows(a: Activity) = list(a).let { l -> (0 until l.adapter.count).map { texts(l.adapter.getView(it, null, l)) } }

    /**
     * A row's name is its first text.
     */
    private fun names(a: Activity) = rows(a).map { it[0] }

    @Test
    fun firstRunDownloadsToTheChosenFolderThenWordsAreFound() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val controller = Robolectric.buildActivity(WelcomeActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val welcome = controller.get()
        val location = welcome.findViewById<EditText>(R.id.sdcardLocation)!!
        welcome.findViewById<View>(R.id.useSdcard)!!.performClick()
        // useSdcard fills in the external files dir, and useInternalMemory fills in the internal
        // files dir.
        assertEquals(app.getExternalFilesDir(null)!!.path, location.text.toString())
        welcome.findViewById<View>(R.id.useInternalMemory)!!.performClick()
        assertEquals(app.filesDir.path, location.text.toString())

        val folder = File(app.filesDir, "dicts").apply { mkdirs() }
        welcome.findViewById<View>(R.id.sdcardBrowse)!!.performClick()
        val chooser = ShadowDialog.getLatestDialog() as MyFileChooserDialog
        val files = views(chooser.window!!.decorView).filterIsInstance<ListView>().single()
        // The chooser lists folders with a trailing slash, and the index of dicts/ is clicked to
        // enter it.
        files.performItemClick(null, (0 until files.count).first { files.adapter.getItem(it) == "dicts/" }, 0)
        views(chooser.window!!.decorView).filterIsInstance<Button>().first { it.text == "Select this folder" }.performClick()
        assertEquals(folder.path, location.text.toString())

        // Download stores the chosen folder, sets ROOT to its aedict3/dictionaries subfolder and
        // starts the download screen.
        welcome.findViewById<View>(R.id.download)!!.performClick()
        assertEquals(folder.path, AedictApp.getConfig().dictionarySdcardLocation)
        assertEquals(File(folder, "aedict3/dictionaries"), DictionaryFS.ROOT)
        assertEquals(DictionaryDownloadActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        downloader.await()
        // Pausing and resuming lets the welcome screen see the finished download and move on to
        // search.
        controller.pause().resume()
        assertTrue(welcome.isFinishing)
        val search = Robolectric.buildActivity(MainActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().get()
        // Romaji input: hon must find an entry whose kanjis include 本 among the result rows.
        views(search.window.decorView).filterIsInstance<AutoCompleteTextView>().first().setText("hon")
        idleUntil {
            views(search.window.decorView).filterIsInstance<ListView>()
                .any { l -> (0 until l.adapter.count).any { "本" in (l.adapter.getItem(it) as? EntryRef)?.kanjis.orEmpty() } }
        }
    }

    @Test
    fun withoutStoragePermissionWelcomeAsksForItAndDeletesDictionaries() {
        downloadAll()
        // Denied after the download, so the dictionaries exist but the permission is missing.
        shadowOf(app).denyPermissions(write)
        val welcome = welcome()
        assertFalse(welcome.isFinishing)
        assertArrayEquals(arrayOf(write), shadowOf(welcome).lastRequestedPermission.requestedPermissions)

        welcome.findViewById<View>(R.id.expertSettingsCheckbox)!!.performClick()
        // Ticking expert settings shows the layout that holds the delete button.
        assertEquals(View.VISIBLE, welcome.findViewById<View>(R.id.expertSettingsLayout)!!.visibility)
        val root = DictionaryFS.ROOT!!
        welcome.findViewById<View>(R.id.deleteDictionaries)!!.performClick()
        // The folder is gone when performClick returns. The message only appears later through the
        // looper.
        assertFalse(root.exists())
        idleUntil { "Dictionaries were deleted from $root" in texts(welcome.window.decorView) }
    }

    @Test
    fun healthCheckReportsAnIncompleteDictionary() {
        downloadAll()
        // Removing one dictionary's folder while its meta entry stays makes it incomplete.
        DictionaryFS.getLocalDir(DictionaryID.SOD_SVG).deleteRecursively()
        val welcome = welcome()
        assertEquals("Aedict has been upgraded", welcome.findViewById<TextView>(R.id.textCaption)!!.text.toString())
        welcome.findViewById<View>(R.id.dictionaryHealthCheck)!!.performClick()
        val report = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // Each dictionary's block in the report. SOD_SVG's block must go on to an error, and
        // EDICT_JB's must report it present.
        fun dir(id: DictionaryID) = "$id\nPresent in meta\nExpected location:\n${DictionaryFS.getLocalDir(id)}\n"
        listOf("location directory:\n${DictionaryFS.ROOT}\nFree space:\n", "${DictionaryFS.getLocalMetaFilename()}:  exists, is a file",
            "Missing:\nnone - OK", dir(DictionaryID.SOD_SVG) + "Error: ", dir(DictionaryID.EDICT_JB) + "Present, using ")
            .forEach { assertTrue(it, it in report) }
    }

    @Test
    fun aTappedRowDownloadsWithProgressAndNotificationUntilCanceled() {
        // Throttling the server keeps the download running long enough to watch and cancel it.
        server.throttle = 100
        val a = start()
        list(a).performItemClick(null, names(a).indexOf("JMdict (sample)"), 0)
        // Progress shows as a text of the form "x / y".
        idleUntil { texts(a.window.decorView).any { it.matches(Regex(".+ / .+")) } }
        assertTrue("Downloading ${DictionaryID.EDICT_JB}" in texts(a.window.decorView))

        val intent = shadowOf(app).nextStartedService
        assertEquals(AndroidDownloaderService::class.java.name, intent.component!!.className)
        // Building the service from the queued intent lets its foreground notification be checked.
        val service = Robolectric.buildService(AndroidDownloaderService::class.java, intent).create().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Downloading Dictionaries", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(DictionaryDownloadActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // the cancel ends the service
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_cancel_download))
        var stopped: Intent? = null
        // The stopped intent is saved inside the condition, because reading it takes it off
        // Robolectric's queue.
        idleUntil { shadowOf(app).nextStoppedService?.also { stopped = it } != null }
        assertEquals(AndroidDownloaderService::class.java.name, stopped!!.component!!.className)
        // A second of looper time lets the screen reach its end state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue("No active download" in texts(a.window.decorView))
        // EDICT_JB is still missing, so the canceled download installed nothing.
        assertEquals(setOf(DictionaryID.EDICT_JB), downloader.getMissing(setOf(DictionaryID.EDICT_JB)))
    }

    @Test
    fun refreshShowsAnUpdateInEachSortOrderAndUpdateAllFetchesIt() {
        downloadAll()
        val a = start()
        assertTrue(rows(a).all { it[1].startsWith("Up to date") })
        // publish makes the server offer a newer EDICT_JB, so a refresh marks it upgradable.
        server.publish(DictionaryID.EDICT_JB)
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_refresh))
        idleUntil { rows(a).any { it[1].startsWith("Upgradable") } }
        val byName = listOf("JMdict (sample)", "Kanjidic2 (sample)", "Stroke order diagrams (sample)", "Tatoeba example sentences (sample)")
        // by status, then name: the upgradable one comes after those up to date
        assertEquals(byName.drop(1) + byName[0], names(a))

        assertTrue(shadowOf(a).clickMenuItem(R.id.action_sort_by))
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).listView.performItemClick(null, 0, 0)
        idleUntil { names(a) == byName }

        assertTrue(shadowOf(a).clickMenuItem(R.id.action_update_all))
        // The update runs in the background. After await, a refresh must show every row up to
        // date.
        downloader.await()
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_refresh))
        idleUntil { rows(a).all { it[1].startsWith("Up to date") } }
    }

    @Test
    fun deleteSelectedThenCleanUpTheFolder() {
        downloadAll()
        val a = start()
        val l = list(a)
        val i = names(a).indexOf("Tatoeba example sentences (sample)")
        // A long click selects the row and puts the screen into the mode whose action bar offers
        // delete_selected.
        l.onItemLongClickListener.onItemLongClick(l, null, i, 0)
        views(a.window.decorView).filterIsInstance<ActionMenuItemView>().single { it.itemData.itemId == R.id.action_delete_selected }.performClick()
        // The files and the meta entry are gone at once. The message and row status arrive later
        // through the looper.
        assertFalse(DictionaryFS.getLocalDir(DictionaryID.TATOEBA).exists())
        assertFalse(DictionaryFS.loadLocalMeta().contains(DictionaryID.TATOEBA))
        idleUntil { "1 dictionaries deleted" in texts(a.window.decorView) && rows(a)[i][1].startsWith("Downloadable") }

        assertTrue(shadowOf(a).clickMenuItem(R.id.action_sdcard_cleanup))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The clean-up dialog names the size in kb and the folder.
        assertTrue(shadowOf(dialog).message.toString().contains(" kb at ${DictionaryFS.ROOT}. Do you wish to delete the files?"))
        yes(dialog)
        assertFalse(DictionaryFS.ROOT!!.exists())
        idleUntil { rows(a).all { it[1].startsWith("Downloadable") } }
    }

    @Test
    fun emergencyOverrideMovesTheDictionaryFolder() {
        val a = start()
        val old = AedictApp.getConfig().dictionarySdcardLocation
        // Each override passes a warning dialog and then an edit dialog for the path, both
        // confirmed with yes().
        fun override(path: String) {
            assertTrue(shadowOf(a).clickMenuItem(R.id.action_emergency_dict_location_override))
            yes(ShadowAlertDialog.getLatestAlertDialog())
            val edit = ShadowAlertDialog.getLatestAlertDialog()
            views(edit.window!!.decorView).filterIsInstance<EditText>().single().setText(path)
            yes(edit)
        }
        // a folder that can't be created leaves the location as it was
        val file = File(app.filesDir, "file").apply { createNewFile() }
        // A path under a regular file cannot be made into a folder.
        override("$file/sub")
        assertEquals(old, AedictApp.getConfig().dictionarySdcardLocation)
        idleUntil { texts(a.window.decorView).any { it.startsWith("Cannot create directory $file/sub") } }

        val moved = File(app.filesDir, "moved")
        override(moved.path)
        assertEquals(moved.path, AedictApp.getConfig().dictionarySdcardLocation)
        // Moving also resets ROOT to the aedict3/dictionaries subfolder of the new location.
        assertEquals(File(moved, "aedict3/dictionaries"), DictionaryFS.ROOT)
        // nothing is there yet: the welcome screen offers the download
        assertEquals(WelcomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun theUpdateCheckerOpensTheDownloadScreenOrOffersTheUpdate() {
        downloadAll()
        server.publish(DictionaryID.EDICT_JB)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With auto update on, the check opens the download screen itself, with autoUpdate set.
        AedictApp.getConfig().isAutoDictionaryUpdate = true
        // the setting's list stores "1": checks each day, the first check is due at once
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("checkForDictionaryUpdatesEachDays", "1").commit()
        // peek leaves the intent queued for the next line to take.
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        val auto = shadowOf(main).nextStartedActivity
        assertEquals(DictionaryDownloadActivity::class.java.name, auto.component!!.className)
        assertTrue(auto.getBooleanExtra("autoUpdate", false))

        // Turned off, the next check only offers the update on screen with an Update button.
        AedictApp.getConfig().isAutoDictionaryUpdate = false
        // the check re-arms itself, a day on, at the end of its background job
        AedictApp.submitBgjob("", Callable { null }).get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1))
        idleUntil { "There are dictionary updates, please head to Settings" in texts(main.window.decorView) }
        views(main.window.decorView).filterIsInstance<Button>().single { it.text == "Update" }.performClick()
        // Compared as URIs, because Intent has no value equality. The button must start the same
        // intent as the automatic path.
        assertEquals(auto.toUri(0), shadowOf(main).nextStartedActivity.toUri(0))
    }

    /** Its listener runs from the looper. */
    private fun yes(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper, its clock 100 ms on at each turn, until [condition] holds. */
    private fun idleUntil(condition: () -> Boolean) {
        // Unlike the shared waitFor, each turn moves the looper clock 100 ms so that delayed posts
        // fall due. The limit is 30 s of wall time.
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            // check fails with an IllegalStateException rather than an assertion error.
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** The views under [v], hidden ones too. */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Unlike the shared texts(), this reads only the TextViews in the tree and does not expand
     * list adapters. rows() reads list rows through the adapter.
     */
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }
}
