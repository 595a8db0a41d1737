/*
 * Index key that orders entries inside their owning category by a floating-point ordinal, with a
 * range helper for one category.
 */
package sk.quabevan.aedict.userdatastorage.umn

import com.gitlab.galnora.umn.core.For
import java.io.Serializable
import java.util.UUID
import kotlin.comparisons.compareValuesBy

data class IdxCategoryOrdinal(
    val ownerCategoryId: UUID,
    val ordinal: Float
) : Serializable, Comparable<IdxCategoryOrdinal> {
    /**
     * Comparing the category id before the ordinal keeps each category's entries contiguous; for
     * example (c, 1.0f) sorts before (c, 1.5f).
     */
    override fun compareTo(other: IdxCategoryOrdinal): Int = compareValuesBy(this, other,
            { it.ownerCategoryId }, { it.ordinal })

    companion object {
        // The infinite bounds make this inclusive range take in every finite ordinal of the given
        // category and nothing from other categories.
        fun allFromCategory(ownerCategoryId: UUID): For.KeyRange<IdxCategoryOrdinal> =
                For.KeyRange(IdxCategoryOrdinal(ownerCategoryId, Float.NEGATIVE_INFINITY)..
                        IdxCategoryOrdinal(ownerCategoryId, Float.POSITIVE_INFINITY))
    }
}
