/*
 * Merges the keys of all given entry refs into one set, without duplicates.
 */
@file:JvmName("TagsCBLKt")

package sk.quabevan.aedict.userdatastorage.couchbaselite

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.keys

val Iterable<EntryRef>.keys: Set<String>
    get() = flatMap { it.keys }.toSet()
