/*
 * Syncs two UMN stores over HTTP through a StandInSyncServer: one store opened as the app opens
 * it, one in a folder of its own. A notepad entry travels one way and a tag the other. The stores
 * and the HTTP client are closed before the server's log is dumped with the umn main function,
 * while standard output is captured so the printed log can be checked.
 */
package sk.quabevan.aedict.userdatastorage

import com.gitlab.galnora.umn.core.waitUntil
import com.gitlab.galnora.umn.proxyclient.destroy
import com.gitlab.galnora.umn.proxyserver.StandInSyncServer
import com.gitlab.galnora.umn.sync.MVStoreGlobalLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.h2.mvstore.MVStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.quabevan.aedict.userdatastorage.umn.UMNProxyRemote
import sk.quabevan.aedict.userdatastorage.umn.UserDataUMN
import sk.quabevan.aedict.userdatastorage.umn.createHttpClient
import sk.quabevan.aedict.userdatastorage.umn.main as dumpGlobalLog
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.util.KConfig

@RunWith(RobolectricTestRunner::class)
class UserDataSyncTest {
    private val sa = word("さ")
    private val ka = word("か")

    @Before
    fun closeTheAppsStore() {
        AedictApp.getUserData()?.close(false)
    }

    /** In a class of its own: the app closes the shared sync client when Robolectric terminates it after a test. */
    @Test
    fun umnUserDataSyncsThroughTheStandInServerAndTheLogIsDumped() {
        // The server keeps its log in an MVStore opened with no file, so in memory. The user
        // exists before either store connects.
        val server = StandInSyncServer(MVStoreGlobalLog(MVStore.open(null)).apply { createOrUpdateUser("u", "secret") })
        UMNProxyRemote.URL = server.url
        // The app-opened store takes its login from the config. The tablet is handed a
        // UMNProxyRemote built with the same URL and login.
        AedictApp.getConfig().aedictOnlineCblUser = "u"
        AedictApp.getConfig().aedictOnlineCblPassword = "secret"
        val phone = KConfig.StorageType.UMN.createUserData() as UserDataUMN
        val http = createHttpClient()
        // A folder of its own under the app's files, so the two stores share no files.
        val tablet = UserDataUMN(http, File(AedictApp.getApp().filesDir, "tablet").absoluteFile.apply { mkdirs() }) {
            UMNProxyRemote(server.url, "u", "secret")
        }
        phone.notepad.categories.single().addEntries(listOf(ka), false)
        phone.syncer.start()
        tablet.syncer.start()
        // Goes on only once the phone's notepad entry has reached the tablet.
        waitUntil { tablet.notepad.findEntry(ka, false).isNotEmpty() }
        tablet.tags.save(listOf(sa), 5, null)
        // The reverse direction: a tag saved on the tablet reaches the phone.
        waitUntil { phone.tags[sa]?.color == 5 }
        phone.close(false)
        tablet.close(false)
        http.destroy()

        val out = ByteArrayOutputStream()
        val stdout = System.out
        // System.out is swapped to capture what the dump prints. Autoflush and UTF-8 keep the kana
        // intact in the captured bytes.
        System.setOut(PrintStream(out, true, "UTF-8"))
        try {
            dumpGlobalLog(arrayOf(server.url, "u", "secret"))
        } finally {
            // Restored, and the server closed, even when the dump throws.
            System.setOut(stdout)
            server.close()
        }
        val printed = out.toString("UTF-8")
        // The printed text is the failure message, so a failing run shows the whole log. One check
        // looks for the notepad item and one for the tag with its colour.
        assertTrue(printed, printed.contains(": NotepadCategoryItemUMN: catitem(") && printed.contains(": TagDoc: TagDoc(key='さ', color=5"))
    }
}
