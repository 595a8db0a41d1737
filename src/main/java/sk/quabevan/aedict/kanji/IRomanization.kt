/*
 * Turns kana into romaji and romaji into kana for three systems. Each system is an object over a
 * syllable table: the Nihon-shiki list with that system's overrides laid over it. KanaTable holds
 * the shared logic. Its toRomaji walks the kana one digraph or one char at a time through the
 * table. Its toHiragana walks the lowercased letters through a reverse table that also accepts the
 * other systems' spellings. toKatakana and containsUntranslatableRomaji both run toHiragana first
 * and work on its result.
 */
package sk.quabevan.aedict.kanji

import java.io.Serializable

/**
 * Converts between kana and romaji. Anything that is neither kana nor romaji (kanji, punctuation,
 * braces) passes through unchanged. The long-vowel mark ー is written as "-".
 */
interface IRomanization : Serializable {
    /** Romanizes hiragana and katakana alike. */
    fun toRomaji(kana: String): String

    fun toRomaji(kana: Char): String

    /** Accepts the spellings of every system, preferring this one's where they differ. */
    fun toHiragana(romaji: String): String

    fun toKatakana(romaji: String): String

    /** True when some letters form no syllable, e.g. the q of "qa". */
    fun containsUntranslatableRomaji(romaji: String): Boolean

    /** Modified Hepburn: shi, chi, tsu, fu, ji; を is o. */
    data object Hepburn : KanaTable(HEPBURN_SYLLABLES) {
        /** Hiragana syllable (one char or a digraph such as きょ) to its romaji. */
        @JvmField val HIRAGANA: Map<String, String> = table
        /**
         * The same romaji keyed by katakana, e.g. キョ to kyo; it is built from the merged Hepburn
         * table, so it carries the overrides.
         */
        @JvmField val KATAKANA: Map<String, String> = table.mapKeys { it.key.mapHiraganaToKatakana() }
        /**
         * Only single-char keys are kept; digraphs such as きょ are left out.
         */
        @JvmField val HIRAGANA_CHARACTERS: Set<Char> = HIRAGANA.keys.filter { it.length == 1 }.map { it[0] }.toSet()
        @JvmField val KATAKANA_CHARACTERS: Set<Char> = KATAKANA.keys.filter { it.length == 1 }.map { it[0] }.toSet()
    }

    /** Nihon-shiki: si, ti, tu, hu, zi, di, du; を is wo. */
    data object NihonShiki : KanaTable("")

    /** Kunrei-shiki: as Nihon-shiki, but ぢ and づ are zi and zu, and を is o. */
    data object KunreiShiki : KanaTable(KUNREI_SYLLABLES)

    /** Shows kana as it is and converts nothing. */
    data object Identity : IRomanization {
        override fun toRomaji(kana: String) = kana
        override fun toRomaji(kana: Char) = kana.toString()
        override fun toHiragana(romaji: String) = romaji
        override fun toKatakana(romaji: String) = romaji
        override fun containsUntranslatableRomaji(romaji: String) = false
    }

    companion object {
        /**
         * Typed as IRomanization so that Java callers read them as static fields.
         */
        @JvmField val IDENTITY: IRomanization = Identity
        @JvmField val HEPBURN: IRomanization = Hepburn
        @JvmField val NIHON_SHIKI: IRomanization = NihonShiki
        @JvmField val KUNREI_SHIKI: IRomanization = KunreiShiki
    }
}

/** Nihon-shiki syllables; the digraphs of き..り with ゃゅょ are added from these. */
private const val BASE_SYLLABLES = "あa いi うu えe おo かka きki くku けke こko がga ぎgi ぐgu げge ごgo " +
        "さsa しsi すsu せse そso ざza じzi ずzu ぜze ぞzo たta ちti つtu てte とto だda ぢdi づdu でde どdo " +
        "なna にni ぬnu ねne のno はha ひhi ふhu へhe ほho ばba びbi ぶbu べbe ぼbo ぱpa ぴpi ぷpu ぺpe ぽpo " +
        "まma みmi むmu めme もmo やya ゆyu よyo らra りri るru れre ろro わwa ゐwi ゑwe をwo んn ゔvu " +
        "ぁxa ぃxi ぅxu ぇxe ぉxo ゃxya ゅxyu ょxyo ゎxwa っxtu"
private const val KUNREI_SYLLABLES = "ぢzi づzu ぢゃzya ぢゅzyu ぢょzyo をo ゐi ゑe"
private const val HEPBURN_SYLLABLES = "しshi じji ちchi つtsu ふfu ぢji づzu をo ゐi ゑe っxtsu しゃsha しゅshu しょsho " +
        "じゃja じゅju じょjo ちゃcha ちゅchu ちょcho ぢゃja ぢゅju ぢょjo ふぁfa ふぃfi ふぇfe ふぉfo しぇshe じぇje ちぇche " +
        "ゔぁva ゔぃvi ゔぇve ゔぉvo"

/**
 * Splits on spaces and cuts each token at its first char that isRomaji accepts, so "きゃkya" gives
 * きゃ to kya. If a kana appeared twice, associate would keep its last romaji.
 */
private fun syllables(list: String): Map<String, String> = list.split(' ').filter { it.isNotEmpty() }
        .associate { s -> s.takeWhile { !it.isRomaji() } to s.dropWhile { !it.isRomaji() } }

/**
 * A LinkedHashMap keeps insertion order. That order decides which kana wins in the reverse lookup
 * when two kana share a romaji.
 */
private val BASE: Map<String, String> = LinkedHashMap(syllables(BASE_SYLLABLES)).apply {
    for (k in "きぎしじちぢにひびぴみり") for ((small, v) in listOf('ゃ' to "ya", 'ゅ' to "yu", 'ょ' to "yo")) {
        // Drops the last letter of the base syllable and adds ya, yu or yo: き ki gives きゃ kya, し
        // si gives しゃ sya, ち ti gives ちゃ tya. Hepburn's overrides then replace some of these, e.g.
        // with sha and cha.
        put("$k$small", this[k.toString()]!!.dropLast(1) + v)
    }
}

/**
 * A romanization given by its syllable table: the Nihon-shiki syllables with [overrides] put over
 * them.
 */
/**
 * The methods with one body for every table are here, not in IRomanization: an interface with
 * bodies is initialized with each object that implements it, and its companion would then read
 * HEPBURN before the object exists.
 */
abstract class KanaTable(overrides: String) : IRomanization {
    override fun toRomaji(kana: Char): String = toRomaji(kana.toString())

    override fun toKatakana(romaji: String): String = toHiragana(romaji).mapHiraganaToKatakana()

    /**
     * A letter that is still there after toHiragana formed no syllable, since appendSyllable
     * copies such letters as they are.
     */
    override fun containsUntranslatableRomaji(romaji: String): Boolean = toHiragana(romaji).any { it.isRomaji() }

    /**
     * A key shared with BASE keeps its BASE position, as LinkedHashMap put does for an existing
     * key. Hepburn's し stays in the さ row, only now with shi as its value.
     */
    protected val table: Map<String, String> = LinkedHashMap(BASE).apply { putAll(syllables(overrides)) }

    /** Romaji to kana: this table first, then the other systems' spellings; n is handled apart. */
    private val reverse: Map<String, String> by lazy {
        val r = LinkedHashMap<String, String>()
        // putIfAbsent keeps the first kana met for each romaji, so this table wins, and within a
        // table the earlier entry wins. In Hepburn both じ and ぢ are ji; じ comes first, so ji gives
        // じ, and ja gives じゃ over ぢゃ. The later tables only add spellings missing here, so
        // Nihon-shiki still reads shi as し, and Hepburn reads wo as を.
        for (t in listOf(table, BASE, IRomanization.Hepburn.HIRAGANA, syllables(KUNREI_SYLLABLES))) {
            t.forEach { (kana, romaji) -> r.putIfAbsent(romaji, kana) }
        }
        // With n gone, ん comes only from toHiragana's n and m rules; appendSyllable never matches
        // a bare n.
        r.remove("n")
        r
    }

    /**
     * Tries the two-char digraph before the single char, so きょ reads as kyo, not ki followed by
     * xyo. Returns null when neither is in the table, or when i is at the end.
     */
    private fun syllableAt(hiragana: String, i: Int): String? = listOf(2, 1).asSequence()
            .filter { i + it <= hiragana.length }.map { hiragana.substring(i, i + it) }.firstOrNull { table.containsKey(it) }

    override fun toRomaji(kana: String): String {
        // h is indexed with kana's positions below, so the mapping must keep the length. Chars
        // that pass through are taken from kana, so they stay as written.
        val h = kana.mapKatakanaToHiragana()
        val sb = StringBuilder(h.length * 2)
        var i = 0
        while (i < h.length) {
            val syllable = syllableAt(h, i)
            if (syllable == null) {
                // ー is tested on h, so it turns into "-" after katakana as well; any other char
                // outside the table is copied.
                sb.append(if (h[i] == 'ー') '-' else kana[i])
                i++
                continue
            }
            // The romaji of the following syllable, used only to decide how っ and ん are written.
            // It is null at the end, or before a char outside the table.
            val next = syllableAt(h, i + syllable.length)?.let { table[it]!! }
            when {
                // っ doubles the consonant that follows it: って is tte, Hepburn っち is tchi
                syllable == "っ" && next != null && !next[0].isAsciiVowel() && next[0] != 'n' ->
                    sb.append(if (next.startsWith("ch")) 't' else next[0])
                // ん before a vowel or y is n', so that んあ and な stay apart
                syllable == "ん" && next != null && (next[0].isAsciiVowel() || next[0] == 'y') -> sb.append("n'")
                else -> sb.append(table[syllable])
            }
            i += syllable.length
        }
        return sb.toString()
    }

    /**
     * Reads left to right, choosing at each position between ー, passthrough, the n and m rules, っ
     * and a syllable match. For example, matcha goes ma, then t before ch as っ, then cha, giving
     * まっちゃ; shimbun gives しんぶん.
     */
    override fun toHiragana(romaji: String): String {
        // Lowercases one char at a time so that lower keeps romaji's length and both strings share
        // indices; String.lowercase can change the length of some chars.
        val lower = String(CharArray(romaji.length) { romaji[it].lowercaseChar() })
        val sb = StringBuilder(romaji.length)
        var i = 0
        while (i < lower.length) {
            val c = lower[i]
            // Past the end, next and afterNext read as a space, which matches none of the letter
            // tests below.
            val next = lower.getOrElse(i + 1) { ' ' }
            val afterNext = lower.getOrElse(i + 2) { ' ' }
            when {
                // ra-men gives らーめん: a dash right after hiragana turns into ー. A dash anywhere
                // else falls through to the rules below.
                c == '-' && sb.isNotEmpty() && sb.last().isHiragana() -> { sb.append('ー'); i++ }
                // Chars that isRomaji rejects are copied from romaji, so they keep their case.
                !c.isRomaji() -> { sb.append(romaji[i]); i++ }
                // n before a vowel or y starts a syllable such as na or nyo. To get ん before a
                // vowel or y, write n' (kin'you).
                c == 'n' && (next.isAsciiVowel() || next == 'y') -> i = appendSyllable(lower, romaji, i, sb)
                // n', nn before a consonant and a lone n are all ん; m before b and p too (shimbun)
                c == 'n' && (next == '\'' || next == 'n' && !afterNext.isAsciiVowel() && afterNext != 'y') -> { sb.append('ん'); i += 2 }
                // In kanna the first n sees n and then a, so it becomes ん on its own and na
                // follows; a final n also ends up here.
                c == 'n' || c == 'm' && (next == 'b' || next == 'p') -> { sb.append('ん'); i++ }
                // a doubled consonant, or the t of tch, is っ
                !c.isAsciiVowel() && (next == c || c == 't' && next == 'c' && afterNext == 'h') -> { sb.append('っ'); i++ }
                else -> i = appendSyllable(lower, romaji, i, sb)
            }
        }
        return sb.toString()
    }

    /** Appends the longest syllable at [i], or the letter itself when none matches. */
    private fun appendSyllable(lower: String, romaji: String, i: Int, sb: StringBuilder): Int {
        // Tries four letters down to one, which covers the longest spellings such as xtsu.
        for (len in 4 downTo 1) {
            if (i + len > lower.length) continue
            val kana = reverse[lower.substring(i, i + len)] ?: continue
            sb.append(kana)
            return i + len
        }
        // No spelling starts here, as with the q of qa. The letter is copied in its original case,
        // which is what containsUntranslatableRomaji looks for.
        sb.append(romaji[i])
        return i + 1
    }
}
