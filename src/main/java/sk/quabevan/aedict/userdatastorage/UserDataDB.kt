package sk.quabevan.aedict.userdatastorage

import java.io.File

import org.slf4j.LoggerFactory

import sk.quabevan.aedict.util.timing

/**
 * Groups the notepad, SRS, recently viewed and tags stores with their backing files. clear()
 * empties each of the four stores. copyFrom() moves another instance's data in the order notepad,
 * recently viewed, SRS, tags. SRS and tags are copied from exported snapshots; the other two are
 * copied straight from the other instance's stores.
 */
interface UserDataDB {
    val notepad : NotepadDB
    val srs : SrsDB
    val recentlyViewed : RecentlyViewedDB
    val tags : TagsDB
    val files : List<File>

    fun close(delete: Boolean)
    fun clear() {
        notepad.clear()
        recentlyViewed.clear()
        srs.clear()
        tags.clear()
    }

    fun copyFrom(other: UserDataDB) {
        val log = LoggerFactory.getLogger(UserDataDB::class.java)
        // Each mark names the next phase, so the timing block logs how long each store takes to
        // copy.
        timing(log, "Migrate data to CBL") {
            mark("Notepad")
            notepad.copyFrom(other.notepad)
            log.debug("Migrated notepad to DB")

            mark("RecentlyViewed")
            recentlyViewed.copyFrom(other.recentlyViewed)
            log.debug("Migrated recently viewed to DB")

            mark("SRS")
            srs.copyFrom(other.srs.export())
            log.debug("Migrated SRS to DB")

            mark("Tags")
            tags.copyFrom(other.tags.export())
        }
    }
}
