package sk.quabevan.aedict.userdatastorage.umn

import com.gitlab.galnora.umn.core.TypeToClassResolver
import kotlin.reflect.KClass

/**
 * A simple [TypeToClassResolver] which maps docType's to class. The type numbers are defined by the ordinal value.
 *
 * The enum ordinal values must not change over time!
 * @property docClass the document class, assigned to this type.
 */
enum class DocumentTypeEnum(val docClass: KClass<*>) {
    /**
     * Declaration order is the stored type number, so new types go only at the end; reordering
     * remaps existing records.
     */
    NotepadCategory(NotepadCategoryUMN::class),
    NotepadCategoryItem(NotepadCategoryItemUMN::class),
    RecentlyViewed(RVItemUMN::class),
    SRS(SrsDoc::class),
    Tags(TagDoc::class);

    companion object : TypeToClassResolver {
        /**
         * An unknown type number throws ArrayIndexOutOfBoundsException; negative shorts fail the
         * same way.
         */
        override fun toClass(type: Short): KClass<*> = values()[type.toInt()].docClass

        /**
         * Classes are matched by exact KClass equality, so a subclass of a listed document class
         * is rejected.
         */
        override fun toType(clazz: KClass<*>): Short {
            val typeIndex: Int = enumValues<DocumentTypeEnum>().indexOfFirst { it.docClass == clazz }
            if (typeIndex < 0) throw IllegalArgumentException("$clazz is not known document type")
            return typeIndex.toShort()
        }
    }
}
