/*
 * Declares the index that looks up tag documents by their key, plus a helper that merges entry
 * refs' keys.
 */
package sk.quabevan.aedict.userdatastorage.umn

import com.gitlab.galnora.umn.core.IndexingUMN

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.keys

/**
 * Indexes tags by the [TagDoc.key].
 */
val idxTagDoc: IndexingUMN.IndexDef<String, TagDoc, TagDoc> =
    IndexingUMN.IndexDef.simple("tags", { doc: TagDoc -> setOf(doc.key) }, TagDoc::class)

/**
 * Keys shared by several refs appear once.
 */
internal fun keysOf(refs: Iterable<EntryRef>): Set<String> = refs.flatMap{it.keys}.toSet()
