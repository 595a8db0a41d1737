package sk.quabevan.aedict.userdatastorage.umn

import com.gitlab.galnora.umn.core.IndexingUMN

/**
 * Indexes the recently-viewed items by the key of their entry.
 */
val rvUMNIndexDef: IndexingUMN.IndexDef<String, RVItemUMN, RVItemUMN> = IndexingUMN.IndexDef.simple(
        name = "rv_entryref",
        keysExstractor = { setOf(RVItemUMN.keyFor(it.ref)) })
