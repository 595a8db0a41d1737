/*
 * Holds one entry placed in a category: the owning category's UUID, a float ordinal used for
 * ordering, and the entry ref. box writes three named fields and unbox reads the same names back
 * with get(), so a key renamed on one side must be renamed on the other for stored items to load.
 */
package sk.quabevan.aedict.userdatastorage.umn

import java.io.Serializable
import java.util.UUID
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.getJapaneseOneLiner
import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Unboxable
import sk.quabevan.aedict.util.typedmap.Box

class NotepadCategoryItemUMN(val ownerCategoryId: UUID, val ordinal: Float, val entry: EntryRef) : Serializable, Boxable {
    override fun box(): Box = Box()
            .putUUID("ownerCategoryId", ownerCategoryId)
            .putFloat("ordinal", ordinal)
            .putBoxable("entry", entry)
    companion object : Unboxable<NotepadCategoryItemUMN> {
        @JvmStatic
        override fun unbox(box: Box) = NotepadCategoryItemUMN(
                ownerCategoryId = box.get("ownerCategoryId").uuid().get(),
                ordinal = box.get("ordinal").floatValue().get(),
                entry = box.get("entry").boxable(EntryRef::class.java).get()
        )
    }

    override fun toString(): String {
        return "catitem(cat=$ownerCategoryId, ord=$ordinal entry=${entry.getJapaneseOneLiner()}"
    }
}
