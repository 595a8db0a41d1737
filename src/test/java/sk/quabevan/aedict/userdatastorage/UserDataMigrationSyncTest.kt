/*
 * Fills a file storage with one item of each user-data kind and opens a UMN store beside it. The
 * file data is then copied across with copyFrom, and every kind is read back from the UMN side.
 * The app's own store is closed first so these two stores can open their files.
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
class UserDataMigrationSyncTest {
    private val sa = word("さ")
    private val ka = word("か")

    @Before
    fun closeTheAppsStore() {
        AedictApp.getUserData()?.close(false)
    }

    @Test
    fun switchingFromFileToUMNCopiesTheData() {
        val file = KConfig.StorageType.File.createUserData()
        // A second category after default, so the copy must keep the category order.
        val words = file.notepad.createCategoryAfter("words", file.notepad.categories.single())
        words.addEntries(listOf(ka, sa), false)
        file.recentlyViewed.add(ka)
        file.recentlyViewed.add(sa)
        // A colour and a note without spans, so that both survive the copy.
        file.tags.save(listOf(ka), 7, SpannedString("note", listOf()))
        file.srs.guess(ka, true)
        val umn = KConfig.StorageType.UMN.createUserData()
        // what AedictApp's CopyToCBL runs
        umn.copyFrom(file)
        assertEquals(listOf("default", "words"), umn.notepad.names())
        assertEquals(words.refs(), umn.notepad.named("words").refs())
        // Newest first: さ was added last.
        assertEquals(listOf(sa, ka), umn.recentlyViewed.get())
        assertEquals(7, umn.tags[ka]!!.color)
        assertEquals("note", umn.tags[ka]!!.text)
        // One right guess leaves box 2 in the UMN store as well.
        assertEquals(2, umn.srs.getBoxFor(ka).toInt())
        umn.close(false)
    }
}
