// Stand-in for the dictionary server (DictionaryFS, https://dictionaries.example), which can't be had: an HTTP server
// on localhost serving dictionary_metadata and <CLASS>/<subclass>.zip under /aedict3/dictionaries (free) and
// /aedict3/dict_commercial, built from the plain-text samples in samples/ through the project's own entry classes.
package sk.quabevan.aedict.dict.download.server

import java.awt.BasicStroke
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.util.Date
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.apache.lucene.document.Document
import org.apache.lucene.document.Field
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.store.RAMDirectory
import sk.quabevan.aedict.dict.DictCode
import sk.quabevan.aedict.dict.ExamplesEntry
import sk.quabevan.aedict.dict.Gloss
import sk.quabevan.aedict.dict.JLPTLevel
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.dict.Kanjidic2Entry
import sk.quabevan.aedict.dict.SkipCode
import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryMetaList
import sk.quabevan.aedict.kanji.Heisig
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.search.lucene.LuceneSearchUtils
import sk.quabevan.aedict.util.Language
import sk.quabevan.aedict.util.Writable
import sk.quabevan.aedict.util.Writables
import sk.quabevan.aedict.util.getMd5

/**
 * Serves the dictionaries built from [samples] on localhost at [port] (0 picks a free one). Point the app at it with
 * `DictionaryFS.PROTOCOL = "http"` and `DictionaryFS.REMOTE_HOST = server.host`.
 */
class StandInDictionaryServer(private val samples: File = File(SAMPLES), port: Int = 0) : Closeable {
    private val server = MockWebServer()
    /** Served bytes by request path. */
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val metas = ConcurrentHashMap<DictionaryID, DictionaryMeta>()
    /** The newspaper ranks of the sampled kanji, for kc. */
    private val kanjiRanks = rows("kanjidic.txt").associate { it[0][0] to it[5].toInt() }

    init {
        DICTIONARIES.keys.forEach { publish(it) }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                files[request.path]?.let { f ->
                    MockResponse().setBody(Buffer().write(f)).apply { if (throttle > 0 && request.path!!.endsWith(".zip")) throttleBody(throttle, 100, TimeUnit.MILLISECONDS) }
                } ?: MockResponse().setResponseCode(404)
        }
        server.start(port)
    }

    /** Bytes of a zip sent per 100 ms, as over a slow connection; 0 sends at full speed. */
    @Volatile var throttle = 0L

    /** Host and port for [DictionaryFS.REMOTE_HOST], e.g. `localhost:8080`. */
    val host: String get() = "${server.hostName}:${server.port}"

    /**
     * Builds [id] from its sample and serves it as indexed now, i.e. newer than the copy served before.
     */
    @Synchronized
    fun publish(id: DictionaryID) {
        val (sample, name, commercial) = DICTIONARIES[id] ?: ON_DEMAND.getValue(id)
        val source = File(samples, sample).readBytes()
        val lines = rows(sample)
        val content = when (id.clazz) {
            DictionaryMeta.DictionaryClass.JMDICT -> lucene(lines.map { jmdict(it) })
            DictionaryMeta.DictionaryClass.KANJIDIC2 -> lucene(lines.map { kanjidic(it) })
            DictionaryMeta.DictionaryClass.EXAMPLE_SENTENCES -> lucene(lines.map { examples(it) })
            DictionaryMeta.DictionaryClass.SOD -> mapOf("sod.dat" to sod(lines, id.subclass == null))
        }
        val zip = ByteArrayOutputStream().also { b ->
            ZipOutputStream(b).use { z -> content.forEach { (n, d) -> z.putNextEntry(ZipEntry(n)); z.write(d); z.closeEntry() } }
        }.toByteArray()
        val indexedAt = maxOf(System.currentTimeMillis(), (metas[id]?.sourceIndexedAt?.time ?: 0) + 1000)
        val meta = DictionaryMeta(zip.size.toLong(), content.values.sumOf { it.size.toLong() }, source.getMd5(), Date(indexedAt),
            name, "Stand-in sample", null, id, commercial)
        metas[id] = meta
        files[DictionaryFS.getRemoteURL(meta).path] = zip
        for (c in listOf(false, true)) {
            files["/aedict3/${if (c) "dict_commercial" else "dictionaries"}/${DictionaryFS.METADATA_FILENAME}"] =
                Writables.write(DictionaryMetaList(ArrayList(metas.values.filter { it.commercial == c })))
        }
    }

    /** The sample's rows, split into columns. */
    private fun rows(sample: String) = File(samples, sample).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') }

    private fun lucene(docs: List<Document>): Map<String, ByteArray> {
        val dir = RAMDirectory()
        IndexWriter(dir, IndexWriterConfig(LuceneSearchUtils.LUCENE_VERSION, LuceneSearchUtils.newAnalyzer())).use { w -> docs.forEach { w.addDocument(it) } }
        return dir.listAll().associateWith { n -> dir.openInput(n).use { ByteArray(it.length().toInt()).also { b -> it.readBytes(b, 0, b.size) } } }
    }

    /** Japanese forms are indexed as W+form+W, so queries can anchor a start or an end. */
    private fun Document.jp(name: String, forms: Collection<String>) = text(name, forms.map { "W${it}W" })

    private fun Document.text(name: String, values: Collection<String>, store: Field.Store = Field.Store.NO) =
        apply { values.forEach { add(Field(name, it, store, Field.Index.ANALYZED)) } }

    /** One untokenized term, as filters and sorts read it. */
    private fun Document.key(name: String, value: Any?) =
        apply { if (value != null) add(Field(name, value.toString(), Field.Store.NO, Field.Index.NOT_ANALYZED)) }

    private fun Document.obj(entry: Writable) = apply { add(Field("obj", Writables.write(entry))) }

    private fun List<String>.col(i: Int): String? = getOrNull(i)?.trim()?.takeUnless { it == "-" || it.isEmpty() }
    private fun List<String>.list(i: Int): List<String> = col(i)?.split(',') ?: emptyList()

    private fun jmdict(c: List<String>): Document {
        val common = c.col(2) == "P"
        val none = EnumSet.noneOf(DictCode::class.java)
        val pos = EnumSet.copyOf(c.list(3).map { DictCode.valueOf(it) })
        val entry = JMDictEntry(
            c.list(0).map { JMDictEntry.KanjiData(it, common, none, null, null, null, -1) },
            c.list(1).map { JMDictEntry.ReadingData(it, null, none, common, null, null, null, -1) },
            c.col(4)!!.split("; ").mapIndexed { i, it -> JMDictEntry.Sense(null, null, pos, null, null, Gloss().addAll(Language.ENGLISH, it.split('/')), listOf(), null, listOf(),
                c.col(6)?.split("; ")?.getOrNull(i)?.split(',')?.filter { it != "-" }.orEmpty()) },
            null, c.col(5)?.let { JLPTLevel.of(it.toInt()) })
        // kc: the newspaper rank of the rarest kanji of the first written form (2501: rare or none).
        val kc = entry.kanji.firstOrNull()?.kanji?.let { k -> k.map { kanjiRanks[it] ?: 2501 }.maxOrNull() } ?: 2501
        return Document().obj(entry).jp("jp", entry.kanjis + entry.readings).text("inf", listOf(entry.allInf.joinToString(" ") { it.name }))
            .text("sense" + Language.ENGLISH.ISO639BCode, entry.senses_2.flatMap { it.gloss[Language.ENGLISH] })
            .key("jlpt", entry.jlptLevel?.jlpt).key("common", if (common) 0 else 1).key("kc", kc)
    }

    private fun kanjidic(c: List<String>): Document {
        val meanings = c.list(14)
        val entry = Kanjidic2Entry(Kanji(c[0]), c[1].toInt(), SkipCode.parse(c[2]), c.col(3)?.toInt(), c.list(10), c.list(11),
            Gloss().addAll(Language.ENGLISH, meanings), c[6], c.list(12), c.list(13),
            Heisig(c.col(8)?.toInt(), c.col(9)?.toInt(), c.col(7)?.toInt(), Gloss().add(Language.ENGLISH, meanings[0])),
            null, null, null, null, c.col(5)?.toInt(), emptySet())
        val base36 = { i: Int -> c.col(i)?.codePoints()?.toArray()?.joinToString(" ") { it.toString(Character.MAX_RADIX) } ?: "" }
        return Document().obj(entry).text("kanji", listOf(c[0])).jp("onyomi", entry.onyomi).jp("kunyomi", entry.kunyomi).jp("namae", entry.namae)
            .text("pinyin", entry.pinyin).text("meanings", meanings).text("skip", listOf(c[2]))
            .text("parts", listOf(base36(15)), Field.Store.YES).text("dparts", listOf(base36(16)), Field.Store.YES)
            .key("jlpt", c.col(4)).key("grade", entry.grade).key("hl", entry.heisig?.lesson).key("strokes", entry.strokes)
            .key("stroke", entry.strokes).key("common", entry.freqNewspaper ?: 2501)
            .key("heisig3", entry.heisig?.heisig3).key("heisig6", entry.heisig?.heisig6)
    }

    private fun examples(c: List<String>): Document {
        val words = c[3].split(' ').map { it.split('|').let { w -> ExamplesEntry.Word(w[0], w[1], w[2]) } }
        val entry = ExamplesEntry(Gloss().add(Language.ENGLISH, c[2]), c[0], c[1], words, c.col(4)?.toInt(), null)
        return Document().obj(entry).jp("jp", listOf(c[0], c[1]) + words.flatMap { listOfNotNull(it.dictionaryForm, it.reading, it.inSentence) })
            .text("gloss" + Language.ENGLISH.ISO639BCode, listOf(c[2]))
    }

    /**
     * sod.dat: an int count, then per kanji (sorted) its char, the int offset and the int length of its record;
     * then the records. A record is the unsigned stroke count byte and one writeUTF path per stroke, or with [bitmap]
     * a PNG of the diagram.
     */
    private fun sod(lines: List<List<String>>, bitmap: Boolean): ByteArray {
        val records = lines.map { l ->
            val paths = l[1].split(' ')
            l[0][0] to if (bitmap) png(paths) else
                ByteArrayOutputStream().also { b -> DataOutputStream(b).run { writeByte(paths.size); paths.forEach { writeUTF(it) } } }.toByteArray()
        }.sortedBy { it.first }
        val out = ByteArrayOutputStream()
        DataOutputStream(out).run {
            writeInt(records.size)
            var offset = 4 + records.size * 10
            records.forEach { (k, r) -> writeChar(k.code); writeInt(offset); writeInt(r.size); offset += r.size }
            records.forEach { write(it.second) }
        }
        return out.toByteArray()
    }

    /** The bitmap diagram: a 109x109 frame per stroke, each with the strokes up to that one (straight segments of the path points). */
    private fun png(paths: List<String>): ByteArray {
        val image = BufferedImage(109 * paths.size, 109, BufferedImage.TYPE_BYTE_GRAY)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, image.width, image.height)
        g.color = Color.BLACK
        g.stroke = BasicStroke(3f)
        for (frame in paths.indices) for (path in paths.take(frame + 1)) {
            val n = Regex("-?\\d+").findAll(path).map { it.value.toInt() }.toList()
            for (i in 2 until n.size step 2) g.drawLine(frame * 109 + n[i - 2], n[i - 1], frame * 109 + n[i], n[i + 1])
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    override fun close() {
        server.shutdown()
    }

    companion object {
        /** The samples folder, from the project root. */
        const val SAMPLES = "stubs/sk/quabevan/aedict/dict/download/server/samples"

        /** What is served: sample file, displayed name, commercial. */
        val DICTIONARIES: Map<DictionaryID, Triple<String, String, Boolean>> = linkedMapOf(
            DictionaryID.EDICT_JB to Triple("jmdict.txt", "JMdict (sample)", false),
            DictionaryID.KANJIDIC_JB to Triple("kanjidic.txt", "Kanjidic2 (sample)", false),
            DictionaryID.TATOEBA to Triple("tatoeba.txt", "Tatoeba example sentences (sample)", false),
            DictionaryID.SOD_SVG to Triple("sod.txt", "Stroke order diagrams (sample)", false),
            DictionaryID.KOTOWAZA to Triple("kotowaza.txt", "Proverbs (sample)", true))

        /** Served only once [publish]ed: the bitmap diagrams (PNG records in sod.dat, drawn from the same sample), and names. */
        val ON_DEMAND: Map<DictionaryID, Triple<String, String, Boolean>> = mapOf(
            DictionaryID.SOD to Triple("sod.txt", "Stroke order diagram bitmaps (sample)", false),
            DictionaryID.JMNEDICT to Triple("jmnedict.txt", "JMnedict names (sample)", false))
    }
}

/**
 * Starts the stand-in server. Arguments: port (default 8080), the samples folder (default [StandInDictionaryServer.SAMPLES]).
 */
fun main(args: Array<String>) {
    val server = StandInDictionaryServer(File(args.getOrElse(1) { StandInDictionaryServer.SAMPLES }), args.getOrElse(0) { "8080" }.toInt())
    println("Stand-in dictionary server at http://${server.host}/aedict3/dictionaries/ serving ${StandInDictionaryServer.DICTIONARIES.keys}")
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
}
