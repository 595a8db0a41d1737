/*
 * A text value with spans over parts of it. The constructor rejects any span whose start or end
 * lies past the end of the string. It can be written to and read back from a Box under the keys
 * "string" and "spans".
 */
package sk.quabevan.aedict.userdatastorage

import java.io.Serializable

import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Unboxable
import sk.quabevan.aedict.util.typedmap.Box
import sk.quabevan.aedict3.util.EntryTags.Tag.Span

/**
 * Represents a {@link String} with spans on its parts.
 */
data class SpannedString(val string: String, val spans: List<Span>) : Serializable, Boxable {

    init {
        // Spans are checked only against the string length. For "abc" (length 3) a span ending at
        // 3 passes and one ending at 4 throws; an empty span list always passes.
        if (!spans.all{it.start <= string.length && it.end <= string.length})
            throw IllegalArgumentException("Some of the spans $spans span over the string '$string'")
    }

    companion object : Unboxable<SpannedString> {
        @JvmStatic
        override fun unbox(box: Box): SpannedString {
            // This reads the same keys that box() writes, so a value read back from a Box goes
            // through the span check in init again.
            return SpannedString(
                box.get("string").string().get(),
                box.get("spans").listOf(Span::class.java).get()
            )
        }
    }

    override fun box(): Box {
        return Box().putString("string", string).putListOfBoxables("spans", spans)
    }

    override fun toString(): String {
        return "$string:$spans"
    }
}
