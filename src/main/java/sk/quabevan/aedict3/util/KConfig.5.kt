package sk.quabevan.aedict3.util

import sk.quabevan.aedict.dict.MatcherEnum

@Suppress("UNUSED")
open class KConfig {
    val matcherJP: MatcherEnum by tmpPrefs.matcherJP(MatcherEnum.SMART_AUTO)
    val matcherSense: MatcherEnum by tmpPrefs.matcherSense(MatcherEnum.SMART_AUTO)

    /**
     * Each constant holds a factory rather than span objects, so every call to spans() yields a
     * fresh list.
     */
    enum class MarkMidPitch(@JvmField val spans: () -> List<Any>) {
        Overline(::overlineSpans),
        Strikethrough(::strikethroughSpans),
        RedColor(::redColorSpans),
        None(::noneSpans)
    }

    /**
     * Defaults to Overline until a stored choice exists.
     */
    var markMidPitch: MarkMidPitch by tmpPrefs.markMidPitch(MarkMidPitch.Overline)
}
