/*
 * Stores dictionary glosses grouped by language, each language mapping to an ordered list of
 * strings that add and addAll extend. The same map is serialized in two ways: writeTo and readFrom
 * use a binary DataOutput layout, while box and unbox use a Box with a "LANGS" set plus one list
 * per language code, both keyed by lang3. getAndPreferLang picks one language's list with
 * fallbacks, and getWordDistanceFromStart finds the earliest position of given words among the
 * lowercased words of each language.
 */
package sk.quabevan.aedict.dict

import java.io.DataInput
import java.io.DataOutput
import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Language
import sk.quabevan.aedict.util.Readable
import sk.quabevan.aedict.util.Unboxable
import sk.quabevan.aedict.util.Writable
import sk.quabevan.aedict.util.Writables
import sk.quabevan.aedict.util.splitByWhitespaces
import sk.quabevan.aedict.util.typedmap.Box

class Gloss : Writable, java.io.Serializable, Boxable {

    /**
     * A HashMap, so the order of languages seen by spaceSeparatedGlosses, all and the fallback in
     * getAndPreferLang follows hashing, not insertion.
     */
    val glosses = hashMapOf<Language, MutableList<String>>()
    val spaceSeparatedGlosses: String get() = glosses.values.flatten().joinToString(" ")
    val all get() = glosses.values.flatten()
    val languages get() = glosses.keys
    val isEmpty get() = glosses.isEmpty()
    fun getNull(language: Language) = glosses[language]
    /**
     * Throws IllegalArgumentException naming the available languages; getNull returns null
     * instead.
     */
    operator fun get(language: Language) =
            glosses[language] ?: throw IllegalArgumentException("Parameter language: invalid value $language: no such sense available. Available language: ${glosses.keys}")
    fun add(lang: Language, content: String) = apply {
                                                      // For a new language a fresh list is stored in the
                                                      // map before content is added to it; for a known
                                                      // language the same list is stored again.
                                                      glosses.getOrDefault(lang, mutableListOf())
                                                              .apply { glosses[lang] = this }
                                                              .add(content)
    }
    override fun writeTo(out: DataOutput) {
        // Layout: one byte with the language count, then for each language its lang3 code as UTF
        // followed by its string list.
        out.writeByte(glosses.size)
        glosses.keys.forEach { lang ->
            out.writeUTF(lang.lang3)
            Writables.writeListOfStrings(glosses[lang], out)
        }
    }
    companion object : Unboxable<Gloss>, Readable<Gloss> {
        @JvmStatic
        override fun readFrom(di: DataInput): Gloss {
            // The count is the single byte written by writeTo, read back signed; a negative value
            // yields a Gloss with no languages.
            return generateSequence(0) { it + 1 }.take(di.readByte().toInt().coerceAtLeast(0))
                    .fold(Gloss()) { acc, i ->
                        acc.apply {
                            glosses.put(Language(di.readUTF()), Writables.readListOfStrings(di)!!)
                        }
                    }
        }
        @JvmStatic
        override fun unbox(box: Box): Gloss {
            // "LANGS" lists the language codes, and each code is also the key of that language's
            // string list, matching box.
            return box.get("LANGS").setOf(String::class.java).get().fold(Gloss()) {
                acc, s ->
                acc.apply { glosses.put(Language(s), box[s].listOf(String::class.java).get()) }
            }
        }
    }

    override fun box() = Box().also {
            it.putListOfBasics("LANGS", glosses.keys.mapTo(HashSet(glosses.size)) { it.lang3 })
            glosses.keys.forEach { lang -> it.putListOfBasics(lang.lang3, glosses[lang]) }
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Gloss

        if (glosses != other.glosses) return false

        return true
    }

    override fun hashCode(): Int {
        return glosses.hashCode()
    }

    override fun toString(): String {
        return glosses.toString()
    }

    fun getAndPreferLang(lang: Language?): List<String> {
        val l1 = when (lang) {
            null -> null
            else -> getNull(lang)
        }
        // Falls back from the requested language to English, then to whichever list the map yields
        // first, then to an empty list.
        val eng = l1 ?: getNull(Language.ENGLISH)
        val result = eng ?: if (!glosses.isEmpty()) glosses.values.firstOrNull() else null
        return result ?: emptyList()
    }

    fun addAll(lang: Language, keywords: Collection<String>) = apply {
        keywords.forEach { add(lang, it) }
    }
    @Suppress("unused")
    fun addAll(other: Gloss) = apply {
        for((l, w) in other.glosses) {
            addAll(l, w)
        }
    }
    fun getWordDistanceFromStart(vararg words: String) = getWordDistanceFromStart(words.toHashSet(), Int.MAX_VALUE)
    /**
     * Example: English "to eat" and "food" with words {"food"} number the words 0 "to", 1 "eat", 2
     * "food" and return 2; the smallest result over all languages wins, and null means no match
     * before stopAfter.
     */
    fun getWordDistanceFromStart(words: Set<String>, stopAfter: Int): Int? {
        require(words.isNotEmpty()) { "Parameter words: invalid value $words: must not be empty" }
        var result = stopAfter
        for(texts in glosses.values) {
            // The best distance so far becomes the limit for the next language, so later searches
            // stop as soon as they cannot do better.
            getWordDistanceFromStart(texts, words, result)?.let { nr -> result = result.coerceAtMost(nr) }
        }
        return when {
            result >= stopAfter -> null
            else -> result
        }
    }

    private fun getWordDistanceFromStart(texts: List<String>, words: Set<String>, stopAfter: Int): Int? {
        var index = 0
        for(sentence in texts) {
            // Only the gloss text is lowercased, so the searched words must already be lowercase
            // to match.
            for(word in sentence.toLowerCase().splitByWhitespaces()) {
                if(words.contains(word)) {
                    return index
                }
                // The index keeps counting across every sentence of one language, not per
                // sentence.
                index++
                if(index >= stopAfter) {
                    return null
                }
            }
        }
        return null
    }
}
