/*
 * Fetches dictionaries and installs them. download() adds an id to a shared queue and hands a task
 * to a single worker thread. The task claims its id from the queue, records the generation
 * counter, and unzips the server file into a temporary folder while a ProgressStream counts bytes
 * into the current State. cancelAllDownloads clears the queue and bumps the generation, which
 * stops waiting tasks from claiming work and makes the running task's stream throw. A finished
 * download replaces the dictionary folder and its metadata under LuceneCache.runExclusive and
 * DictionaryFS.LOCK.
 */
package sk.quabevan.aedict3.dict.download

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.LinkedList
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.search.impl.LuceneCache
import sk.quabevan.aedict.util.Writables

/**
 * Downloads dictionaries from the dictionary server one at a time on a background thread: each zip
 * is unpacked next to its [DictionaryFS.getLocalDir], swapped in while no search runs, and recorded
 * in the local metadata.
 */
class DownloaderService : Closeable {
    /**
     * The thread is a daemon, so a pending download does not keep the JVM alive.
     */
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "Aedict-downloader").apply { isDaemon = true } }
    /** Ids waiting for download, guarded by itself. */
    private val queue = LinkedList<DictionaryID>()
    @Volatile private var state: State? = null
    /** True while a download runs, guarded by [queue]. */
    private var running = false
    /** Bumped by [cancelAllDownloads]; a download started under an older value stops. */
    @Volatile private var generation = 0
    /** Told true when a download is queued and false once the queue has run out; the app keeps its foreground service meanwhile. */
    @Volatile var onBusy: ((Boolean) -> Unit)? = null

    /**
     * Progress of the current (or the last failed) download.
     */
    class State(@JvmField val id: DictionaryID, @JvmField val total: Long) {
        @Volatile @JvmField var downloaded = 0L
        @Volatile @JvmField var errorMsg: String? = null
        fun isError() = errorMsg != null
        /** Percent, 0..100. */
        fun getCompleteness(): Int = if (total <= 0) 0 else (downloaded * 100 / total).coerceIn(0, 100).toInt()
    }

    fun getState(): State? = state

    fun getDownloadQueue(): List<DictionaryID> = synchronized(queue) { ArrayList(queue) }

    /** True while a download runs or waits. */
    val isDownloading: Boolean get() = synchronized(queue) { queue.isNotEmpty() || running }

    /**
     * Queues [ids]; with [force] false a dictionary already present locally is skipped.
     */
    fun downloadAll(ids: Set<DictionaryID>, force: Boolean) = ids.sorted().forEach { download(it, force) }

    fun download(id: DictionaryID, force: Boolean) {
        synchronized(queue) {
            // A duplicate is dropped only while the id still waits. Once its task has claimed it,
            // the id can be queued again.
            if (id in queue) return
            queue += id
        }
        onBusy?.invoke(true)
        executor.execute {
            // null when canceled while waiting
            val gen = synchronized(queue) {
                // Removing the id claims it. If cancelAllDownloads already cleared the queue, the
                // removal fails and the task does nothing. The generation is read under the same
                // lock, so it matches the queue state the task saw.
                if (!queue.remove(id)) null else {
                    running = true
                    generation
                }
            }
            try {
                if (gen != null) run(id, force, gen)
            } finally {
                // Every task, even a canceled one, resets running. Busy ends only when nothing
                // else waits.
                if (synchronized(queue) { running = false; queue.isEmpty() }) onBusy?.invoke(false)
            }
        }
    }

    /** Cancels the downloads and stops the download thread. */
    override fun close() {
        // Canceling first lets the running stream see the new generation. shutdownNow then
        // interrupts the worker and drops unstarted tasks.
        cancelAllDownloads()
        executor.shutdownNow()
    }

    /** Empties the queue and stops the running download. */
    fun cancelAllDownloads() {
        synchronized(queue) {
            // The bump happens under the queue lock. A task either claimed its id before it, and
            // now holds a stale generation, or finds the queue empty.
            generation++
            queue.clear()
        }
        // run() clears state only while it still holds its own State, so it does not overwrite
        // this or a later one.
        state = null
    }

    /** The [ids] not downloaded, or not complete, locally. */
    @Throws(IOException::class)
    fun getMissing(ids: Set<DictionaryID>): Set<DictionaryID> {
        val local = DictionaryFS.loadLocalMeta()
        // An id counts as missing when the local metadata lacks it or its folder fails
        // getErrorMessageIfNotComplete.
        return ids.filter { !local.contains(it) || getErrorMessageIfNotComplete(DictionaryFS.getLocalDir(it)) != null }.toSet()
    }

    private fun run(id: DictionaryID, force: Boolean, gen: Int) {
        var st: State? = null
        // The temporary folder sits beside the final folder in the same parent, which the later
        // renameTo moves into place.
        val tmp = File(DictionaryFS.getLocalDir(id).path + ".tmp")
        try {
            // Returns early when not forced and the dictionary is already complete; the finally
            // block still removes tmp.
            if (!force && id !in getMissing(setOf(id))) return
            // The metadata is fetched from the server on each run. An id the server lacks fails
            // with IOException, which is recorded as the error state.
            val meta = DictionaryFS.downloadMeta(downloadAllowedCommercialDicts())[id]
                    ?: throw IOException("$id is not available on the server")
            st = State(id, meta.indexZipFileSize)
            state = st
            log.info("Downloading $meta from ${DictionaryFS.getRemoteURL(meta)}")
            // Clears leftovers from an earlier interrupted run.
            tmp.deleteRecursively()
            tmp.mkdirs()
            // Bytes are counted before unzipping, so progress measures the compressed size against
            // indexZipFileSize.
            ZipInputStream(ProgressStream(DictionaryFS.getRemoteURL(meta).openStream(), st, gen)).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val target = File(tmp, entry.name)
                    // A zip entry may not point outside the dictionary's folder.
                    if (!target.canonicalPath.startsWith(tmp.canonicalPath + File.separator)) throw IOException("Invalid zip entry ${entry.name}")
                    if (entry.isDirectory) target.mkdirs() else {
                        // An entry can arrive without a preceding directory entry, so its parents
                        // are made here.
                        target.parentFile.mkdirs()
                        target.outputStream().use { zip.copyTo(it) }
                    }
                }
            }
            // No search may read the old files while they are swapped for the new ones.
            LuceneCache.runExclusive {
                synchronized(DictionaryFS.LOCK) {
                    LuceneCache.invalidate()
                    val dir = DictionaryFS.getLocalDir(id)
                    dir.deleteRecursively()
                    if (!tmp.renameTo(dir)) throw IOException("Failed to move $tmp to $dir")
                    Writables.write(DictionaryFS.loadLocalMeta().set(meta), DictionaryFS.getLocalMetaFilename())
                }
            }
            log.info("Downloaded $id")
            // Clears state only if it is still this download's, since a cancel or another download
            // may have replaced it.
            if (state === st) state = null
        } catch (e: CancellationException) {
            log.info("Download of $id canceled")
            if (state === st) state = null
        } catch (e: Exception) {
            log.error("Failed to download $id", e)
            // st is null when the failure came before the State existed, for example from
            // getMissing or downloadMeta. A State with total 0 then carries the message and
            // reports 0 percent.
            if (st == null) st = State(id, 0)
            st.errorMsg = e.message ?: e.toString()
            state = st
        } finally {
            tmp.deleteRecursively()
        }
    }

    /** Counts the bytes read into [state] and stops once the downloads are canceled. */
    private inner class ProgressStream(stream: java.io.InputStream, private val st: State, private val gen: Int) : java.io.FilterInputStream(stream) {
        private fun count(n: Int): Int {
            // Checked on every read, so a cancel is noticed at the next read, even in the middle
            // of an entry.
            if (gen != generation) throw CancellationException()
            if (n > 0) st.downloaded += n
            return n
        }

        override fun read(): Int {
            val c = super.read()
            count(if (c >= 0) 1 else 0)
            return c
        }
        /**
         * End of stream returns -1, which count passes through without adding anything.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int = count(super.read(b, off, len))
    }

    companion object {
        private val log = LoggerFactory.getLogger(DownloaderService::class.java)

        /**
         * The commercial dictionaries the user may download. No purchase in the app unlocks a
         * commercial dictionary, so there are none.
         */
        @JvmStatic
        fun downloadAllowedCommercialDicts(): Set<DictionaryID> = emptySet()

        /** Usable bytes on the file system holding [dir] (or its nearest existing parent). */
        @JvmStatic
        fun getFreeSpace(dir: File): Long {
            var f: File? = dir.absoluteFile
            // Walks up to the nearest existing ancestor: for a missing /a/b/c under an existing
            // /a, the result is /a's usable space. If no ancestor exists, the answer is 0.
            while (f != null && !f.exists()) f = f.parentFile
            return f?.usableSpace ?: 0
        }

        /** Why the unpacked dictionary in [dir] can't be used, or null when it is complete. */
        @JvmStatic
        fun getErrorMessageIfNotComplete(dir: File): String? = when {
            !dir.exists() -> "$dir does not exist"
            !dir.isDirectory -> "$dir is not a directory"
            // list() also returns null on an I/O error, which counts as empty here.
            dir.list().isNullOrEmpty() -> "$dir is empty"
            else -> null
        }
    }
}
