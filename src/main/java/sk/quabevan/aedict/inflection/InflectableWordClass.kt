/*
 * Names the word classes a deinflected form can belong to. The companion holds shared EnumSet
 * constants that deinflectors return as result values.
 */
package sk.quabevan.aedict.inflection

import java.util.EnumSet

enum class InflectableWordClass {
    Adjective,
    VerbGodan,
    VerbIchidan,
    VerbKuru,
    VerbSuruClass,
    VerbSuru,
    ;

    companion object {
        val ADJ = EnumSet.of(Adjective)!!
        /**
         * Used when a form could belong to any of the five verb classes.
         */
        val VERB_GENERIC = EnumSet.of(VerbIchidan, VerbGodan, VerbKuru, VerbSuru, VerbSuruClass)!!
        val VERB_ICHIDAN = EnumSet.of(VerbIchidan)!!
        val VERB_GODAN = EnumSet.of(VerbGodan)!!
        val VERB_SURU_CLASS = EnumSet.of(VerbSuruClass)!!
        val VERB_KURU = EnumSet.of(VerbKuru)!!
        val VERB_SURU = EnumSet.of(VerbSuru)!!
        val VERB_SURU_GENERIC = EnumSet.of(VerbSuru, VerbSuruClass)!!
    }
}
