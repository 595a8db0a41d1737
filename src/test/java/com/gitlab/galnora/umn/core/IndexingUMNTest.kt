/*
 * Runs one scenario of index queries against an in-memory base and an MVStore-backed base, each
 * wrapped in IndexingUMN with a single index on the documents' tags. Three documents are created,
 * every kind of For is queried, and then an update and a delete show the index following changes.
 */
package com.gitlab.galnora.umn.core

import org.h2.mvstore.MVStore
import org.junit.Assert.assertEquals
import org.junit.Test

class IndexingUMNTest {
    /**
     * Each tag of a document becomes its own key, so a is listed under both tea and miso.
     */
    private val byTag = IndexingUMN.IndexDef.simple("tag", { d: Doc -> d.tags }, Doc::class)

    private fun queries(base: UMN) {
        val umn = IndexingUMN(base, setOf(byTag))
        val idx = umn.getIndex(byTag)
        val a = umn.create(Doc("a", setOf("tea", "miso")))
        val b = umn.create(Doc("b", setOf("tea")))
        val c = umn.create(Doc("c", setOf("ume")))

        // Ids come back in creation order, and a appears only once even though it is under two
        // keys.
        assertEquals(listOf(a, b, c), idx.findAllIDs(For.all()).toList())
        assertEquals(mapOf(a to Doc("a", setOf("tea", "miso")), b to Doc("b", setOf("tea"))), idx.findAllDocs(For.Key("tea")))
        assertEquals(listOf(a, b, c), idx.findAllIDs(For.KeySet(setOf("ume", "tea", "rice"))).toList())
        // The range "n".."tz" covers tea but not miso or ume, so only a and b match.
        assertEquals(listOf(a, b), idx.findAllIDs(For.KeyRange("n".."tz")).toList())
        assertEquals(setOf<Any>(), idx.findAllIDs(For.KeySet(setOf())))
        assertEquals(a, idx.findFirstID(For.all()))
        assertEquals(c, idx.findLastID(For.all()))
        assertEquals(a, idx.findLastDoc(For.KeyRange("a".."tz"))?.first)
        assertEquals(3, idx.getCount(For.all()))
        assertEquals(2, idx.getCount(For.Key("tea")))
        assertEquals(listOf("miso", "tea", "ume"), idx.keySequence(For.all()).toList())
        assertEquals(listOf("ume"), idx.keySequence(For.KeySet(setOf("ume", "rice"))).toList())
        // Pages are inclusive position ranges counted from 0; the tea matches are a at 0 and b at
        // 1, so 1..1 keeps only b.
        assertEquals(setOf(b), idx.findAllIDsPaged(For.Key("tea"), 1..1))
        // The range matches a and b under tea and c under ume; positions 1..5 drop a.
        assertEquals(setOf(b, c), idx.findAllDocsPaged(For.KeyRange("tea".."ume"), 1..5).keys)
        // Keys are miso, tea and ume, so positions 1..5 skip miso.
        assertEquals(listOf("tea", "ume"), idx.keyLoader().fetch(null, listOf(), 1L..5L))
        assertEquals(3L, idx.keyLoader().getCount(null))

        umn.update(b, Doc("b", setOf("ume")))
        assertEquals(listOf(a), idx.findAllIDs(For.Key("tea")).toList())
        // The result is c, b rather than the creation order b, c, because b entered the ume key
        // only with the update.
        assertEquals(listOf(c, b), idx.findAllIDs(For.Key("ume")).toList())
        umn.delete(a)
        assertEquals(listOf("ume"), idx.keySequence(For.all()).toList())
        // size counts documents, b and c, not keys: only ume is left as a key.
        assertEquals(2, idx.size)
    }

    @Test
    fun inMemoryIndexAnswersEachKindOfFor() = queries(InMemoryUMN(DocTypes, JavaDocumentSerializer))

    @Test
    fun mvstoreIndexAnswersEachKindOfFor() = queries(MvstoreUMN(MVStore.open(null), JavaDocumentSerializer, DocTypes))
}
