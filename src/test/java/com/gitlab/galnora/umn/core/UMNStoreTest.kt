/*
 * Checks the document store contract on the in-memory and MVStore backends. It also checks that
 * documents and utility maps survive reopening a file-backed MVStore, and that migrateV1V2 moves
 * old records. A shared scenario covers create, find, update, delete and the ordered utility maps.
 */
package com.gitlab.galnora.umn.core

import java.io.File
import java.util.UUID
import org.h2.mvstore.MVStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class UMNStoreTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun storeFindUpdateDelete(umn: UMN) {
        val id = umn.create(Doc("a"))
        assertEquals(Doc("a"), umn.find(id, Doc::class))
        // Creating under an id that is already taken returns false, so an id keeps a single
        // document.
        assertFalse(umn.create(Doc("clash"), id))
        umn.update(id, Doc("b"))
        assertEquals(Doc("b"), umn[id, Doc::class])
        assertEquals(listOf(id), umn.sequenceOfIDs.toList())
        umn.delete(id)
        assertNull(umn.find(id, Doc::class))
        assertTrue(umn.isEmpty())
        // Updating an id that no longer exists throws IllegalArgumentException instead of creating
        // the document.
        assertThrows(IllegalArgumentException::class.java) { umn.update(id, Doc("c")) }

        val map = umn.openUtilityMap<String, Int>("m")
        listOf("miso", "tea", "rice", "ume").forEachIndexed { i, k -> map.put(k, i) }
        // Putting null removes the key, so tea drops out of both the keys and the values below.
        map.put("tea", null)
        // Keys iterate in sorted order, not in insertion order.
        assertEquals(listOf("miso", "rice", "ume"), map.keyIterator().toList())
        assertEquals(listOf(0, 2, 3), map.values().asSequence().toList())
        assertEquals(listOf("rice", "ume"), map.keyIterator("p".."v").toList())
        // keyPage takes positions: after the removal the keys are miso at 0, rice at 1 and ume at
        // 2, so 2..9 gives ume alone and positions past the end are ignored.
        assertEquals(listOf("ume"), map.keyPage(2..9))
        // lowerKey returns the greatest key strictly below the one given.
        assertEquals("rice", map.lowerKey("ume"))
    }

    @Test
    fun inMemoryStoresFindsUpdatesAndDeletes() = storeFindUpdateDelete(InMemoryUMN(DocTypes, JavaDocumentSerializer))

    @Test
    fun mvstoreKeepsDocumentsAfterReopen() {
        val file = File(tmp.root, "db").path
        // Each call opens a new store on the same file, so the second block sees only what the
        // first one stored before use closed it.
        fun open() = MvstoreUMN(MVStore.Builder().fileName(file).open(), JavaDocumentSerializer, DocTypes)
        val id = UUID.randomUUID()
        open().use {
            storeFindUpdateDelete(it)
            it.create(Doc("kept"), id)
            it.openUtilityMap<String, Long>("u").put("k", 7L)
        }
        open().use {
            assertEquals(Doc("kept"), it.find(id, Doc::class))
            assertEquals(7L, it.openUtilityMap<String, Long>("u").find("k"))
        }
    }

    @Test
    fun migrateV1V2AddsTheTypeToOldDocuments() {
        val store = MVStore.open(null)
        val id = UUID.randomUUID()
        // Puts a bare serialized document with no type id straight into the ROOT map, keyed by its
        // UUID.
        store.openMap<UUID, ByteArray>("ROOT")[id] = serializeData { JavaDocumentSerializer.serialize(Doc("old"), it) }
        val umn = MvstoreUMN(store, JavaDocumentSerializer, DocTypes)
        // The lambda gives type id 1 to every record it migrates.
        umn.migrateV1V2 { 1 }
        assertEquals(Doc("old"), umn.find(id, Doc::class))
        // The document is still found by its old id, and ROOT is empty, so the record was moved
        // rather than copied.
        assertTrue(store.openMap<UUID, ByteArray>("ROOT").isEmpty())
    }
}
