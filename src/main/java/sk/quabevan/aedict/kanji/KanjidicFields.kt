/*
 * Keeps one Lucene searcher over the unpacked kanji dictionary and works out its folder again on
 * every call. When the folder changes, it closes the searcher and clears both caches. find is the
 * base that entry, kanjis and codePoints go through, while mostFrequent scans the index reader
 * directly. codePoints splits each stored value on spaces and parses every piece with toInt(36).
 * The searcher and caches are shared state, used under the object's lock through @Synchronized.
 */
package sk.quabevan.aedict.kanji

import java.io.File
import org.apache.lucene.analysis.standard.StandardAnalyzer
import org.apache.lucene.document.Document
import org.apache.lucene.queryParser.QueryParser
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.store.FSDirectory
import org.apache.lucene.util.Version
import sk.quabevan.aedict.dict.Kanjidic2Entry
import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.util.Writables

/**
 * Reads what the kanji dictionary's index carries per kanji: the fields jlpt, grade and hl (Heisig
 * lesson) are searched, parts and dparts are read as stored (code points in base 36), and each
 * document's obj holds its Kanjidic2Entry. Answers are cached while the index folder stays the
 * same; with no kanji dictionary downloaded every lookup finds nothing.
 */
internal object KanjidicFields {
    private var dir: File? = null
    private var searcher: IndexSearcher? = null
    private val cache = HashMap<String, List<Document>>()
    private val strings = HashMap<String, String>()

    @Synchronized
    private fun searcher(): IndexSearcher? {
        // Null when DictionaryFS.ROOT is null. It is compared with dir by File equality, so the
        // same path keeps the open searcher.
        val d = DictionaryFS.ROOT?.let { File(it, DictionaryFS.getRelativeDictionaryUnpackedDirName(DictionaryID.KANJIDIC_JB)) }
        if (d != dir) {
            searcher?.close()
            cache.clear()
            strings.clear()
            dir = d
            // A folder that is missing or not a directory leaves searcher null, and lookups then
            // answer empty.
            searcher = if (d != null && d.isDirectory) IndexSearcher(FSDirectory.open(d), true) else null
        }
        return searcher
    }

    /** The documents whose [field] holds [value], analysed as the index is. */
    @Synchronized
    fun find(field: String, value: String): List<Document> {
        val s = searcher() ?: return emptyList()
        // Empty results are cached too, under the key field:value.
        return cache.getOrPut("$field:$value") {
            // Builds a phrase query on the given field with an empty stop-word set, so no token of
            // value is dropped as a stop word.
            val query = QueryParser(Version.LUCENE_30, field, StandardAnalyzer(Version.LUCENE_30, emptySet<Any>())).parse("$field:\"$value\"")
            // Asks for as many hits as the index has documents, so no match is cut off;
            // coerceAtLeast keeps the count at 1 or more for an empty index.
            s.search(query, s.maxDoc().coerceAtLeast(1)).scoreDocs.map { s.doc(it.doc) }
        }
    }

    private fun entry(doc: Document): Kanjidic2Entry = Writables.read(Kanjidic2Entry::class.java, doc.getBinaryValue("obj"))

    /**
     * The kanji field is analysed, so the query can match other documents. Only the entry whose
     * kanji is exactly this text is kept; otherwise the result is null.
     */
    fun entry(kanji: String): Kanjidic2Entry? = find("kanji", kanji).map { entry(it) }.firstOrNull { it.kanji.kanji() == kanji }

    /** The kanji whose [field] holds [value], in index order. */
    @Synchronized
    fun kanjis(field: String, value: String): String {
        val docs = find(field, value)
        // Joins the kanji of every matching document into one string, e.g. all grade 3 kanji. It
        // is cached apart from find's documents.
        return strings.getOrPut("$field:$value") { docs.joinToString("") { entry(it).kanji.kanji() } }
    }

    /** The code points stored in [field] of [kanji]'s document. */
    fun codePoints(kanji: String, field: String): List<Int> = find("kanji", kanji).firstOrNull { entry(it).kanji.kanji() == kanji }
            ?.getValues(field).orEmpty().flatMap { it.split(' ') }.filter { it.isNotEmpty() }.map { it.toInt(36) }

    /** The kanji ranked 1..[maxRank] by newspaper frequency, most frequent first. */
    @Synchronized
    fun mostFrequent(maxRank: Int): String {
        // With no searcher the answer is "", and nothing is cached.
        val reader = searcher()?.indexReader ?: return ""
        // Deserialises every live document, keeps ranks up to maxRank and sorts them ascending. An
        // entry without a rank counts as Int.MAX_VALUE and is left out. The result is cached once
        // per maxRank.
        return strings.getOrPut("freq:$maxRank") {
            (0 until reader.maxDoc()).filter { !reader.isDeleted(it) }.map { entry(reader.document(it)) }
                    .filter { (it.freqNewspaper ?: Int.MAX_VALUE) <= maxRank }.sortedBy { it.freqNewspaper }
                    .joinToString("") { it.kanji.kanji() }
        }
    }
}
