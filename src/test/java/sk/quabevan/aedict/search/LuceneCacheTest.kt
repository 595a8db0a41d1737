/*
 * Checks LuceneCache against a dictionary download of its own. runExclusive holds back searches
 * until it ends, and a repeated download swaps in the server's edited dictionary while searches
 * keep running. The test works on a private copy of the sample files so that it can append to
 * them. It leaves DictionaryFS pointing at its own folder; Dictionaries.use() detects that and
 * resets it.
 */
package sk.quabevan.aedict.search

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.dict.download.server.StandInDictionaryServer
import sk.quabevan.aedict.search.impl.LuceneCache
import sk.quabevan.aedict3.dict.download.DownloaderService

class LuceneCacheTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun replaceWhileSearching() {
        // A private copy, so the line appended later never reaches the shared samples.
        val samples = tmp.newFolder().also { File(StandInDictionaryServer.SAMPLES).copyRecursively(it) }
        StandInDictionaryServer(samples).use { server ->
            DictionaryFS.PROTOCOL = "http"
            DictionaryFS.REMOTE_HOST = server.host
            // Invalidated before ROOT moves, so nothing opened on the previous folder is reused.
            LuceneCache.invalidate()
            DictionaryFS.ROOT = tmp.newFolder()
            val downloader = DownloaderService().apply { download(DictionaryID.EDICT_JB, false) }
            downloader.await()
            val search = LuceneCache.getJMDict(DictionaryID.EDICT_JB)
            // Lists the first kanji form of each entry that starts with ほん, up to 10.
            fun hon() = search.findByJapanese("ほん", MatcherEnum.StartsWith, 10, AtomicBoolean()).map { it.kanjis.first() }
            assertEquals(listOf("本", "本日"), hon())

            // no search runs beside an exclusive run
            var waited: List<String>? = null
            LuceneCache.runExclusive {
                // The thread's search must wait for the exclusive block to end. join(300) gives it
                // 300 ms to show it stays blocked.
                val t = thread { waited = hon() }
                t.join(300)
                assertTrue(t.isAlive)
                // waited stays null for as long as the block runs. Its final value is checked at
                // the end.
                assertNull(waited)
            }

            // searches go on while the server's newer copy replaces the dictionary, and then see it
            File(samples, "jmdict.txt").appendText("本屋\tほんや\tP\tn\tbookstore\t5\n")
            // Exposes the edited samples, so the download below fetches the dictionary with the
            // added entry.
            server.publish(DictionaryID.EDICT_JB)
            // Queues the dictionary again. Afterwards the new entry is visible, so this replaces
            // the installed copy.
            downloader.download(DictionaryID.EDICT_JB, true)
            // Searches run in a busy loop for the whole download, so a search that failed during
            // the swap fails the test.
            while (downloader.isDownloading) hon()
            // Once the downloader is idle, no state is left on it.
            assertNull(downloader.getState())
            assertEquals(listOf("本", "本屋", "本日"), hon())
            // The blocked search ran after runExclusive ended but before the update, so it saw
            // only the two original entries.
            assertEquals(listOf("本", "本日"), waited)
        }
    }
}
