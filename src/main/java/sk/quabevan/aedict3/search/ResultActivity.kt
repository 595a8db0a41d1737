package sk.quabevan.aedict3.search

import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.util.LoaderEx

/**
 * Converts the entry list into loadable items: the entry references, with each entry info tagged by its index.
 */
fun List<EntryInfo>.toLoadableItems(): LoaderEx.LoadableItems<EntryRef, EntryInfo> =
        LoaderEx.LoadableItems(map { it.ref }, withIndex().associate { it.index to it.value })
