/*
 * Runs the same user-data jobs against each storage type that types() lists. These are notepad
 * categories and entries, the recently viewed list, tags, SRS boxes, and keeping data across a
 * reopen. Before each test, open() closes the store the app opened and creates a fresh UserDataDB
 * for the type; close() releases it afterwards. The top-level helpers give short names for entries
 * and categories, and BackupTest imports word as well.
 */
package sk.quabevan.aedict.userdatastorage

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.dict.Kanjidic2Entry
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.util.EntryTags
import sk.quabevan.aedict3.util.KConfig

/**
 * Gives the reference of a mock JMDict entry with this reading.
 */
internal fun word(reading: String): EntryRef = JMDictEntry.mock(reading).ref
internal fun NotepadDB.names() = categories.map { it.name }
/**
 * Fails when no category, or more than one, has the name.
 */
internal fun NotepadDB.named(name: String) = categories.single { it.name == name }
/**
 * getContent yields pairs of a reference and its entry ID; only the references are kept, in the
 * given sort.
 */
internal fun NotepadCategoryDB.refs(sort: EntryRefSort = EntryRefSort.ByOrdinal) = getContent(sort).map { it.first }

/**
 * The user-data jobs in each storage type the app offers, opened as AedictApp opens it.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
class UserDataDBTest(private val type: KConfig.StorageType) {
    /**
     * Inserted as さ, か, あ, these sort the other way round by reading.
     */
    private val sa = word("さ")
    private val ka = word("か")
    private val a = word("あ")
    /**
     * A kanji entry, so tags and SRS are also tested with something other than a word.
     */
    private val go = EntryRef.of(Kanjidic2Entry.mock(Kanji('語'), 14))
    private lateinit var db: UserDataDB

    @Before
    fun open() {
        // The app opened its own store at start; it is closed so that this one may open the same files.
        AedictApp.getUserData()?.close(false)
        // A new store is opened for the parameter type on the files the app's store used.
        db = type.createUserData()
    }

    @After
    fun close() = db.close(false)

    @Test
    fun notepadCategoriesAreCreatedRenamedReorderedClearedDeletedAndMerged() {
        val n = db.notepad
        // Creates b after the single default category, then c after b.
        n.createCategoryAfter("c", n.createCategoryAfter("b", n.categories.single()))
        assertEquals(listOf(NotepadCategoryDB.DEFAULT_CATEGORY, "b", "c"), n.names())
        n.named("c").renameTo("c2")
        // Moving default after c2 puts it last.
        n.moveCategoryAfter(n.named("default"), n.named("c2"))
        assertEquals(listOf("b", "c2", "default"), n.names())
        // A null target moves c2 to the front.
        n.moveCategoryAfter(n.named("c2"), null)
        assertEquals(listOf("c2", "b", "default"), n.names())
        // a UMN category object keeps the place it was moved to when renamed (a File one stands for its index)
        if (type == KConfig.StorageType.UMN) {
            val b = n.named("b")
            n.moveCategoryAfter(b, n.named("default"))
            b.renameTo("b")
            assertEquals(listOf("c2", "default", "b"), n.names())
            // Puts b back, so both storage types reach c2, b, default before the reverse.
            n.moveCategoryAfter(b, n.named("c2"))
        }
        n.reverseCategoryList()
        assertEquals(listOf("default", "b", "c2"), n.names())
        n.named("b").addEntries(listOf(sa), false)
        // Clearing empties b but keeps the category.
        n.named("b").clear()
        assertEquals(0, n.named("b").size())
        val c2 = n.named("c2")
        c2.delete()
        assertTrue(c2.isDeleted())
        // merged as NotepadActivity merges: copied into the target, then the source is deleted
        n.named("default").addEntries(listOf(ka), false)
        n.named("b").addEntries(listOf(sa), false)
        // Afterwards b holds さ and か; deleting default leaves b alone.
        n.named("b").copyFrom(n.named("default"), false)
        n.named("default").delete()
        assertEquals(listOf("b"), n.names())
        // Compared as a set because the copy's order is not what is asserted.
        assertEquals(setOf(sa, ka), n.named("b").refs().toSet())
    }

    @Test
    fun notepadEntriesAreAddedMovedDeletedAndSortedInEachOrder() {
        val n = db.notepad
        val home = n.categories.single()
        // Each single add counts 1, a second add of か counts 0, and the list stays at three.
        for (e in listOf(sa, ka, a)) assertEquals(1, home.addEntries(listOf(e), true, false))
        assertEquals(0, home.addEntries(listOf(ka), true))
        assertEquals(listOf(sa, ka, a), home.refs(EntryRefSort.ByOrdinal))
        // ByFirstCommonReading orders the entries as あ, か, さ.
        assertEquals(listOf(a, ka, sa), home.refs(EntryRefSort.ByFirstCommonReading))
        // Asked for one entry at position 1 of the sorted list, this gives the middle one, か.
        assertEquals(listOf(ka), home.getContent(1, 1, EntryRefSort.ByFirstCommonReading).map { it.first })
        // moved as MoveToCategory moves: added to the target, then removed from the source by entry ID
        val other = n.createCategoryAfter("other", home)
        other.addEntries(listOf(ka), false)
        // The second value of each pair is the entry ID that remove takes.
        home.remove(setOf(home.getContent().single { it.first == ka }.second))
        // findEntry now lists only the category that holds か.
        assertEquals(listOf(other.id), n.findEntry(ka, true).map { it.id })
        // The first remaining entry is さ, leaving only あ.
        home.remove(setOf(home.getContent().first().second))
        assertEquals(listOf(a), home.refs())
        assertEquals(listOf(ka), n.named("other").refs())
    }

    @Test
    fun recentlyViewedKeepsTheNewestFirstDropsTheOldestAndClears() {
        val rv = db.recentlyViewed
        assertTrue(rv.isEmpty())
        // あ is added twice: the second add moves it to the front without making a duplicate.
        for (e in listOf(a, ka, sa, a)) rv.add(e)
        assertEquals(listOf(a, sa, ka), rv.get())
        // Keeps the two newest entries and drops か.
        rv.preserveNewest(2)
        assertEquals(listOf(a, sa), rv.get())
        if (type == KConfig.StorageType.File) {
            // a copy asked of the file storage is the caller's own
            (AedictApp.getFS().recentlyViewed.get(true) as MutableList<EntryRef>).clear()
            assertEquals(listOf(a, sa), rv.get())
        }
        rv.clear()
        assertTrue(rv.isEmpty())
    }

    @Test
    fun tagsKeepAColourAndRichTextPerEntry() {
        val t = db.tags
        // The span marks characters 0 to 3 as bold.
        val note = SpannedString("bold note", listOf(EntryTags.Tag.Span(EntryTags.SpanType.Bold, 0..3)))
        // One call gives the word and the kanji the same colour and note.
        t.save(listOf(ka, go), 0xff0000, note)
        // The tag is found by reference, by Kanji, and by a list where only one entry is tagged.
        for (tag in listOf(t[ka], t[Kanji('語')], t[listOf(sa, ka)])) {
            assertEquals(0xff0000, tag!!.color)
            assertEquals(note, tag.spannedText)
            assertEquals("bold note", tag.text)
        }
        assertNull(t[sa])
        // Clears only か; the kanji's tag stays until clear().
        t.clearTag(listOf(ka))
        assertNull(t[ka])
        t.clear()
        assertNull(t[go])
    }

    @Test
    fun srsMovesAnEntryUpAndDownTheBoxes() {
        val srs = db.srs
        assertEquals(0, srs.getBoxFor(ka).toInt())
        // From box 0 the first right guess gives box 2, each later one adds 1, and box 5 is the
        // top.
        assertEquals(listOf(2, 3, 4, 5, 5), (1..5).map { srs.guess(ka, true); srs.getBoxFor(ka).toInt() })
        srs.guess(ka, false)
        // A wrong guess drops the entry from box 5 to box 1.
        assertEquals(1, srs.getBoxFor(ka).toInt())
        srs.guess(go, true)
        // One byte per kanji: 語 was guessed once, and 五 was never guessed, so it stays 0.
        assertArrayEquals(byteArrayOf(2, 0), srs.getBoxesFor(listOf(Kanji('語'), Kanji('五'))))
        srs.clear()
        assertEquals(0, srs.getBoxFor(ka).toInt())
    }

    @Test
    fun dataSurvivesClosingAndReopening() {
        // One change in each of the four stores before the close.
        db.notepad.createCategoryAfter("kept", null).addEntries(listOf(ka), false)
        db.recentlyViewed.add(sa)
        db.tags.save(listOf(ka), 1, null)
        db.srs.guess(ka, true)
        db.close(false)
        // the file storage reads its files again, as after onLowMemory
        AedictApp.getFS().invalidateCache()
        db = type.createUserData()
        assertEquals(listOf(ka), db.notepad.named("kept").refs())
        assertEquals(listOf(sa), db.recentlyViewed.get())
        assertEquals(1, db.tags[ka]!!.color)
        // Box 2 after one right guess, as in the SRS test.
        assertEquals(2, db.srs.getBoxFor(ka).toInt())
    }

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun types() = listOf(arrayOf<Any>(KConfig.StorageType.File), arrayOf<Any>(KConfig.StorageType.UMN))
    }
}
