/*
 * Lists each JMdict code once with its description, taking the constant name as the code unless a
 * dashed spelling is given, and marks whether it is a part of speech or a usage code. The
 * predicates and the companion's sets group the codes by their JMdict spelling or by fixed
 * members, and fromJmdictCodeNull maps a code read from JMdict back to its constant, with the
 * caller choosing which of the two kinds may match.
 */
package sk.quabevan.aedict.dict

import java.util.Collections
import java.util.EnumSet

/**
 * The JMdict part-of-speech and usage codes. The constant name is the code without its dashes;
 * the index's inf field holds the names.
 * @property jmdictCode the code as JMdict writes it, e.g. adj-na
 * @property jmdictXml the code's description in JMdict
 * @property isPos true for a part of speech, false for a usage (misc) code
 */
enum class DictCode(code: String?, @JvmField val jmdictXml: String, val isPos: Boolean = true) {
    adjf("adj-f", "noun or verb acting prenominally"),
    adji("adj-i", "adjective (keiyoushi)"),
    adjix("adj-ix", "adjective (keiyoushi) - yoi/ii class"),
    adjkari("adj-kari", "'kari' adjective (archaic)"),
    adjku("adj-ku", "'ku' adjective (archaic)"),
    adjna("adj-na", "adjectival nouns or quasi-adjectives (keiyodoshi)"),
    adjnari("adj-nari", "archaic/formal form of na-adjective"),
    adjno("adj-no", "nouns which may take the genitive case particle 'no'"),
    adjpn("adj-pn", "pre-noun adjectival (rentaishi)"),
    adjshiku("adj-shiku", "'shiku' adjective (archaic)"),
    adjt("adj-t", "'taru' adjective"),
    /**
     * A null code takes the constant name: adv is written adv in JMdict.
     */
    adv(null, "adverb (fukushi)"),
    advto("adv-to", "adverb taking the 'to' particle"),
    aux(null, "auxiliary"),
    auxadj("aux-adj", "auxiliary adjective"),
    auxv("aux-v", "auxiliary verb"),
    conj(null, "conjunction"),
    cop(null, "copula"),
    ctr(null, "counter"),
    exp(null, "expressions (phrases, clauses, etc.)"),
    int(null, "interjection (kandoushi)"),
    n(null, "noun (common) (futsuumeishi)"),
    nadv("n-adv", "adverbial noun (fukushitekimeishi)"),
    npr("n-pr", "proper noun"),
    npref("n-pref", "noun, used as a prefix"),
    nsuf("n-suf", "noun, used as a suffix"),
    nt("n-t", "noun (temporal) (jisoumeishi)"),
    num(null, "numeric"),
    pn(null, "pronoun"),
    pref(null, "prefix"),
    prt(null, "particle"),
    suf(null, "suffix"),
    unc(null, "unclassified"),
    vunspec("v-unspec", "verb unspecified"),
    v1(null, "Ichidan verb"),
    v1s("v1-s", "Ichidan verb - kureru special class"),
    v5(null, "Godan verb"),
    v5aru(null, "Godan verb - -aru special class"),
    v5b(null, "Godan verb with 'bu' ending"),
    v5g(null, "Godan verb with 'gu' ending"),
    v5k(null, "Godan verb with 'ku' ending"),
    v5ks("v5k-s", "Godan verb - Iku/Yuku special class"),
    v5m(null, "Godan verb with 'mu' ending"),
    v5n(null, "Godan verb with 'nu' ending"),
    v5r(null, "Godan verb with 'ru' ending"),
    v5ri("v5r-i", "Godan verb with 'ru' ending (irregular verb)"),
    v5s(null, "Godan verb with 'su' ending"),
    v5t(null, "Godan verb with 'tsu' ending"),
    v5u(null, "Godan verb with 'u' ending"),
    v5us("v5u-s", "Godan verb with 'u' ending (special class)"),
    v5uru(null, "Godan verb - Uru old class verb (old form of Eru)"),
    vi(null, "intransitive verb"),
    vk(null, "Kuru verb - special class"),
    vn(null, "irregular nu verb"),
    vr(null, "irregular ru verb, plain form ends with -ri"),
    vs(null, "noun or participle which takes the aux. verb suru"),
    vsc("vs-c", "su verb - precursor to the modern suru"),
    vsi("vs-i", "suru verb - included"),
    vss("vs-s", "suru verb - special class"),
    vt(null, "transitive verb"),
    vz(null, "Ichidan verb - zuru verb (alternative form of -jiru verbs)"),
    /**
     * From here on isPos is false: these are usage codes, found by fromJmdictCodeNull only when
     * misc is asked for.
     */
    abbr(null, "abbreviation", false),
    arch(null, "archaic", false),
    col(null, "colloquial", false),
    derog(null, "derogatory", false),
    fam(null, "familiar language", false),
    fem(null, "female term or language", false),
    hon(null, "honorific or respectful (sonkeigo) language", false),
    hum(null, "humble (kenjougo) language", false),
    id(null, "idiomatic expression", false),
    joc(null, "jocular, humorous term", false),
    male(null, "male term or language", false),
    obs(null, "obsolete term", false),
    onmim("on-mim", "onomatopoeic or mimetic word", false),
    poet(null, "poetical term", false),
    pol(null, "polite (teineigo) language", false),
    rare(null, "rare term", false),
    sl(null, "slang", false),
    uk(null, "word usually written using kana alone", false),
    vulg(null, "vulgar expression or word", false),
    yoji(null, "yojijukugo", false),
    ateji(null, "ateji (phonetic) reading", false),
    ik(null, "word containing irregular kana usage", false),
    /**
     * ik and iK, like ok and oK, differ only in case; codes are compared with ==, which is
     * case-sensitive, so each finds its own constant.
     */
    iK(null, "word containing irregular kanji usage", false),
    io(null, "irregular okurigana usage", false),
    oK(null, "word containing out-dated kanji", false),
    ok(null, "out-dated or obsolete kana usage", false);

    /**
     * Set in the constructor from code, so adjna reads adj-na while n, given null, reads n.
     */
    @JvmField
    val jmdictCode: String = code ?: name

    /**
     * Tested on the JMdict spelling, so every v5 code counts, including v5aru, v5ks and v5ri.
     */
    fun isGodanVerb(): Boolean = jmdictCode.startsWith("v5")

    /**
     * Only v1 and v1s; vz, though described as Ichidan, is not included.
     */
    fun isIchidanVerb(): Boolean = this == v1 || this == v1s

    fun isKuruVerb(): Boolean = this == vk

    /**
     * vs, vsi and vss; vsc is not among them.
     */
    fun isSuruVerb(): Boolean = this == vs || this == vsi || this == vss

    /**
     * fromJmdictCodeNull takes the first constant in declaration order whose code matches: n with
     * pos true gives n, but with only misc true gives null, as n is a part of speech.
     */
    companion object {
        /**
         * EnumSet.copyOf throws on an empty list, so each filter below must match at least one
         * constant or the class cannot be initialized; the result cannot be modified.
         */
        private fun of(filter: (DictCode) -> Boolean): Set<DictCode> =
                Collections.unmodifiableSet(EnumSet.copyOf(values().filter(filter)))

        /**
         * Every code whose JMdict spelling starts with v, apart from the vi and vt markers.
         */
        @JvmField val VERBS = of { it.jmdictCode.startsWith("v") && it != vi && it != vt }
        @JvmField val GODAN_VERBS = of { it.isGodanVerb() }
        @JvmField val ICHIDAN_VERBS = of { it.isIchidanVerb() }
        /**
         * All adj- codes, from adj-f to adj-t.
         */
        @JvmField val ADJECTIVES = of { it.jmdictCode.startsWith("adj") }
        @JvmField val I_ADJECTIVES = of { it == adji || it == adjix }
        @JvmField val NA_ADJECTIVES = of { it == adjna }
        /**
         * n and the n- codes such as n-adv and n-suf; num does not start with n- and is left out.
         */
        @JvmField val NOUNS = of { it == n || it.jmdictCode.startsWith("n-") }

        /**
         * The code JMdict writes as [code], among the parts of speech when [pos] and among the
         * usage codes when [misc]; null when there is none.
         */
        @JvmStatic
        fun fromJmdictCodeNull(code: String, pos: Boolean, misc: Boolean): DictCode? =
                values().firstOrNull { it.jmdictCode == code && (if (it.isPos) pos else misc) }
    }
}
