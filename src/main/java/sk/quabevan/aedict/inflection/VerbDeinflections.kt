/*
 * Holds, for one inflected verb, the candidate dictionary forms as romaji keys, each mapped to the
 * Deinflection records that produced it, plus a flat list of every record. guess matches a
 * dictionary entry's romanized kanji and readings against those keys, and get looks up one key and
 * rejects unknown ones. replacePrefix rewrites keys, records and the original verb that begin with
 * the romaji of a character, swapping in a kanji, and builds a new instance from what changed.
 * Deinflection records convert to and from a Box, with each word-class set stored under its own
 * "w_" key.
 */
package sk.quabevan.aedict.inflection

import java.io.Serializable
import java.util.Collections
import java.util.EnumSet
import kotlin.jvm.JvmStatic
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.kanji.JpCharacter
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Unboxable
import sk.quabevan.aedict.util.typedmap.Box

/**
 * Encapsulates possible verb [deinflections],
 * e.g. "using" -> use-SURU (+ TE_FORM) or (use-iru + TE_FORM)
 */
data class VerbDeinflections(
        /**
         * Original inflected verb string.
         */
        @JvmField val originalInflectedVerb: String,
        private val deinflections: Map<String, List<VerbDeinflections.Deinflection>>,
        @JvmField val allDeinflections: List<VerbDeinflections.Deinflection>) : Serializable {

    /**
     * Set of possible deinflected verb forms. Never empty,
     * e.g. deinflections for "using" are probably {"use-SURU", "use-ASERU", use-SERU, "use-erareru" etc}
     */
    val deinflectedVerbs: Set<String>
        get() = Collections.unmodifiableSet(deinflections.keys)

    /**
     * True when every key maps to an empty list, as cannotDeinflect builds; the keys themselves
     * are still there, because init forbids an empty map.
     */
    val isEmpty: Boolean get() = deinflections.values.all { it.isEmpty() }

    init {
        require(originalInflectedVerb.isNotBlank())
        require(deinflections.isNotEmpty()) { "Parameter deinflectedVerbs: invalid value $deinflections: must not be empty" }
    }

    /**
     * The !! holds because init requires at least one key; keys "kaku" and "kakeru" give 4.
     */
    val shortestDeinflectionLength: Int
        get() = deinflections.keys.map { it.length }.minOrNull()!!

    /**
     * For example, cannotDeinflect("tabeta") has the single key "tabeta", so this is false.
     */
    val isSuccess: Boolean
        get() = deinflectedVerbs.any { it.endsWith("u") }

    /**
     * Finds the [e]'s [Deinflection]. Note that this implementation is not exact -
     * it first converts entry's reading and kanji to romaji, then finds the GUESS in [deinflections] which might not be correct.
     */
    fun guess(e: JMDictEntry): List<Deinflection>? {
        // Romanizes every kanji form and then every reading with Nihon-shiki and looks each one up
        // as a key; among the matches, the shortest record list wins, and null means no string
        // matched.
        @Suppress("VARIABLE_WITH_REDUNDANT_INITIALIZER")
        var toReturn: List<Deinflection>? = null
        val romajiStrings = ArrayList<String>()
        e.kanji.mapTo(romajiStrings) { IRomanization.NIHON_SHIKI.toRomaji(it.kanji) }
        e.reading.mapTo(romajiStrings) { IRomanization.NIHON_SHIKI.toRomaji(it.reading) }
        for (romaji in romajiStrings) {
            val d = deinflections[romaji]
            // The strict comparison keeps the first match on ties, so kanji forms win over
            // readings with lists of equal size.
            if (d != null && (toReturn == null || toReturn.size > d.size)) {
                toReturn = d
            }
        }
        return toReturn
    }

    /**
     * Returns a read-only view; an unknown key throws, with the valid keys in the message.
     */
    operator fun get(deinflected: String): List<Deinflection> = Collections.unmodifiableList(deinflections[deinflected]
            ?: throw IllegalArgumentException("Parameter deinflected: invalid value $deinflected: must be one of $deinflectedVerbs"))

    /**
     * Returns a new instance with replaced prefix
     */
    fun replacePrefix(oldPrefix: JpCharacter, newPrefix: Kanji): VerbDeinflections {
        // Links each original record to its rewritten copy; records with no deinflected key
        // starting with the prefix are left out.
        val map = HashMap<Deinflection, Deinflection>()
        for (d in allDeinflections) {
            val replaced = d.replacePrefix(oldPrefix, newPrefix)
            if (replaced != null) {
                map.put(d, replaced)
            }
        }
        // With nullIfEmpty false this never returns null, which makes the !! below hold; it keeps
        // original order and drops records that were not rewritten.
        val newDeinflections = map(allDeinflections, map, false)
        val newDeinflectionsMap = HashMap<String, List<Deinflection>>()
        for (entry in deinflections) {
            // A key that does not start with the prefix comes back unchanged and is dropped, as is
            // a changed key whose records were all dropped.
            val newDeinflected = entry.key.replacePrefix2(oldPrefix, newPrefix)
            if (newDeinflected != entry.key) {
                val newDeins = map(entry.value, map, true)
                if (newDeins != null) {
                    newDeinflectionsMap.put(newDeinflected, newDeins)
                }
            }
        }
        val newOriginal = originalInflectedVerb.replacePrefix2(oldPrefix, newPrefix)
        // Without this entry the constructor's non-empty check would throw when no key carried the
        // prefix.
        if (newDeinflectionsMap.isEmpty()) {
            //added just for sake of consistency and to handle `get` method
            newDeinflectionsMap.put(newOriginal, arrayListOf())
        }
        return VerbDeinflections(newOriginal, newDeinflectionsMap, newDeinflections!!)
    }

    override fun toString(): String {
        return "Deinflections{" +
                "originalInflectedVerb='" + originalInflectedVerb + '\'' +
                ", deinflections=" + deinflections +
                '}'
    }

    /**
     * Single deinflection - e.g. "written" -> "write" + RU_TE_FORM
     */
    class Deinflection(
            /**
             * Original inflected verb, e.g. "written"
             */
            inflected: String,
            /**
             * Inflected form, e.g. RU_TE_FORM
             */
            @JvmField val inflectedForm: VerbInflection.Form?,
            /**
             * Deinflection(s) of original inflected verb, e.g. "write", "writeru", "kaku", "kakeru" etc
             */
            deinflected: Map<String, EnumSet<InflectableWordClass>>) : Serializable, Boxable {

        /**
         * "x" is removed before the blank check, so an input made only of "x" characters fails it.
         */
        @JvmField val inflected: String = inflected.replace("x", "")

        init {
            require(!this.inflected.isBlank()) { "Invalid value $inflected - blank" }
            require(deinflected.isNotEmpty()) { "deinflected is empty" }
        }

        /**
         * Keys lose their "x" characters too; if two keys become equal, mapKeys keeps the later
         * one's word classes.
         */
        @JvmField val deinflected: Map<String, EnumSet<InflectableWordClass>> = deinflected.mapKeys { it.key.replace("x", "") }

        init {
            require(this.deinflected.keys.none { it.isBlank() }) { "Invalid value $deinflected: contains blanks" }
        }

        /**
         * Keeps only keys that the prefix swap changed, with their word classes, and returns null
         * when none changed; the inflected string is rewritten the same way.
         */
        fun replacePrefix(oldPrefix: JpCharacter, newPrefix: Kanji): Deinflection? {
            val replaced = LinkedHashMap<String, EnumSet<InflectableWordClass>>()
            for (key in deinflected.keys) {
                val replacedKey = key.replacePrefix2(oldPrefix, newPrefix)
                if (replacedKey != key) {
                    replaced.put(replacedKey, deinflected.getValue(key))
                }
            }
            return if (replaced.isEmpty()) null else Deinflection(inflected.replacePrefix2(oldPrefix, newPrefix), inflectedForm, replaced)
        }

        override fun toString(): String {
            return deinflected.toString() + "+" + inflectedForm + '=' + inflected
        }

        /**
         * Equality and hashCode cover the same three fields, which replacePrefix relies on when it
         * uses records as HashMap keys.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            other as Deinflection
            if (inflected != other.inflected) return false
            if (inflectedForm != other.inflectedForm) return false
            return deinflected == other.deinflected
        }

        override fun hashCode(): Int {
            var result = inflected.hashCode()
            result = 31 * result + (inflectedForm?.hashCode() ?: 0)
            result = 31 * result + deinflected.hashCode()
            return result
        }

        /**
         * Keys go in as one list, and each key's word classes go under "w_" plus the key, so unbox
         * can rebuild the map from the list.
         */
        override fun box(): Box {
            val build = Box()
                    .putString("inflected", inflected)
                    .putEnum("inflectedForm", inflectedForm)
                    .putListOfBasics("deinflected", deinflected.keys)
            for (key in deinflected.keys) {
                build.putEnumSet("w_" + key, deinflected[key])
            }
            return build
        }

        companion object : Unboxable<Deinflection> {

            private const val serialVersionUID = 1L

            @JvmStatic
            override fun unbox(box: Box): Deinflection {
                // An absent inflectedForm reads back as null, matching the nullable field.
                val deinflected = box.get("deinflected")
                        .listOf(String::class.java)
                        .get().associateWith {
                            box.get("w_$it").enumSet(InflectableWordClass::class.java)
                                    // a missing word class set falls back to all word classes
                                    .or(EnumSet.allOf(InflectableWordClass::class.java))
                        }
                return Deinflection(
                        box.get("inflected").string().get(),
                        box.get("inflectedForm").enumValue(VerbInflection.Form::class.java).orNull(),
                        deinflected)
            }
        }
    }

    companion object {

        /**
         * Keeps the order of originalList and drops elements with no entry in map; it returns null
         * only when nullIfEmpty is set and nothing was kept.
         */
        private fun <T> map(originalList: List<T>, map: Map<T, T>, nullIfEmpty: Boolean): List<T>? {
            val list = ArrayList<T>(originalList.size)
            for (d in originalList) {
                val replaced = map[d]
                if (replaced != null) {
                    list.add(replaced)
                }
            }
            return if (nullIfEmpty && list.isEmpty()) null else list
        }

        /**
         * The verb itself becomes the only key, mapped to an empty list, so isEmpty is true and
         * get(originalVerb) returns an empty list without throwing.
         */
        @JvmStatic
        @Suppress("FunctionName")
        fun cannotDeinflect(originalVerb: String): VerbDeinflections = VerbDeinflections(
                originalVerb, mapOf(originalVerb to listOf()), listOf())

        /**
         * Romanizes the old prefix with Nihon-shiki and, if the string starts with it, puts the
         * kanji's text in its place; if the prefix romanizes to "ka", "kaku" becomes that kanji
         * plus "ku". Otherwise it returns the string unchanged, and callers compare results
         * against the input to detect a change.
         */
        private fun String.replacePrefix2(oldPrefix: JpCharacter, newPrefix: Kanji): String {
            var didReplace = this
            val oldPrefixRomaji = IRomanization.NIHON_SHIKI.toRomaji(oldPrefix.c)
            if (didReplace.startsWith(oldPrefixRomaji)) {
                didReplace = newPrefix.kanji() + didReplace.substring(oldPrefixRomaji.length)
            }
            return didReplace
        }
    }
}
