/*
 * Tests verb and adjective inflection and the reverse. Each inflection test builds a one-sense
 * JMDictEntry with a single part-of-speech code and asks it for an inflectable base. It then
 * compares the produced forms, turned to hiragana, with an expected string. The deinflection tests
 * feed inflected text to a Deinflector, whose lambda resolves a kanji to a reading or to null.
 * They then look up candidates by dictionary forms such as "食beru", with kanji kept and the rest
 * in romaji. The last test links both directions: every chart form of five verbs must deinflect
 * back to its verb.
 */
package sk.quabevan.aedict.inflection

import java.util.EnumSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import sk.quabevan.aedict.dict.DictCode
import sk.quabevan.aedict.dict.Gloss
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.inflection.VerbInflection.Form
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.kanji.JpCharacter

class InflectionTest {
    /**
     * Inflection output is compared only after r turns it into hiragana, while deinflection keys
     * below stay romaji, such as "taberu".
     */
    private val r = IRomanization.NIHON_SHIKI

    /**
     * Builds the smallest entry that yields a base: one kanji form, or none when kanji is null,
     * one reading, and one sense whose only code is pos. Every other field is null, empty or -1.
     */
    private fun entry(kanji: String?, reading: String, pos: DictCode) = JMDictEntry(
            listOfNotNull(kanji).map { JMDictEntry.KanjiData(it, true, EnumSet.noneOf(DictCode::class.java), null, null, null, -1) },
            listOf(JMDictEntry.ReadingData(reading, null, EnumSet.noneOf(DictCode::class.java), true, null, null, null, -1)),
            listOf(JMDictEntry.Sense(null, null, EnumSet.of(pos), null, null, Gloss(), listOf(), null, listOf(), listOf())),
            null, null)

    /** The verb chart of an entry in kana: its stems, then each form it shows. */
    private fun chart(kanji: String?, reading: String, pos: DictCode): String {
        // The !! fails the test when the code gives no base, as v1 on "かえす" does below.
        val base = entry(kanji, reading, pos).getInflectableBase()!!
        // Without a kanji form the reading-based forms are asked for; with "来る" they are
        // kanji-based, so that chart starts with 来.
        val useReading = kanji == null
        // Stems come first as pairs whose second value is the text, then the form map's values in
        // iteration order; the expected strings check both counts and both orders.
        return (base.getVerbBaseInflections(useReading).map { it.second } + base.getVerbFormInflections(useReading).values)
                .joinToString(" ") { r.toHiragana(it) }
    }

    @Test
    fun conjugatesEachVerbClassIntoEachChartForm() {
        assertEquals("かか かき かく かけ かこう かいて かいた かける かきます かきません かきました かきませんでした かきましょう " +
                "かかない かかなかった かいて かいた かこう かきたい かけば かいたら かけ かける かかれる かかせる かかせられる",
                chart(null, "かく", DictCode.v5k))
        // The v5ks class differs from plain godan only in the te and ta forms, いって and いった,
        // everywhere they appear.
        assertEquals("いか いき いく いけ いこう いって いった いける いきます いきません いきました いきませんでした いきましょう " +
                "いかない いかなかった いって いった いこう いきたい いけば いったら いけ いける いかれる いかせる いかせられる",
                chart(null, "いく", DictCode.v5ks))
        // Every ichidan stem collapses to たべ, and the potential and passive forms are both たべられる.
        assertEquals("たべ たべ たべる たべれ たべよう たべて たべた たべられる たべます たべません たべました たべませんでした たべましょう " +
                "たべない たべなかった たべて たべた たべよう たべたい たべれば たべたら たべろ たべられる たべさせる たべさせられる",
                chart(null, "たべる", DictCode.v1))
        assertEquals("来 来 来る 来れ 来よう 来て 来た 来られる 来ます 来ません 来ました 来ませんでした 来ましょう " +
                "来ない 来なかった 来て 来た 来よう 来たい 来れば 来たら 来い 来られる 来られる 来させる 来させられる",
                chart("来る", "くる", DictCode.vk))
        // The vsi chart uses すれ and the conditional すれば, with できる as potential, される as passive and
        // させる as causative.
        assertEquals("し し する すれ しよう して した できる します しません しました しませんでした しましょう " +
                "しない しなかった して した しよう したい すれば したら しろ できる される させる させられる",
                chart(null, "する", DictCode.vsi))
        // The v5aru class gives ください for both the masu stem and the imperative.
        assertEquals("くださら ください くださる くだされ くださろう くださって くださった くだされる くださいます くださいません " +
                "くださいました くださいませんでした くださいましょう くださらない くださらなかった くださって くださった くださろう " +
                "くださいたい くだされば くださったら ください くだされる くださられる くださらせる くださらせられる",
                chart(null, "くださる", DictCode.v5aru))
    }

    @Test
    fun godanSoundChangesAndSpecialClasses() {
        // Worked endings: う, つ and る give って; む, ぶ and ぬ give んで; ぐ gives いで; す gives して; the v5us
        // verb とう gives とうて.
        assertEquals("かって まって かえって よんで あそんで しんで およいで はなして とうて",
                listOf("かう", "まつ", "かえる", "よむ", "あそぶ", "しぬ", "およぐ", "はなす").map { it to VerbType.godan }.plus("とう" to VerbType.v5us)
                        .joinToString(" ") { (verb, type) -> r.toHiragana(Form.TE_FORM.inflect(verb, type)) })
        // A final う negates with わ, also behind a kanji; the v5ri verb ある negates to ない alone.
        assertEquals("かわない 言わない ない", listOf("かう" to VerbType.godan, "言う" to VerbType.godan, "ある" to VerbType.v5ri)
                .joinToString(" ") { (verb, type) -> r.toHiragana(Form.NEGATIVE.inflect(verb, type)) })
        assertEquals("くれ", r.toHiragana(Form.IMPERATIVE.inflect("くれる", VerbType.v1s)))
        // an ichidan code on a reading that does not end in -ru gives no base
        assertNull(entry(null, "かえす", DictCode.v1).getInflectableBase())
    }

    @Test
    fun conjugatesEachAdjectiveClassIntoEachForm() {
        // Forms keep the map's value order; "/" separates them because many forms hold spaces.
        fun forms(reading: String, pos: DictCode) =
                entry(null, reading, pos).getInflectableBase()!!.getAdjectiveInflections(true).values.joinToString("/") { r.toHiragana(it) }
        assertEquals("たかい です/たかく ない/たかく ありません/たかかった/たかかった です/たかく なかった/たかく ありません でした/たかくて/たかければ",
                forms("たかい", DictCode.adji))
        // The adjix class turns いい into よ in every form but the first.
        assertEquals("いい です/よく ない/よく ありません/よかった/よかった です/よく なかった/よく ありません でした/よくて/よければ",
                forms("いい", DictCode.adjix))
        // Na-adjectives build their negatives with じゃ and end the te and conditional forms as で
        // and なら.
        assertEquals("きれい です/きれい じゃ ない/きれい じゃ ありません/きれい だった/きれい でした/きれい じゃ なかった/" +
                "きれい じゃ ありません でした/きれい で/きれい なら", forms("きれい", DictCode.adjna))
    }

    @Test
    fun deinflectsToTheDictionaryFormWithItsWordClass() {
        // A resolver that gives no reading for any kanji, so only the text as written is
        // deinflected.
        val deinflector = Deinflector { null }
        val tabemasita = deinflector.deinflect("食べました", IRomanization.IDENTITY)
        assertEquals(InflectableWordClass.VERB_ICHIDAN, tabemasita.getWordClass("食beru"))
        // The chain of forms for ました lists POLITE_PAST before POLITE.
        assertEquals(listOf(Form.POLITE_PAST, Form.POLITE), tabemasita["食beru"]!!.map { it.inflectedForm })
        // With Hepburn the romaji input is read as such, and the key is fully romaji.
        assertEquals(InflectableWordClass.VERB_ICHIDAN, deinflector.deinflect("tabemashita", IRomanization.HEPBURN).getWordClass("taberu"))
        assertEquals(InflectableWordClass.VERB_GODAN, deinflector.deinflect("書かなかった", IRomanization.IDENTITY).getWordClass("書ku"))
        assertEquals(InflectableWordClass.VERB_GENERIC, deinflector.deinflect("来られる", IRomanization.IDENTITY).getWordClass("来ru"))
        val takakunai = deinflector.deinflect("高くない", IRomanization.IDENTITY)
        assertEquals(InflectableWordClass.ADJ, takakunai.getWordClass("高i"))
        // The adj field holds the adjective candidate and the form it was inflected in.
        assertEquals(Form.NEGATIVE, takakunai.adj!!.inflectedForm)
        // Text with no known ending gives an empty result.
        assertTrue(deinflector.deinflect("ねこ", IRomanization.IDENTITY).isEmpty())
    }

    @Test
    fun aKanjiIsAlsoDeinflectedFromTheReadingTheResolverGives() {
        // Without a reading for 行 there is no 行ku candidate for 行った.
        assertNull(Deinflector { null }.deinflect("行った", IRomanization.IDENTITY)["行ku"])
        // Once 行 resolves to い, 行った gives 行ku, and every candidate still begins with the kanji,
        // not its reading.
        val itta = Deinflector { if (it.kanji() == "行") JpCharacter('い') else null }.deinflect("行った", IRomanization.IDENTITY)
        assertEquals(InflectableWordClass.VERB_GODAN, itta.getWordClass("行ku"))
        assertTrue(itta.verb.deinflectedVerbs.all { it.startsWith("行") })
    }

    @Test
    fun everyChartFormDeinflectsBackToItsVerb() {
        val deinflector = Deinflector { null }
        // The する type is taken from the vsi code's verbType, not named directly.
        for ((verb, type) in listOf("かく" to VerbType.godan, "いく" to VerbType.v5ks, "たべる" to VerbType.ichidan, "くる" to VerbType.vk,
                "する" to DictCode.vsi.verbType!!)) {
            // Ichidan verbs skip the forms whose appliesToIchidan() is false.
            for (form in Form.values().filter { !type.isIchidan() || it.appliesToIchidan() }) {
                val inflected = r.toHiragana(form.inflect(verb, type))
                // The message names the inflected text and its form; the verb in romaji must be
                // among the candidates.
                assertTrue("$inflected ($form)", r.toRomaji(verb) in deinflector.deinflect(inflected, IRomanization.IDENTITY).verb.deinflectedVerbs)
            }
        }
    }
}
