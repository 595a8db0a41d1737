/*
 * Wraps a Couchbase Lite document that holds one recently viewed entry. The ordinal and lookup key
 * live in the document properties, and the entry reference itself is kept boxed as a binary
 * attachment named "ref". create writes both into one revision, and ref reads the attachment back.
 */
package sk.quabevan.aedict.userdatastorage.couchbaselite

import com.couchbase.lite.Document
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.util.Boxables
import sk.quabevan.aedict.util.boxToBytes
import sk.quabevan.aedict.util.typedmap.internalJava

class RVItemCBL(doc: Document, userId: String?) : Doc(doc, userId), Comparable<RVItemCBL> {

    companion object {
        const val TYPE = "rvitem"

        /**
         * Joins the kanjis and then the readings with commas, so kanjis ["日本"] and readings
         * ["にほん", "にっぽん"] give "日本,にほん,にっぽん".
         */
        fun keyFor(ref: EntryRef): String {
            return (ref.kanjis + ref.readings).joinToString(",")
        }
    }

    var ordinal: Int by ConvertingProperty(Int::class.internalJava, props)
    var key: String by props
    val ref: EntryRef
        get() = doc.currentRevision.getAttachment("ref")!!.content.use {
            Boxables.read(EntryRef::class.java, it)
        }

    fun create(ref: EntryRef) {
        doc.update {
            key = keyFor(ref)
            // The key must be assigned before the copy so that it reaches the saved revision;
            // returning true commits it.
            it.properties.putAll(props)
            it.setAttachment("ref", "application/octet-stream", ref.boxToBytes().inputStream())
            true
        }
    }

    override val type: String
        get() = TYPE

    override fun compareTo(other: RVItemCBL): Int {
        // Negated so that a higher ordinal sorts first, which puts the newest item ahead.
        return -ordinal.compareTo(other.ordinal)
    }
}
