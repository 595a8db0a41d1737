/*
 * Holds one recently visited entry together with its ordinal. It converts to and from a Box under
 * the keys ordinal and ref.
 */
package sk.quabevan.aedict.userdatastorage.umn

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.getJapaneseOneLiner
import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Unboxable
import sk.quabevan.aedict.util.typedmap.Box

//
// Recently visited entries
//
data class RVItemUMN(var ordinal: Int, var ref: EntryRef) : Boxable, Comparable<RVItemUMN> {
    override fun box(): Box = Box().putInt("ordinal", ordinal).putBoxable("ref", ref)

    /**
     * The comparison is negated, so items with higher ordinals sort first.
     */
    override fun compareTo(other: RVItemUMN) = -ordinal.compareTo(other.ordinal)

    override fun toString(): String = "rvitem{$ordinal/${ref.getJapaneseOneLiner()}"

    companion object : Unboxable<RVItemUMN> {
        @JvmStatic
        override fun unbox(box: Box): RVItemUMN {
            val ordinal: Int = box.get("ordinal").integer().get()
            val ref: EntryRef = box.get("ref").boxable(EntryRef::class.java).get()
            return RVItemUMN(ordinal, ref)
        }

        /**
         * Builds a key from the entry's kanjis followed by its readings, joined by commas.
         */
        fun keyFor(ref: EntryRef): String =
            ref.kanjis.plus(ref.readings).joinToString(",")
    }
}
