/*
 * Lets code test whether an entry ref is the built-in hodor entry.
 */
@file:JvmName("HodorQueryKt")

package sk.quabevan.aedict.search

import sk.quabevan.aedict.dict.EntryRef

/**
 * A missing dictionary entry gives false.
 */
fun EntryRef.isHodor():Boolean = jmDictEntry?.kanjis?.isHodor() == true
/**
 * True only when exactly one kanji form exists and it passes HodorQuery.isHodor.
 */
private fun Collection<String>.isHodor()= size==1 && HodorQuery.isHodor(this.first())
