package sk.quabevan.aedict.search.impl

import java.io.Closeable
import java.io.IOException
import java.lang.ref.SoftReference
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlin.concurrent.write

import org.apache.lucene.search.Sort
import org.slf4j.LoggerFactory

import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.search.lucene.DBQuery
import sk.quabevan.aedict.search.lucene.ISearchUtils
import sk.quabevan.aedict.search.lucene.LuceneSearchUtils
import sk.quabevan.aedict.util.Boxable

/**
 * Privides [ISearchUtils] safely accross various [DictionaryMeta.DictionaryID]s. The underlying instances are cached
 * as [SoftReference] so that they are used if plenty of heap is available, but thrown by the GC if the heap space gets exhausted.
 *
 * Backed by [DictionaryFS]
 */
object LuceneCache : Closeable {
    private val log = LoggerFactory.getLogger(LuceneCache::class.java)

    /**
     * Guarded by lock; entries may read back null after the GC clears a soft reference, and are
     * then rebuilt.
     */
    private val cache = HashMap<DictionaryID, SoftReference<LuceneSearchUtils>>()
    /**
     * Once set it never resets; a closed cache rejects further lookups.
     */
    private val closed = AtomicBoolean()

    @Throws(IOException::class)
    fun getJMDict(dict: DictionaryID): EdictSearch {
        val list = DictionaryFS.loadLocalMeta()
        // Fails with the list of locally available dictionaries to show what was found instead.
        val meta = list[dict] ?: throw IllegalStateException("The dictionary $dict is not available locally; available dictionaries: $list")
        return EdictSearch(meta, get(dict))
    }

    operator fun get(dict: DictionaryID): ISearchUtils {
        return object: ISearchUtils {

            override fun <T: Boxable> search(query: DBQuery, resultClass: Class<T>, maxResults: Int, sort: Sort?, canceled: AtomicBoolean): List<T> {

                // getLocked returns with the read lock held; the finally below releases it
                // whatever the search does.
                val utils = getLocked(dict)
                try {
                    return utils.search(query, resultClass, maxResults, sort, canceled)
                } finally {
                    lock.readLock().unlock()
                }
            }
        };
    }

    private val lock = ReentrantReadWriteLock()

    private fun checkNotClosed() {
        check(!closed.get()) { "Invalid state: closed" }
    }

    /**
     * Returns the cached instance; on success the read lock stays held and must be released by the caller.
     */
    internal fun getLocked(dict: DictionaryID): LuceneSearchUtils {
        checkNotClosed()
        // The read lock from withLock is released on return, so the also below takes it again for
        // the caller.
        lock.readLock().withLock {
            return (cache.get(dict)?.get()
                ?: run {
                    lock.write {
                        // Checked again under the write lock, since another thread may have built
                        // the instance in between.
                        val previous = cache.get(dict)?.get()
                        if (previous != null) {
                            previous
                        } else {
                            val utils = LuceneSearchUtils(dict, DictionaryFS.getLocalDir(dict))
                            cache.set(dict, SoftReference(utils))
                            utils
                        }
                    }
                }).also { lock.readLock().lock() }
        }
    }

    /**
     * Runs the block with no search in progress and none able to start until it returns.
     */
    fun runExclusive(block: () -> Unit) {
        lock.write {
            block()
        }
    }

    /**
     * Closes all [LuceneSearchUtils] instances so that dictionary instances can be updated,
     * e.g. if [DictionaryFS] is updated.
     */
    fun invalidate() {
        checkNotClosed()
        invalidateAlways()
    }

    private fun invalidateAlways() = lock.write {
        for (ref in cache.values) {
            // use closes each live instance; already collected ones are skipped.
            ref.get()?.use { }
        }
        cache.clear()
        // The GC request and short pause give cleared, unclosed instances a chance to be finalized
        // before callers proceed.
        System.gc()
        try {
            Thread.sleep(200)
        } catch (e: InterruptedException) {
            // ignored
        }
        log.info("All LuceneSearchUtils should now be closed, the LuceneCache has been invalidated")
    }

    override fun close() {
        // getAndSet makes close idempotent: only the first call invalidates.
        if (!closed.getAndSet(true)) {
            invalidateAlways()
        }
    }
}
