/*
 * Shares one set of downloaded dictionaries across the search tests of a JVM. The server and the
 * download folder are built lazily on first use. use() points the global DictionaryFS settings
 * back at them before each test, because another test can redirect those settings. await() blocks
 * by polling the downloader until it is idle or a minute has passed.
 */
package sk.quabevan.aedict.search

import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.dict.download.server.StandInDictionaryServer
import sk.quabevan.aedict.search.impl.LuceneCache
import sk.quabevan.aedict3.dict.download.DownloaderService

/**
 * The default dictionaries, downloaded once by [DownloaderService] from a stand-in server into a temporary folder.
 */
object Dictionaries {
    val server by lazy { StandInDictionaryServer() }

    /**
     * Lazy, so the download runs once per JVM, on the first use(). The folder is deleted by a
     * shutdown hook, not after each test.
     */
    private val root: File by lazy {
        val dir = Files.createTempDirectory("dictionaries").toFile()
        Runtime.getRuntime().addShutdownHook(Thread { dir.deleteRecursively() })
        // Points the downloader at the new folder before it starts.
        DictionaryFS.ROOT = dir
        // downloadAll only queues the work. await() blocks until it is done, so root is returned
        // only after the downloads have finished.
        DownloaderService().apply { downloadAll(DictionaryMeta.DEFAULT_DOWNLOAD, false) }.await()
        dir
    }

    /** Points [DictionaryFS] at the stand-in server and the downloaded dictionaries. */
    fun use() {
        // Robolectric terminates the app after each test, and the app closes the process-wide LuceneCache then
        (LuceneCache::class.java.getDeclaredField("closed").apply { isAccessible = true }.get(LuceneCache) as AtomicBoolean).set(false)
        // Set again on every call because LuceneCacheTest points these at a server of its own.
        DictionaryFS.PROTOCOL = "http"
        DictionaryFS.REMOTE_HOST = server.host
        // The left side is read before root is evaluated. On the first call the lazy download,
        // which sets ROOT to the new folder itself, is therefore still compared with the previous
        // folder, and the cache is invalidated.
        if (DictionaryFS.ROOT != root) {
            // Drops what the cache opened under the old folder before ROOT moves, so searches use
            // this folder from then on.
            LuceneCache.invalidate()
            DictionaryFS.ROOT = root
        }
    }
}

/** Waits until the queued downloads are done. */
fun DownloaderService.await() {
    // A 60 second deadline. Past it, check throws with the downloader's state in the message.
    val end = System.currentTimeMillis() + 60000
    while (isDownloading) {
        check(System.currentTimeMillis() < end) { "Downloads take too long: ${getState()}" }
        // Polls every 20 ms rather than waiting on a signal.
        Thread.sleep(20)
    }
}
