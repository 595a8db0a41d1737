/*
 * Undoes verb endings breadth-first: deinflectByRules tries every rule in RULES on the word,
 * queues each new word a rule gives and tries the rules on it in turn, remembering for each word
 * the chain of steps that reached it first. deinflect runs this on the word itself and, for a
 * leading kanji, on its reading too, then merges the two results.
 */
package sk.quabevan.aedict.inflection

import java.util.EnumSet
import sk.quabevan.aedict.inflection.InflectableWordClass.Companion.VERB_GODAN
import sk.quabevan.aedict.inflection.InflectableWordClass.Companion.VERB_ICHIDAN
import sk.quabevan.aedict.inflection.InflectableWordClass.Companion.VERB_KURU
import sk.quabevan.aedict.inflection.InflectableWordClass.Companion.VERB_SURU
import sk.quabevan.aedict.inflection.VerbInflection.Form
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.kanji.JpCharacter
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.kanji.isKanji

/**
 * Deinflects a verb in Nihon-shiki romaji ending by ending, each result being tried again, e.g.
 * tabesaseraremasita, tabesaseraremasu, tabesaserareru, tabesaseru, taberu.
 */
class VerbDeinflector(private val resolver: ReadingResolver) {
    /**
     * Gives the kana that a kanji is read as in a verb of that kanji and one kana, e.g. み for 見
     * (見る); null when unknown.
     */
    fun interface ReadingResolver {
        fun resolve(verbKanji: Kanji): JpCharacter?
    }

    fun deinflect(romaji: String): VerbDeinflections {
        val found = deinflectByRules(romaji)
        // A word starting with a kanji is also deinflected from the kanji's reading, so that the
        // rules see the kana (行tta as itta, so iku); the kanji is then put back.
        val kanji = romaji[0]
        // A word that does not start with a kanji, or whose kanji has no known reading, keeps the
        // direct result alone; romaji[0] needs a non-empty word.
        val reading = (if (kanji.isKanji()) resolver.resolve(Kanji(kanji)) else null) ?: return found
        // For 見ta the resolver gives み, so the rules see mita, reach miru among others, and
        // replacePrefix turns it into 見ru.
        val byReading = deinflectByRules(IRomanization.NIHON_SHIKI.toRomaji(reading.c) + romaji.substring(1))
                .replacePrefix(reading, Kanji(kanji))
        val merged = LinkedHashMap<String, List<VerbDeinflections.Deinflection>>()
        for (d in listOf(found, byReading))
            // Direct results come first and putIfAbsent keeps them when both find a word; words
            // with no steps add nothing.
            for (key in d.deinflectedVerbs) if (d[key].isNotEmpty()) merged.putIfAbsent(key, d[key])
        return if (merged.isEmpty()) found else VerbDeinflections(romaji, merged, found.allDeinflections + byReading.allDeinflections)
    }

    private fun deinflectByRules(romaji: String): VerbDeinflections {
        // each word found, with the steps that lead to it; the first way found is kept
        val found = LinkedHashMap<String, List<VerbDeinflections.Deinflection>>()
        val all = ArrayList<VerbDeinflections.Deinflection>()
        val queue = ArrayDeque(listOf(romaji to listOf<VerbDeinflections.Deinflection>()))
        while (queue.isNotEmpty()) {
            val (word, steps) = queue.removeFirst()
            for (rule in RULES) {
                // A rule that does not match is skipped without a record and without the stop
                // check below.
                val step = VerbDeinflections.Deinflection(word, rule.form, rule.deinflect(word) ?: continue)
                all += step
                // A word already found, or the input itself, is never queued again, so each word
                // is tried once; with the FIFO queue the path kept is one with the fewest steps.
                for (key in step.deinflected.keys) if (key != romaji && key !in found) {
                    found[key] = steps + step
                    queue += key to steps + step
                }
                // The stop check is reached only after a match, so a toForm rule ends the tries on
                // a word only when it applies.
                if (rule.stopIfMatch()) break
            }
        }
        return if (found.isEmpty()) VerbDeinflections.cannotDeinflect(romaji) else VerbDeinflections(romaji, found, all)
    }

    private companion object {
        val RULES: List<AbstractDeinflector> = ArrayList<AbstractDeinflector>().apply {
            fun rule(ending: String, form: Form, to: String, wordClass: EnumSet<InflectableWordClass>) =
                    add(SuffixDeinflector(ending, form, mapOf(to to wordClass)))

            // An ending added to another form is cut back to that form, and nothing else is tried.
            fun toForm(ending: String, form: Form, to: String) = add(SuffixDeinflector(ending, true, form, to))

            // A form whose ending follows the ichidan stem, replaces kuru and suru, and for godan
            // verbs replaces each ending of [godan] by its dictionary ending.
            fun form(form: Form, ichidan: String, kuru: String, suru: String, vararg godan: Pair<String, String>) {
                rule(suru, form, "suru", VERB_SURU)
                rule(kuru, form, "kuru", VERB_KURU)
                rule("e$ichidan", form, "eru", VERB_ICHIDAN)
                rule("i$ichidan", form, "iru", VERB_ICHIDAN)
                // one kanji as the stem, as in 見ru and 来ru
                add(ShortVerbDeinflector(ichidan, form, "ru"))
                for ((ending, dictionary) in godan) rule(ending, form, dictionary, VERB_GODAN)
            }

            // These come first so their stop takes effect: tabemasita becomes tabemasu by masita,
            // and the past rules that would read its sita as suru or as a godan su are never tried
            // on it.
            toForm("masendesita", Form.POLITE_PAST_NEGATIVE, "masu")
            toForm("masen", Form.POLITE_NEGATIVE, "masu")
            toForm("masita", Form.POLITE_PAST, "masu")
            toForm("masyou", Form.POLITE_VOLITIONAL, "masu")
            toForm("nakatta", Form.NEGATIVE_PAST, "nai")
            toForm("tara", Form.PAST_CONDITIONAL, "ta")
            toForm("dara", Form.PAST_CONDITIONAL, "da")
            toForm("serareru", Form.CAUSATIVE_PASSIVE, "seru")

            // E.g. tabemasu gives taberu, kakimasu gives kaku, and kudasaimasu gives kudasaru.
            form(Form.POLITE, "masu", "kimasu", "simasu", "imasu" to "u", "aimasu" to "aru")
            form(Form.WANT, "tai", "kitai", "sitai", "itai" to "u", "aitai" to "aru")
            // Godan negatives: kawanai gives kau by wanai, kakanai gives kaku by anai.
            form(Form.NEGATIVE, "nai", "konai", "sinai", "wanai" to "u", "anai" to "u")
            for ((v, f) in listOf('e' to Form.TE_FORM, 'a' to Form.PAST_TENSE)) {
                // One ending can stand for several dictionary endings, each giving its own
                // candidate: katta gives kau, katu and karu, yonda gives yomu, yobu and yonu, and
                // sita is read both as suru and as a godan su.
                form(f, "t$v", "kit$v", "sit$v", "it$v" to "ku", "id$v" to "gu", "sit$v" to "su", "itt$v" to "iku", "out$v" to "ou",
                        "tt$v" to "u", "tt$v" to "tu", "tt$v" to "ru", "nd$v" to "mu", "nd$v" to "bu", "nd$v" to "nu")
            }
            form(Form.CONDITIONAL, "reba", "kureba", "sureba", "eba" to "u")
            form(Form.VOLITIONAL, "you", "koyou", "siyou", "ou" to "u")
            form(Form.IMPERATIVE, "ro", "koi", "siro", "e" to "u")
            // The ichidan and kuru potential is also their passive.
            form(Form.POTENTIAL, "rareru", "korareru", "dekiru", "eru" to "u")
            form(Form.CAUSATIVE, "saseru", "kosaseru", "saseru", "waseru" to "u", "aseru" to "u")
            rule("sareru", Form.PASSIVE, "suru", VERB_SURU)
            rule("wareru", Form.PASSIVE, "u", VERB_GODAN)
            rule("areru", Form.PASSIVE, "u", VERB_GODAN)
        }
    }
}
