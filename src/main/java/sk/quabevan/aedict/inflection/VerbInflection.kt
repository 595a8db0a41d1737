package sk.quabevan.aedict.inflection

import sk.quabevan.aedict.dict.DictCode
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.kanji.isAsciiVowel
import sk.quabevan.aedict.kanji.isRomaji

private fun lessonOld(lesson: Int) = "http://lessons.example/language/jpverbs/lesson${lesson}"
internal fun lesson2(lesson: Int) = "http://lessons.example/language/verbs.htm#${lesson.toString().padStart(2, '0')}"

/**
 * Reading inflection codes are checked first, then the senses' parts of speech.
 */
fun JMDictEntry.getVerbType(): VerbType? {
    reading.firstNotNullOfOrNull { reading -> reading.inf.firstNotNullOfOrNull { it.verbType }
    }?.let { return it }
    senses_2.firstNotNullOfOrNull { sense -> sense.pos?.firstNotNullOfOrNull { it.verbType } }
        ?.let { return it }
    return null
}

val DictCode.verbType: VerbType?
    get() {
        if (isGodanVerb() || isIchidanVerb() || isKuruVerb() || isSuruVerb()) {
            return VerbType(this)
        }
        return null
    }

/**
 * The verb chart: [INFLECTORS] give a verb's stems, and each [Form] is built on one of them.
 */
object VerbInflection {
    @JvmField
    val INFLECTORS: List<AbstractBaseInflector> = listOf(BASE1, BASE2, BASE3, BASE4, BASE5, TE, TA, POTENTIAL_INFLECTOR)

    enum class Form(private val inflector: AbstractBaseInflector, private val suffix: String, @JvmField val basic: Boolean, private val ichidan: Boolean = true) {
        POLITE(BASE2, "masu", true),
        POLITE_NEGATIVE(BASE2, "masen", true),
        POLITE_PAST(BASE2, "masita", true),
        POLITE_PAST_NEGATIVE(BASE2, "masendesita", true),
        POLITE_VOLITIONAL(BASE2, "masyou", false),
        NEGATIVE(BASE1, "nai", true),
        NEGATIVE_PAST(BASE1, "nakatta", true),
        TE_FORM(TE, "", true),
        PAST_TENSE(TA, "", true),
        VOLITIONAL(BASE5, "", false),
        WANT(BASE2, "tai", false),
        CONDITIONAL(BASE4, "ba", false),
        PAST_CONDITIONAL(TA, "ra", false),
        IMPERATIVE(IMPERATIVE_INFLECTOR, "", false),
        POTENTIAL(POTENTIAL_INFLECTOR, "", false),
        /**
         * An ichidan verb's passive is spelled as its potential (taberareru), shown there.
         */
        PASSIVE(PASSIVE_INFLECTOR, "", false, false),
        CAUSATIVE(CAUSATIVE_STEM, "ru", false),
        CAUSATIVE_PASSIVE(CAUSATIVE_STEM, "rareru", false);

        /**
         * Takes the verb in kana, kanji or Nihon-shiki romaji; gives Nihon-shiki romaji.
         */
        fun inflect(verb: String, type: VerbType): String = inflector.inflect(verb, type) + suffix

        fun appliesToIchidan(): Boolean = ichidan
    }
}

/**
 * A stem made by an ending: after the ichidan stem, after the godan stem (kak of kaku), or in place
 * of kuru, zuru and suru.
 */
private open class Stem(
        private val name: String, private val ichidan: String, private val godan: String, private val kuru: String,
        private val zuru: String, private val suru: String, private val suruSpecial: String = suru) : AbstractBaseInflector() {
    override fun getName() = name
    override fun inflectIchidan(verb: String) = getIchidanForm1(verb) + ichidan
    override fun inflectGodan(verb: String): String {
        val stem = stripGodan(verb)
        // After a vowel or a kanji (kau, 言u) the a-row is wa: kawanai
        val w = godan.startsWith("a") && !(stem.last().isRomaji() && !stem.last().isAsciiVowel())
        return stem + (if (w) "w" else "") + godan
    }
    // The i-row of -aru verbs drops the r: kudasaimasu
    override fun inflectV5aru(verb: String) = stripV5aru(verb).let { if (godan.startsWith("i")) it.dropLast(1) else it } + godan
    override fun inflectKuru() = kuru
    override fun inflectZuru() = zuru
    override fun inflectSuru() = suru
    override fun inflectSuruSpecial() = suruSpecial
}

private val BASE1 = object : Stem("Base 1 (negative stem)", "", "a", "ko", "zi", "si", "sa") {
    // aru has no negative stem: its negative is nai
    override fun inflect(verb: String, type: VerbType) = if (type.isV5ri()) IRomanization.NIHON_SHIKI.toRomaji(verb).dropLast(3) else super.inflect(verb, type)
}
private val BASE2 = Stem("Base 2 (masu stem)", "", "i", "ki", "zi", "si")
private val BASE3 = Stem("Base 3 (dictionary form)", "ru", "u", "kuru", "zuru", "suru")
private val BASE4 = Stem("Base 4 (conditional stem)", "re", "e", "kure", "zure", "sure")
private val BASE5 = Stem("Base 5 (volitional)", "you", "ou", "koyou", "ziyou", "siyou")
private val PASSIVE_INFLECTOR = Stem("Passive", "rareru", "areru", "korareru", "zirareru", "sareru")
private val CAUSATIVE_STEM = Stem("Causative stem", "sase", "ase", "kosase", "zisase", "sase")
private val IMPERATIVE_INFLECTOR = object : Stem("Imperative", "ro", "e", "koi", "ziro", "siro") {
    // kureru gives kure
    override fun inflect(verb: String, type: VerbType) = if (type.isV1s()) getIchidanForm1(IRomanization.NIHON_SHIKI.toRomaji(verb)) else super.inflect(verb, type)
    // kudasaru gives kudasai
    override fun inflectV5aru(verb: String) = stripV5aru(verb).dropLast(1) + "i"
}
private val POTENTIAL_INFLECTOR = PotentialInflector()
private val TE = TeTa("Te form", 'e')
private val TA = TeTa("Ta form", 'a')

/**
 * The te and ta forms, [v] being e or a. A godan verb's last syllable changes before them: kaite,
 * oyoide, hanasite, yonde, matte.
 */
private class TeTa(private val name: String, private val v: Char) : AbstractBaseInflector() {
    override fun getName() = name
    override fun inflect(verb: String, type: VerbType): String {
        val romaji = IRomanization.NIHON_SHIKI.toRomaji(verb)
        return when {
            type.isV5ks() -> stripGodan(romaji).dropLast(1) + "tt$v" // iku: itte
            type.isV5us() -> stripGodan(romaji) + "ut$v" // tou: toute
            else -> super.inflect(verb, type)
        }
    }
    override fun inflectIchidan(verb: String) = getIchidanForm1(verb) + "t$v"
    override fun inflectGodan(verb: String) = when (verb.takeLast(2)) {
        "ku" -> verb.dropLast(2) + "it$v"
        "gu" -> verb.dropLast(2) + "id$v"
        "su" -> verb.dropLast(2) + "sit$v"
        "mu", "bu", "nu" -> verb.dropLast(2) + "nd$v"
        "tu", "ru" -> verb.dropLast(2) + "tt$v"
        else -> stripGodan(verb) + "tt$v" // u after a vowel or a kanji: katte
    }
    override fun inflectV5aru(verb: String) = stripV5aru(verb).dropLast(1) + "tt$v"
    override fun inflectKuru() = "kit$v"
    override fun inflectZuru() = "zit$v"
    override fun inflectSuru() = "sit$v"
    override fun inflectSuruSpecial() = "sit$v"
}
