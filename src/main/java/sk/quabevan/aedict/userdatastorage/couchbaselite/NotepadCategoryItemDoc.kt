/*
 * Keeps one notepad entry in a Couchbase Lite document. The owning category id and the ordinal
 * live in the document properties, and the EntryRef itself is stored as a binary "ref" attachment.
 * Items order among themselves by ordinal.
 */
package sk.quabevan.aedict.userdatastorage.couchbaselite

import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.Document
import java.io.ByteArrayInputStream
import java.io.IOException
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.util.Boxables
import sk.quabevan.aedict.util.boxToBytes
import sk.quabevan.aedict.util.typedmap.internalJava

internal class NotepadCategoryItemDoc(doc: Document, userId: String?) : Doc(doc, userId),
    Comparable<NotepadCategoryItemDoc> {
    var ownerCategoryId: String by props
    var ordinal: Float by ConvertingProperty(Float::class.internalJava, props)

    override fun compareTo(other: NotepadCategoryItemDoc) = ordinal.compareTo(other.ordinal)

    override val type: String
        get() = TYPE

    val entryRef: EntryRef
        @Throws(CouchbaseLiteException::class, IOException::class)
        get() {
            // The !! throws if the item was never saved with a ref.
            val ref = doc.currentRevision.getAttachment("ref")!!
            return ref.content.use {
                Boxables.read(EntryRef::class.java, it) as EntryRef
            }
        }

    /**
     * Writes the properties in a new revision. A non-null ref also replaces the "ref" attachment;
     * with null, the existing attachment is left as it is.
     */
    fun save(ref: EntryRef? = null) {
        doc.update {
            it.properties.putAll(props)
            if (ref != null) {
                val bs = ref.boxToBytes()
                it.setAttachment("ref", "application/octet-stream", ByteArrayInputStream(bs))
            }
            true
        }
    }


    companion object {
        const val TYPE = "nci"
    }
}
