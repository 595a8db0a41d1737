package com.ichi2.anki.api

import android.content.Context
import android.content.pm.PackageManager
import android.util.SparseArray

/*
 * Stand-in for the AnkiDroid add-content API. AnkiDroid is another app (the host of the decks);
 * here its decks, note models and notes are kept in memory for the life of the process, shared
 * by every AddContentApi.
 */

/** A stored note: its id, model, deck, field values and tags. */
class NoteInfo(val id: Long, val modelId: Long, val deckId: Long, val fields: Array<String?>, val tags: Set<String>)

/**
 * No permission is checked here; on recent Android the host app refuses these calls unless its
 * database read/write permission was granted.
 */
class AddContentApi(context: Context) {
    private class Model(val name: String, val fields: Array<String>)

    /** Deck names by id. */
    fun getDeckList(): Map<Long, String> = synchronized(lock) { HashMap(decks) }

    /** Model names by id, of the models that have at least minNumFields fields. */
    fun getModelList(minNumFields: Int): Map<Long, String> = synchronized(lock) {
        models.filterValues { it.fields.size >= minNumFields }.mapValues { it.value.name }
    }

    fun addNewDeck(deckName: String): Long = synchronized(lock) {
        require(deckName.isNotBlank()) { "Blank deck name" }
        (++lastId).also { decks[it] = deckName }
    }

    /** Card names, templates, css, deck and sort field are taken but not kept: only the fields are used here. */
    fun addNewCustomModel(name: String, fields: Array<String>, cards: Array<String>, qfmt: Array<String>, afmt: Array<String>,
                          css: String?, did: Long?, sortf: Int?): Long = synchronized(lock) {
        (++lastId).also { models[it] = Model(name, fields.clone()) }
    }

    fun getFieldList(modelId: Long): Array<String>? = synchronized(lock) { models[modelId]?.fields?.clone() }

    /** Adds one note per fields array; returns how many were added. */
    fun addNotes(modelId: Long, deckId: Long, fieldsList: List<Array<String?>>, tagsList: List<Set<String>>?): Int = synchronized(lock) {
        require(modelId in models && deckId in decks) { "No model $modelId or deck $deckId" }
        fieldsList.forEachIndexed { i, fields ->
            val id = ++lastId
            notes[id] = NoteInfo(id, modelId, deckId, fields.clone(), tagsList?.getOrNull(i).orEmpty())
        }
        fieldsList.size
    }

    /** For each key that is the first field of notes of the model, those notes, at the key's index. */
    fun findDuplicateNotes(modelId: Long, keys: List<String?>): SparseArray<List<NoteInfo>> = synchronized(lock) {
        val result = SparseArray<List<NoteInfo>>()
        keys.forEachIndexed { i, key ->
            val dupes = notes.values.filter { it.modelId == modelId && it.fields.firstOrNull() == key }
            if (dupes.isNotEmpty()) result.put(i, dupes)
        }
        result
    }

    companion object {
        private const val PACKAGE = "com.ichi2.anki"
        private val lock = Any()
        private var lastId = 0L
        private val decks = LinkedHashMap<Long, String>()
        private val models = LinkedHashMap<Long, Model>()
        private val notes = LinkedHashMap<Long, NoteInfo>()

        /** The host app's package name if it is installed, else null. */
        @JvmStatic
        fun getAnkiDroidPackageName(context: Context): String? = try {
            context.packageManager.getPackageInfo(PACKAGE, 0)
            PACKAGE
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
