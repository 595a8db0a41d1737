/*
 * Stores a category's name and its float ordinal, and round-trips them through a Box under the
 * keys "name" and "ordinal". toDB wraps the record, its UUID and the store in a NotepadCatUMN,
 * which keeps the record and swaps in a new copy when the category is renamed.
 */
package sk.quabevan.aedict.userdatastorage.umn

import com.gitlab.galnora.umn.core.UMN
import java.io.Serializable
import java.util.UUID
import sk.quabevan.aedict.userdatastorage.NotepadCategoryDB
import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Unboxable
import sk.quabevan.aedict.util.typedmap.Box

data class NotepadCategoryUMN(val name: String, val ordinal: Float) : Boxable, Serializable {
    override fun box(): Box = Box()
            .putString("name", name)
            .putFloat("ordinal", ordinal)
    companion object : Unboxable<NotepadCategoryUMN> {
        @JvmStatic
        override fun unbox(box: Box) = NotepadCategoryUMN(
                name = box.get("name").string().get(),
                ordinal = box.get("ordinal").floatValue().get()
        )
    }

    fun toDB(id: UUID, umn: UMN): NotepadCategoryDB = NotepadCatUMN(id, this, umn)
}
