package sk.quabevan.aedict3.dict.download

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.dict.download.server.StandInDictionaryServer
import sk.quabevan.aedict.search.await
import sk.quabevan.aedict.search.impl.LuceneCache

class DownloaderServiceTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun downloadAndUpgrade() {
        // `use` closes the server when the block ends, even when an assertion fails.
        StandInDictionaryServer().use { server ->
            DictionaryFS.PROTOCOL = "http"
            DictionaryFS.REMOTE_HOST = server.host
            // The Lucene cache is cleared before the new root is set, so the later lookup must
            // open indexes under the temporary folder.
            LuceneCache.invalidate()
            DictionaryFS.ROOT = tmp.root
            val required = DictionaryMeta.DEFAULT_DOWNLOAD
            // the catalogue leaves out the commercial dictionary, which no purchase allows
            val remote = DictionaryFS.downloadMeta(DownloaderService.downloadAllowedCommercialDicts())
            assertEquals(required, remote.dictionaries.map { it.id }.toSet())
            assertTrue(DictionaryFS.downloadAllMetaIncludingCommercial().contains(DictionaryID.KOTOWAZA))

            val downloader = DownloaderService()
            // The root is an empty temporary folder, so every required dictionary starts out
            // missing.
            assertEquals(required, downloader.getMissing(required))
            downloader.downloadAll(required, false)
            // `await` blocks until the queued downloads end, and a null state then means nothing
            // is left running or failed.
            downloader.await()
            assertNull(downloader.getState())
            assertEquals(setOf<DictionaryID>(), downloader.getMissing(required))
            // After the download, the local metadata must match the catalogue entry for entry.
            assertEquals(remote.toMap(), DictionaryFS.loadLocalMeta().toMap())
            assertTrue(File(DictionaryFS.getLocalDir(DictionaryID.SOD_SVG), "sod.dat").isFile)
            assertEquals(listOf("本"), LuceneCache.getJMDict(DictionaryID.EDICT_JB).findByJapanese("ほん", MatcherEnum.Exact, 10, AtomicBoolean()).map { it.kanjis.first() })

            // a newer copy on the server: present dictionaries are kept unless forced
            server.publish(DictionaryID.EDICT_JB)
            // The catalogue is fetched again with no commercial dictionaries allowed, so it
            // carries the newer EDICT_JB.
            val newer = DictionaryFS.downloadMeta(setOf())
            assertEquals(listOf(DictionaryID.EDICT_JB), DictionaryFS.loadLocalMeta().getUpgradable(newer).map { it.id })
            // A download that is not forced skips EDICT_JB because it is already present, so it
            // stays upgradable.
            downloader.downloadAll(required, false)
            downloader.await()
            assertEquals(listOf(DictionaryID.EDICT_JB), DictionaryFS.loadLocalMeta().getUpgradable(newer).map { it.id })
            // Forcing the download replaces the local copy, after which nothing is upgradable.
            downloader.download(DictionaryID.EDICT_JB, true)
            downloader.await()
            assertEquals(listOf<DictionaryMeta>(), DictionaryFS.loadLocalMeta().getUpgradable(newer))

            // a dictionary the server does not offer fails with a message
            downloader.download(DictionaryID.KOTOWAZA, true)
            downloader.await()
            // A failed download keeps its state after `await`, and only `cancelAllDownloads`
            // clears it.
            val state = downloader.getState()!!
            assertEquals(DictionaryID.KOTOWAZA to true, state.id to state.isError())
            downloader.cancelAllDownloads()
            assertNull(downloader.getState())
        }
    }
}
