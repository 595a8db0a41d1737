/*
 * Replaces a trailing endsWith with each replacement key, returning candidate words mapped to
 * their word-class sets, or null when the ending is absent. Any prefix qualifies, including an
 * empty one when the input equals endsWith. The secondary constructors default isStopIfMatch to
 * false and give bare strings the VERB_GENERIC class.
 */
package sk.quabevan.aedict.inflection

import java.util.EnumSet

/**
 * replaces ending
 */
class SuffixDeinflector(
        val endsWith: String, private val isStopIfMatch: Boolean, override val form: VerbInflection.Form?, val replaceBy:Map<String, EnumSet<InflectableWordClass>>
) : AbstractDeinflector {

    init {
        require(endsWith.isNotBlank()) { "endsWith is blank"}
        require(replaceBy.isNotEmpty()) { "Parameter replaceBy: invalid value: empty list"}
        // The stem can be empty, so a blank key could yield a blank candidate; this keeps every
        // produced word non-blank.
        require(replaceBy.keys.all { it.isNotBlank() }) { "Contains blanks: $replaceBy"}
    }

    /**
     * Chains through the vararg constructor below with the stop flag false.
     */
    constructor(endsWith: String, form: VerbInflection.Form?, vararg replaceBy: String): this(endsWith, false, form, *replaceBy)

    constructor(endsWith: String, form: VerbInflection.Form?, replaceBy:Map<String, EnumSet<InflectableWordClass>>): this(endsWith, false, form, replaceBy)

    constructor(endsWith: String, isStopIfMatch: Boolean, form: VerbInflection.Form?, vararg replaceBy: String): this(endsWith, isStopIfMatch, form, replaceBy.associate{
        it to InflectableWordClass.VERB_GENERIC
    }
    )

    override fun deinflect(romaji: String): Map<String, EnumSet<InflectableWordClass>>? {
        require(romaji.isNotBlank()) { "romaji is blank" }
        if (!isMatch(romaji)) {
            return null
        }
        // For example, endsWith "tta" and input "katta" give stem "ka"; a key "u" then yields
        // "kau".
        val result = romaji.substring(0, romaji.length-endsWith.length)
        return replaceBy.mapKeys { (key, _) ->
            result + key
        }
    }

    private fun isMatch(romaji: String): Boolean {
        return romaji.endsWith(endsWith)
    }

    /**
     * Only the primary or flag-taking vararg constructor can set this true.
     */
    override fun stopIfMatch(): Boolean = isStopIfMatch
}
