@file:JvmName("NotepadUMNKt")

package sk.quabevan.aedict.userdatastorage.umn

import com.gitlab.galnora.umn.core.IndexingUMN

import sk.quabevan.aedict.userdatastorage.EntryRefSort
import sk.quabevan.aedict.userdatastorage.NotepadCategoryDB
import sk.quabevan.aedict.userdatastorage.keys

/**
 * Indexes the categories by [NotepadCategoryUMN.ordinal].
 */
val idxCategories = IndexingUMN.IndexDef.simple("n_cat", { s: NotepadCategoryUMN -> setOf(s.ordinal) }, NotepadCategoryUMN::class)

/** Facade getter for the category ordinal. */
internal val NotepadCategoryDB.ordinal: Float get() = (this as NotepadCatUMN).cat.ordinal

/**
 * Indexes the category items by the owning category id and by [NotepadCategoryItemUMN.ordinal].
 */
val idxCategoryItems =
    IndexingUMN.IndexDef.simple("n_cat_items", { s: NotepadCategoryItemUMN -> setOf(IdxCategoryOrdinal(s.ownerCategoryId, s.ordinal)) }, NotepadCategoryItemUMN::class)

/**
 * Indexes the category items by the owning category id and by the
 * [EntryRefSort.ByFirstCommonReading] sort key of the item's entry.
 */
val idxCategoryItemsByFCR = IndexingUMN.IndexDef.simple("n_cat_items2", { s: NotepadCategoryItemUMN -> setOf(IdxCategoryItemsBySortKey(s.ownerCategoryId, EntryRefSort.ByFirstCommonReading.getSortKey(s.entry))) }, NotepadCategoryItemUMN::class)

/**
 * Maps the keys of the entries stored in category items to the category owning the item.
 */
val idxEntryRefKeyToCategory = IndexingUMN.IndexDef<String, NotepadCategoryItemUMN, NotepadCategoryUMN>("n_key_to_cat",
    { s -> s.entry.keys }, NotepadCategoryItemUMN::class, NotepadCategoryUMN::class, { _, item -> item.ownerCategoryId })
