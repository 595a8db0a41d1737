/*
 * Callback fired when an entry's metadata, such as its tags, changes.
 */
package sk.quabevan.aedict3.listitems

interface EntryMetaChangedListener {
    fun onEntryMetaChanged()
}
