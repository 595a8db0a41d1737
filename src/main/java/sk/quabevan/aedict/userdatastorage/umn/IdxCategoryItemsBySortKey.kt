/*
 * Index key for items grouped by their owning category and ordered inside it by a text sort key,
 * with a range helper for one category.
 */
package sk.quabevan.aedict.userdatastorage.umn

import com.gitlab.galnora.umn.core.For
import java.io.Serializable
import java.util.UUID
import kotlin.comparisons.compareValuesBy

data class IdxCategoryItemsBySortKey(
    val ownerCategoryId: UUID,
    val sortKey: String
) : Serializable, Comparable<IdxCategoryItemsBySortKey> {
    /**
     * The category id is compared first, so keys of one category stay together, and ties fall to
     * sortKey; for example (c, "a") sorts before (c, "b").
     */
    override fun compareTo(other: IdxCategoryItemsBySortKey): Int = compareValuesBy(this, other,
        { it.ownerCategoryId }, { it.sortKey })

    companion object {
        fun allFromCategory(ownerCategoryId: UUID): For.KeyRange<IdxCategoryItemsBySortKey> =
            For.KeyRange(IdxCategoryItemsBySortKey(ownerCategoryId, "")..
                IdxCategoryItemsBySortKey(ownerCategoryId, "\uffff"))
    }
}
