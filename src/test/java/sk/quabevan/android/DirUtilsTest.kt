/*
 * Tests the File extensions for deleting and creating directories. rmrf must delete a whole tree,
 * including a symbolic link into another folder, without touching what the link points to, and
 * must not fail when run again. mkdirp and rmf throw IOException when they cannot do their job,
 * and rmf on a missing file is not an error.
 */
package sk.quabevan.android

import java.io.File
import java.io.IOException
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DirUtilsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun rmrfDeletesTheTreeButNotWhatALinkInItPointsTo() {
        val outside = tmp.newFolder("outside")
        File(outside, "keep").writeText("k")
        val dir = File(tmp.root, "dir")
        File(dir, "sub").mkdirp()
        File(dir, "sub/f").writeText("x")
        // The link points outside the tree being deleted.
        Files.createSymbolicLink(File(dir, "sub/link").toPath(), outside.toPath())

        dir.rmrf()
        assertFalse(dir.exists())
        // The target of the link keeps its content, so rmrf did not follow the link.
        assertEquals("k", File(outside, "keep").readText())
        // Calling rmrf on a tree that is already gone does not throw.
        dir.rmrf()
    }

    @Test
    fun whatCannotBeDoneThrows() {
        val file = tmp.newFile("file")
        // A directory cannot be made under a plain file.
        assertThrows(IOException::class.java) { File(file, "sub").mkdirp() }
        val full = tmp.newFolder("full")
        File(full, "f").writeText("x")
        // rmf does not delete a folder that still has content.
        assertThrows(IOException::class.java) { full.rmf() }
        // rmf on a file that does not exist does not throw.
        File(tmp.root, "missing").rmf()
    }
}
