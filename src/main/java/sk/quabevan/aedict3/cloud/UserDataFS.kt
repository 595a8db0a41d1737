/*
 * Combines the file-backed notepad, tags, SRS and recently-viewed stores into one UserDataDB.
 * clear and copyFrom use the interface's default behaviour, and close clears data only when asked
 * to delete.
 */
package sk.quabevan.aedict3.cloud

import java.io.File

import sk.quabevan.aedict.userdatastorage.NotepadDB
import sk.quabevan.aedict.userdatastorage.RecentlyViewedDB
import sk.quabevan.aedict.userdatastorage.SrsDB
import sk.quabevan.aedict.userdatastorage.TagsDB
import sk.quabevan.aedict.userdatastorage.UserDataDB

/**
 * @see Synchronizer
 */
object UserDataFS : UserDataDB {
    override val notepad: NotepadDB = NotepadFS
    override val tags: TagsDB = TagsFS
    override val srs: SrsDB = SrsFS
    override val recentlyViewed: RecentlyViewedDB = RecentlyViewedFS

    override fun clear() {
        super.clear()
    }

    override fun copyFrom(other: UserDataDB) {
        super.copyFrom(other)
    }

    override fun close(delete: Boolean) {
        if (delete) {
            clear()
        }
    }

    /**
     * Lists the local file for each UserFile value and leaves out any that do not exist on disk
     * yet.
     */
    override val files: List<File>
        get() = UserFile.values().map { FileStorage.getLocalFile(it) }.filter { it.exists() }
}
