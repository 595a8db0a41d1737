/*
 * Picks a random notepad entry by choosing a random non-empty category, then a random position
 * within it.
 */
@file:JvmName("AedictNotificationKt")

package sk.quabevan.aedict3

import java.util.Random
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.NotepadDB
import sk.quabevan.aedict.userdatastorage.isEmpty

fun NotepadDB.getRandomEntry(): EntryRef? {
    val rand = Random()
    val sti = categories.filterNot { it.isEmpty }
    // The result is null when every category is empty.
    if (sti.isEmpty()) return null
    val lc = sti.let { it[rand.nextInt(it.size)] }
    val sz = lc.size()
    if (sz == 0) return null
    val listIndex = rand.nextInt(sz)
    return lc.getContent(listIndex, 1)[0].first
}
