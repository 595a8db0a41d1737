package sk.quabevan.aedict.userdatastorage.umn

import com.gitlab.galnora.umn.core.IndexingUMN

/**
 * Indexes the SRS documents by their key.
 */
val srsUMNIndex: IndexingUMN.IndexDef<String, SrsDoc, SrsDoc> = IndexingUMN.IndexDef.simple(
        name = "srs",
        keysExstractor = { setOf(it.key) })
