package sk.quabevan.aedict.userdatastorage.umn

import com.gitlab.galnora.umn.core.IndexingUMN
import com.gitlab.galnora.umn.core.MvstoreUMN
import com.gitlab.galnora.umn.sync.Syncer
import com.gitlab.galnora.umn.sync.SyncingUMN
import com.gitlab.galnora.umn.sync.syncing

import java.io.File
import java.util.UUID

import okhttp3.OkHttpClient

import org.h2.mvstore.MVStore
import org.slf4j.LoggerFactory

import sk.quabevan.aedict.userdatastorage.NotepadDB
import sk.quabevan.aedict.userdatastorage.RecentlyViewedDB
import sk.quabevan.aedict.userdatastorage.SrsDB
import sk.quabevan.aedict.userdatastorage.TagsDB
import sk.quabevan.aedict.userdatastorage.UserDataDB
import sk.quabevan.aedict.util.closeQuietly
import sk.quabevan.android.rmrfq

/**
 * Uses UMN to keep all user data. See [UserDataDB] for description of the methods of this class.
 * Don't forget to close this class: it offers the [close] method which closes the local storage
 * and optionally deletes all local files.
 * @property folder the folder to store UMN DB content to.
 * @param umnProxyRemoteProvider gets a remote to the UMN Sync Proxy server via [createUMNProxyClient]. Invoked on demand.
 * @param httpClient a way to access the Internet.
 */
class UserDataUMN(
    private val httpClient: OkHttpClient,
    private val folder: File,
    umnProxyRemoteProvider: () -> UMNProxyRemote
) : UserDataDB {

    private val umn: SyncingUMN

    override val notepad: NotepadDB
    override val tags: TagsDB
    override val srs: SrsDB
    override val recentlyViewed: RecentlyViewedDB

    override fun clear() {
        super.clear()
    }

    override fun copyFrom(other: UserDataDB) {
        super.copyFrom(other)
    }

    init {
        // A relative folder would resolve against the process working directory, which may differ
        // between runs.
        require(folder.isAbsolute) { "folder: $folder must be absolute"}
        val started = System.currentTimeMillis()
        log.info("Opening UMN UserData")
        val store = MVStore.Builder()
            .compress()
            .autoCommitBufferSize(256)
            .fileName(File(folder, "db").absolutePath)
            .open()
        val v1 = MvstoreUMN(store, BoxableSerializer, DocumentTypeEnum)
        val umn2 = IndexingUMN(v1, umnIndices)
        log.info("Migrating UMN to v2")
        // migrate v1 to v2
        v1.migrateV1V2 { id: UUID ->
            when {
                // Order matters: a document found in several indices takes the type of the first
                // match.
                umn2.getIndex(idxCategoryItems).containsValueDocument(id) -> DocumentTypeEnum.NotepadCategoryItem.ordinal
                umn2.getIndex(idxCategories).containsValueDocument(id) -> DocumentTypeEnum.NotepadCategory.ordinal
                umn2.getIndex(rvUMNIndexDef).containsValueDocument(id) -> DocumentTypeEnum.RecentlyViewed.ordinal
                umn2.getIndex(srsUMNIndex).containsValueDocument(id) -> DocumentTypeEnum.SRS.ordinal
                umn2.getIndex(idxTagDoc).containsValueDocument(id) -> DocumentTypeEnum.Tags.ordinal
                else -> throw IllegalArgumentException("$id is not present in any of the indices")
            }.toShort()
        }

        log.info("Enabling sync support")
        // The proxy remote is resolved lazily, each time the sync client is created, not at open
        // time.
        umn = umn2.syncing(
            { createUMNProxyClient(httpClient, umnProxyRemoteProvider()) },
            BoxableSerializer)
        log.info("UMN opened in ${System.currentTimeMillis() - started}ms")
        // All stores share the syncing UMN, so their writes go through sync.
        notepad = NotepadUMN(umn)
        tags = TagsUMN(umn)
        srs = SrsUMN(umn)
        recentlyViewed = RecentlyViewedUMN(umn)
    }

    /**
     * Closes this UMN DB and optionally deletes the [folder] and all files in there (if [delete] was set to true). After this
     * method has been called this instance can no longer be used.
     * @param delete if true, the [folder] and all files in it will be deleted. If false, the files will remain.
     */
    override fun close(delete: Boolean) {
        // Failures on close are swallowed so that deletion of the folder still runs.
        umn.closeQuietly()
        if (delete) {
            folder.rmrfq()
        }
    }

    protected fun finalize() {
        // Fallback for instances never closed explicitly; files are kept.
        close(false)
    }

    override fun toString(): String = "UserDataUMN(folder=$folder)"

    /**
     * listFiles returns null when the folder is missing or unreadable; an empty list is returned
     * then.
     */
    override val files: List<File> get() = folder.listFiles()?.toList() ?: listOf()

    val syncer: Syncer get() = umn.syncer

    companion object {
        private val log = LoggerFactory.getLogger(UserDataUMN::class.java)
    }
}
