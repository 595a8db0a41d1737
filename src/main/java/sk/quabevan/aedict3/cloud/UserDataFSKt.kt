@file:JvmName("UserDataFSKt")

package sk.quabevan.aedict3.cloud

import sk.quabevan.aedict.userdatastorage.NotepadCategoryDB

/**
 * Index of a category; the category must be a [NotepadCategoryFS].
 */
@get:JvmSynthetic
internal val NotepadCategoryDB.index: Int get() = (this as NotepadCategoryFS).index
