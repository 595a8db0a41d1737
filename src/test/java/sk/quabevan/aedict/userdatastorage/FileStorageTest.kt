/*
 * Checks that the file storage refuses to save tags over a tags file it could not read. The bytes
 * on disk are kept rather than overwritten by the next edit.
 */
package sk.quabevan.aedict.userdatastorage

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.cloud.FileStorage
import sk.quabevan.aedict3.cloud.UserFile
import sk.quabevan.aedict3.util.KConfig

/**
 * The File storage's own rules, beside the jobs in [UserDataDBTest].
 */
@RunWith(RobolectricTestRunner::class)
class FileStorageTest {
    @Test
    fun aTagsFileThatFailsToLoadIsNotReplacedByTheNextEdit() {
        val file = FileStorage.getLocalFile(UserFile.Tags)
        file.parentFile!!.mkdirs()
        // Bytes that the tags loader fails on.
        val stored = byteArrayOf(1, 2, 3)
        file.writeBytes(stored)
        // Drops cached data, so the storage created next reads the file just written.
        AedictApp.getFS().invalidateCache()
        val tags = KConfig.StorageType.File.createUserData().tags
        // The save fails with an exception instead of writing a fresh tags file.
        assertThrows(RuntimeException::class.java) { tags.save(listOf(word("か")), 1, null) }
        // The bytes on disk are exactly those written before.
        assertArrayEquals(stored, file.readBytes())
    }
}
