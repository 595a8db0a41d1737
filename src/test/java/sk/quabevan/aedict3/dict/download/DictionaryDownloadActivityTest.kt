package sk.quabevan.aedict3.dict.download

import android.app.Activity
import android.app.Notification
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v7.view.menu.ActionMenuItemView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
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

/** The download list, its menu, the foreground service, the folder override and the update checker. */
@RunWith(RobolectricTestRunner::class)
class DictionaryDownloadActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val downloader get() = AedictApp.getDownloader()
    private val server = StandInDictionaryServer()

    @Before
    fun setUp() {
        AedictApp.config = null
        Dictionaries.use()
        DictionaryFS.REMOTE_HOST = server.host
        LuceneCache.invalidate()
        DictionaryFS.ROOT = tmp.newFolder("dictionaries")
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
        // the app shows snacks on, and opens screens from, its first started activity; Robolectric leaves earlier tests' started
        @Suppress("UNCHECKED_CAST")
        (AedictApp::class.java.getDeclaredField("startedActivities").apply { isAccessible = true }.get(null) as WeakIdentitySet<Activity>)
            .run { keys.forEach { remove(it) } }
    }

    @After
    fun tearDown() = server.close()

    /** Clicks the dialog's positive button, whose listener runs from the main looper. */
    private fun yes(dialog: android.app.AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun downloadAll() {
        downloader.downloadAll(DictionaryMeta.DEFAULT_DOWNLOAD, false)
        downloader.await()
    }

    private fun start(): DictionaryDownloadActivity {
        val a = Robolectric.buildActivity(DictionaryDownloadActivity::class.java, Intent(app, DictionaryDownloadActivity::class.java)).setup().get()
        idleUntil { rows(a).size == 4 }
        return a
    }

    private fun list(a: DictionaryDownloadActivity) = views(a.window.decorView).filterIsInstance<ListView>().single()

    /** Each row's texts: name, status, copyright. */
    private fun rows(a: DictionaryDownloadActivity) = list(a).let { l -> (0 until l.adapter.count).map { texts(l.adapter.getView(it, null, l)) } }

    private fun names(a: DictionaryDownloadActivity) = rows(a).map { it[0] }

    @Test
    fun aTappedRowDownloadsWithProgressAndNotificationUntilCanceled() {
        server.throttle = 100
        val a = start()
        assertTrue(rows(a).all { it[1].startsWith("Downloadable") })
        val i = names(a).indexOf("JMdict (sample)")
        list(a).performItemClick(null, i, 0)
        idleUntil { texts(a.window.decorView).any { it.matches(Regex(".+ / .+")) } }
        assertTrue("Downloading ${DictionaryID.EDICT_JB}" in texts(a.window.decorView))

        val intent = shadowOf(app).nextStartedService
        assertEquals(AndroidDownloaderService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(AndroidDownloaderService::class.java, intent).create().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Downloading Dictionaries", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(DictionaryDownloadActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        assertTrue(shadowOf(a).clickMenuItem(R.id.action_cancel_download))
        var stopped: Intent? = null
        idleUntil { shadowOf(app).nextStoppedService?.also { stopped = it } != null }
        assertEquals(AndroidDownloaderService::class.java.name, stopped!!.component!!.className)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue("No active download" in texts(a.window.decorView))
        assertEquals(setOf(DictionaryID.EDICT_JB), downloader.getMissing(setOf(DictionaryID.EDICT_JB)))
    }

    @Test
    fun refreshShowsAnUpdateInEachSortOrderAndUpdateAllFetchesIt() {
        downloadAll()
        val a = start()
        assertTrue(rows(a).all { it[1].startsWith("Up to date") })
        server.publish(DictionaryID.EDICT_JB)
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_refresh))
        idleUntil { rows(a).any { it[1].startsWith("Upgradable") } }
        val byName = listOf("JMdict (sample)", "Kanjidic2 (sample)", "Stroke order diagrams (sample)", "Tatoeba example sentences (sample)")
        // by status, then name: the upgradable one comes after those up to date
        assertEquals(byName.drop(1) + byName[0], names(a))

        assertTrue(shadowOf(a).clickMenuItem(R.id.action_sort_by))
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).listView.performItemClick(null, 0, 0)
        assertEquals(DictionaryDownloadActivity.SortBy.DictionaryName, AedictApp.getConfig().downloadDictSortBy)
        idleUntil { names(a) == byName }

        assertTrue(shadowOf(a).clickMenuItem(R.id.action_update_all))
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
        l.onItemLongClickListener.onItemLongClick(l, null, i, 0)
        views(a.window.decorView).filterIsInstance<ActionMenuItemView>().single { it.itemData.itemId == R.id.action_delete_selected }.performClick()
        assertFalse(DictionaryFS.getLocalDir(DictionaryID.TATOEBA).exists())
        assertFalse(DictionaryFS.loadLocalMeta().contains(DictionaryID.TATOEBA))
        idleUntil { "1 dictionaries deleted" in texts(a.window.decorView) && rows(a)[i][1].startsWith("Downloadable") }

        assertTrue(shadowOf(a).clickMenuItem(R.id.action_sdcard_cleanup))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.toString().endsWith("kb at ${DictionaryFS.ROOT}. Do you wish to delete the files? Note that Notepad nor other user data will NOT be deleted."))
        yes(dialog)
        assertFalse(DictionaryFS.ROOT!!.exists())
        idleUntil { rows(a).all { it[1].startsWith("Downloadable") } }
    }

    @Test
    fun emergencyOverrideMovesTheDictionaryFolder() {
        val a = start()
        val old = AedictApp.getConfig().dictionarySdcardLocation
        fun override(path: String) {
            assertTrue(shadowOf(a).clickMenuItem(R.id.action_emergency_dict_location_override))
            yes(ShadowAlertDialog.getLatestAlertDialog())
            val edit = ShadowAlertDialog.getLatestAlertDialog()
            views(edit.window!!.decorView).filterIsInstance<EditText>().single().setText(path)
            yes(edit)
        }
        // a folder that can't be created leaves the location as it was
        val file = tmp.newFile("file")
        override("$file/sub")
        assertEquals(old, AedictApp.getConfig().dictionarySdcardLocation)
        idleUntil { texts(a.window.decorView).any { it.startsWith("Cannot create directory $file/sub") } }

        val moved = File(tmp.root, "moved")
        override(moved.path)
        assertEquals(moved.path, AedictApp.getConfig().dictionarySdcardLocation)
        assertTrue(moved.isDirectory)
        assertEquals(File(moved, "aedict3/dictionaries"), DictionaryFS.ROOT)
        // nothing is there yet: the welcome screen offers the download
        assertEquals(WelcomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun theUpdateCheckerOpensTheDownloadScreenOrOffersTheUpdate() {
        downloadAll()
        server.publish(DictionaryID.EDICT_JB)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AedictApp.getConfig().isAutoDictionaryUpdate = true
        // checks each day; the first check is due at once
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("checkForDictionaryUpdatesEachDays", 1).commit()
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        val auto = shadowOf(main).nextStartedActivity
        assertEquals(DictionaryDownloadActivity::class.java.name, auto.component!!.className)
        assertTrue(auto.getBooleanExtra("autoUpdate", false))

        AedictApp.getConfig().isAutoDictionaryUpdate = false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1))
        idleUntil { "There are dictionary updates, please head to Settings" in texts(main.window.decorView) }
        views(main.window.decorView).filterIsInstance<Button>().single { it.text == "Update" }.performClick()
        assertEquals(auto.toUri(0), shadowOf(main).nextStartedActivity.toUri(0))
    }

    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }
}
