/*
 * Builds and runs searches over the JMDict dictionary class and reorders their hits. The companion
 * factories turn input (romaji, kana, kanji, wildcards or sense words) into a DBQuery, plus the
 * terms used for boosting and highlighting. They often wrap the result in analysis fallback, glob
 * filtering or reading filtering queries. Builder carries the search options; its
 * forGenericEnJpTerm entry point changes matchJP for surrounding wildcards and restores it
 * afterwards. At search time a query gathers quick answers, runs its DBQuery through
 * MultiJMDictSearch, attaches verb deinflection guesses, then moves boosted entries forward and
 * can reorder by sense distance.
 */
package sk.quabevan.aedict.search

import java.io.Serializable
import java.util.EnumSet
import java.util.LinkedList
import java.util.StringTokenizer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import sk.quabevan.aedict.removeHtmlTags
import sk.quabevan.aedict.dict.DictCode
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.JLPTLevel
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryClass
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.dict.globToPattern
import sk.quabevan.aedict.inflection.Deinflections
import sk.quabevan.aedict.inflection.Deinflector
import sk.quabevan.aedict.inflection.InflectableWordClass
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.kanji.RomanizationEnum
import sk.quabevan.aedict.kanji.containsHiraganaOnly
import sk.quabevan.aedict.kanji.containsKanaOrKanji
import sk.quabevan.aedict.kanji.containsKatakana
import sk.quabevan.aedict.kanji.containsRomaji
import sk.quabevan.aedict.kanji.isAsciiVowel
import sk.quabevan.aedict.kanji.isHiragana
import sk.quabevan.aedict.kanji.isKanji
import sk.quabevan.aedict.kanji.kanjidicReadingRemoveSplits
import sk.quabevan.aedict.kanji.removeKanaKanji
import sk.quabevan.aedict.kanji.splitKanaToDigraphs
import sk.quabevan.aedict.search.impl.MultiJMDictSearch
import sk.quabevan.aedict.search.lucene.DBQuery
import sk.quabevan.aedict.search.lucene.LuceneSearchUtils
import sk.quabevan.aedict.search.quickanswers.getQuickAnswers
import sk.quabevan.aedict.util.Language
import sk.quabevan.aedict.util.Timing
import sk.quabevan.aedict.util.filterNotBlank
import sk.quabevan.aedict.util.codePoints
import sk.quabevan.aedict.util.intersects
import sk.quabevan.aedict.util.splitToWords
import sk.quabevan.aedict.util.toLinkedSet

/**
 * One concrete query: a DBQuery with its display text, boost terms and their matcher, highlight
 * words and options. The constructor is private, so instances come only from the companion
 * factories.
 */
class JMDictQuery private constructor(
  override val dbQuery: DBQuery,
  override val deinflections: Deinflections?,

  override val term: String,

  override val displayableQuery: String,
  private val boostTerms: Set<String>?,
  private val boostMatch: MatcherEnum?,
  override val highlight: Set<String>?,
  internal val searchIn: LinkedHashSet<DictionaryID>,
  private val primarySenseLanguage: Language,
  private val maxResults: Int,
  private val boostSense: Boolean,
  internal val builder: Builder?
) : ITermQuery {
  /**
   * Rejects, each with IllegalArgumentException: a blank term or display text, boost terms without
   * a matcher (boost relies on boostMatch!! whenever boostTerms is set), and a result limit below
   * 1.
   */
  init {
    if (term.isBlank()) throw IllegalArgumentException("term is blank")
    if (displayableQuery.isBlank()) throw IllegalArgumentException("displayableQuery is blank")
    if (boostTerms != null && boostMatch == null)
      throw IllegalArgumentException("Parameter boostTerms: invalid value $boostTerms: boostMatch is null")
    if (maxResults <= 0)
      throw IllegalArgumentException("Parameter maxResults: invalid value $maxResults: must be 1 or higher")
  }

  override val delegates: List<ITermQuery>
    get() = emptyList()

  override val dictionaryClass: DictionaryClass
    get() = DictionaryClass.JMDICT

  /**
   * Quick answers for the trimmed term come first, ahead of every dictionary hit. Cancellation is
   * checked once after the search is opened, and findByQuery also receives the flag. Terms over 50
   * characters skip the dictionary query, so only quick answers are returned. Each hit must carry
   * a non-null jmDictEntry for deinflection guessing. Reordering runs for queries with no builder
   * and for builders with boost on; forGenericEnJpTerm turns it off on its inner queries and sorts
   * their union instead.
   */
  override fun search(canceled: AtomicBoolean): List<EntryInfo> {
    val list = ArrayList<EntryInfo>()
    val timing = Timing("quick-answers")
    list.addAll(getQuickAnswers(term.trim()))
    timing.mark("open-lucene")
    val search = MultiJMDictSearch.newSearch(searchIn)
    if (canceled.get())
      throw CancellationException()
    if (!isQueryTooLong()) {
      log.debug("Running query $dbQuery")
      timing.mark("query")
      val results = search.findByQuery(dbQuery, maxResults, canceled)
      timing.mark("map")
      for (e in results) {
        val list2 = deinflections?.verb?.guess(e.jmDictEntry!!)
        list.add(EntryInfo(e, list2, term))
      }
      if (builder == null || builder.boost) {
        timing.mark("boost")
        boost(list)
        timing.mark("boostSense")
        boostSense(list)
      }
      timing.mark("close")
    }
    log.debug("Received ${list.size} items; search took ${timing.finish()}")
    return list
  }

  /**
   * Orders merged results: common entries first, then by ascending wordBasedCommonality (compareBy
   * puts null before any value), then the same boost and boostSense passes as search. The sorts
   * are stable, so later passes keep the earlier order among ties.
   */
  fun sort(entries: ArrayList<EntryInfo>) {
    entries.sortWith(compareBy<EntryInfo>({ !it.ref.jmDictEntry!!.isCommon }, { it.ref.jmDictEntry!!.wordBasedCommonality }))
    boost(entries)
    boostSense(entries)
  }

  /**
   * Runs only when boostSense is set (forSenseTerm does this), and needs highlight to be non-null.
   * Each entry gets the word distance of the first lowercase highlight word from the start of its
   * senses, or 20 when none is found. If the first entry has a wordBasedCommonality, entries sort
   * by it, then by distance. Otherwise common entries come first, then distance. Example: common
   * entries at distances 3 and 0 become 0, 3, and an uncommon entry at 0 follows both.
   */
  private fun boostSense(entries: ArrayList<EntryInfo>) {
    if (boostSense && entries.isNotEmpty()) {
      val hasWco = entries[0].ref.jmDictEntry!!.wordBasedCommonality != null
      // word distance of the first highlighted term from the start of the senses
      val distances = HashMap<EntryRef, Int>()
      val set = highlight!!.map { it.toLowerCase() }.toSet()
      for (e in entries) {
        val i = e.ref.jmDictEntry!!.senses.getWordDistanceFromStart(set, Int.MAX_VALUE)
        distances[e.ref] = i ?: 20
      }
      val comparator = if (hasWco) {
        val distance = { e: EntryInfo -> distances[e.ref]!! }
        compareBy<EntryInfo>({ it.ref.jmDictEntry!!.wordBasedCommonality }, { distance(it) })
      } else {
        compareBy<EntryInfo>({ !it.ref.jmDictEntry!!.isCommon }, { distances[it.ref] })
      }
      entries.sortWith(comparator)
    }
  }

  /**
   * Rebuilds entries in place. entries2 is the same list as entries, so each add during the passes
   * appends to the cleared list, while the LinkedList copy holds what is left. Pass order: exact
   * boost-term matches of any commonality, then common entries matching boostMatch. Then, if the
   * first entry has no wordBasedCommonality, common entries with no katakana reading and at most
   * one kanji per kanji form. The rest follow in their old order.
   */
  private fun boost(entries: ArrayList<EntryInfo>) {
    if (entries.isEmpty()) return
    val size = entries.size
    val entries2: MutableCollection<EntryInfo> = entries
    val list = LinkedList(entries)
    entries.clear()
    // boosted entries are moved to the front, the rest keeps its order
    val hasWco = list[0].ref.jmDictEntry!!.wordBasedCommonality != null
    if (boostTerms != null) {
      // When boostMatch is Exact this pass is skipped, so uncommon exact matches stay where they
      // are and only common ones move forward.
      if (boostMatch != MatcherEnum.Exact) {
        val iterator = list.iterator()
        while (iterator.hasNext()) {
          val e = iterator.next()
          if (shouldBoostExactAlsoUncommon(e.ref.jmDictEntry!!)) {
            entries2.add(e)
            iterator.remove()
          }
        }
      }
      val iterator = list.iterator()
      while (iterator.hasNext()) {
        val e = iterator.next()
        if (shouldBoost(e.ref.jmDictEntry!!)) {
          entries2.add(e)
          iterator.remove()
        }
      }
    }
    if (!hasWco) {
      val iterator = list.iterator()
      while (iterator.hasNext()) {
        val e = iterator.next()
        val entry = e.ref.jmDictEntry!!
        if (entry.isCommon && hasMaxOneKanjiAndNoKatakana(entry)) {
          entries2.add(e)
          iterator.remove()
        }
      }
    }
    entries += list
    // Each entry moves exactly once, so the count must match the original.
    require(entries.size == size) { "Original list size=$size, boosted list size=${entries.size}" }
  }

  /**
   * Only common entries are boosted by the query's own matcher; boostTerms must be non-null here.
   */
  private fun shouldBoost(boostMatch: MatcherEnum, e: JMDictEntry): Boolean {
    val boostTerms = boostTerms
    return if (e.isCommon)
      boostMatch.matches(boostTerms!!, e)
    else false
  }

  private fun shouldBoostExactAlsoUncommon(e: JMDictEntry): Boolean {
    return MatcherEnum.Exact.matches(boostTerms!!, e)
  }

  private fun shouldBoost(e: JMDictEntry) = shouldBoost(boostMatch!!, e)

  /**
   * Above 50 characters the dictionary query is skipped and search returns quick answers only.
   */
  fun isQueryTooLong(): Boolean {
    return term.length > 50
  }

  override fun toString() = "${javaClass.simpleName}{$term: $dbQuery}"

  /**
   * Compares only the fields that define the search. displayableQuery, highlight, deinflections,
   * maxResults and builder are left out, in line with hashCode.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other)
      return true
    else if (other == null || javaClass != other.javaClass)
      return false
    other as JMDictQuery
    if (boostMatch != other.boostMatch) return false
    if (boostSense != other.boostSense) return false
    if (boostTerms != other.boostTerms) return false
    if (dbQuery != other.dbQuery) return false
    if (term != other.term) return false
    if (searchIn != other.searchIn) return false
    return primarySenseLanguage == other.primarySenseLanguage
  }

  override fun hashCode(): Int {
    var result = dbQuery.hashCode()
    result = 31 * result + term.hashCode()
    result = 31 * result + (boostTerms?.hashCode() ?: 0)
    result = 31 * result + (boostMatch?.hashCode() ?: 0)
    result = 31 * result + searchIn.hashCode()
    result = 31 * result + primarySenseLanguage.hashCode()
    result = 31 * result + (if (boostSense) 1 else 0)
    return result
  }

  override fun producesKanjidicEntriesOnly(): Boolean = false

  /**
   * Mutable, serializable search options. forGenericEnJpTerm derives per-query variants with the
   * data-class copy, so each built query keeps a snapshot of the options taken at that moment.
   */
  data class Builder @JvmOverloads constructor(
    var r: IRomanization,
    val primarySenseLanguage: Language,
    var maxResults: Int = 200,
    var deinflect: Boolean = true,
    var matchJP: MatcherEnum = MatcherEnum.StartsWith,
    var matchSense: MatcherEnum = MatcherEnum.Exact,
    var analysisFallback: Boolean = true,
    var searchIn: LinkedHashSet<DictionaryID> = setOf(DictionaryID.EDICT_JB).toLinkedSet(),
    var analysisFallbackPrependAsExampleSentence: Boolean = false,
    var disableGlobbing: Boolean = false,
    var prolongVowels: Boolean = true,
    var inf: EnumSet<DictCode>? = null,
    var jlpt: JLPTLevel? = null,
    var commonOnly: Boolean = false,
    var globHardFilterOut: Boolean = false,
    var boost: Boolean = true,
    var removeHtmlTags: Boolean = false,

    ) : Serializable {

    /**
     * A Hodor term goes straight to a HodorQuery. Unless globbing is disabled, each leading '*'
     * clears mustStartWith and each trailing '*' clears mustEndWith on matchJP. If the rest holds
     * no '*' or '?', the stripped text becomes the term. Example: '*neko*' searches 'neko'
     * anchored at neither end. '*ne?ko' keeps its stars for glob search but still uses the changed
     * matcher.
     */
    fun forGenericEnJpTerm(term: String?): ITermQuery? {
      if (HodorQuery.isHodor(term)) return HodorQuery(false, term!!)
      val savedMatchJP = this.matchJP
      var term = term
      if (term != null) {
        term = term.trim()
        if (!disableGlobbing) {
          var trimmed: String = term
          while (trimmed.startsWith("*")) {
            matchJP = MatcherEnum.startEnd(false, this.matchJP.mustEndWith)
            trimmed = trimmed.substring(1)
          }
          while (trimmed.endsWith("*")) {
            matchJP = MatcherEnum.startEnd(this.matchJP.mustStartWith, false)
            trimmed = trimmed.substring(0, trimmed.length - 1)
          }
          if (!(trimmed.contains("*") || trimmed.contains("?")))
            term = trimmed
        }
      }
      if (removeHtmlTags)
        term = term!!.removeHtmlTags()
      try {
        val q: ITermQuery?
        if (deinflect && inf == null) {
          // With deinflection on and no inf filter, two variants are built: one deinflecting with
          // hard glob filtering, one without deinflection. Neither has fallback or boost. The
          // union is ordered by sort of the last JMDictQuery found, and analysis fallback, if
          // enabled, wraps the union once.
          val query = listOf(forGenericEnJpTerm(term, this.copy(analysisFallback = false, globHardFilterOut = true, boost = false)), forGenericEnJpTerm(term, this.copy(deinflect = false, analysisFallback = false, boost = false)))
          val jmq = query.mapNotNull { it?.findd(JMDictQuery::class.java) }
          val last = jmq.lastOrNull()
          q = query.unionQuery { last?.sort(it) }
          if (q == null || !analysisFallback) return q
          else return q.analysisFallback(analysisFallbackPrependAsExampleSentence, searchIn, this)
        }
        return forGenericEnJpTerm(term, this.copy())
      } finally {
        // matchJP was changed only to shape the copies; restoring it keeps this builder reusable,
        // even when building throws.
        this.matchJP = savedMatchJP
      }
    }

    private fun matchesTerm(jmDictEntry: JMDictEntry, term: String) =
      jmDictEntry.readings.any { matchJP.matches(term, it) } ||
          jmDictEntry.kanjis.any { matchJP.matches(term, it) }

    /**
     * In-memory check that mirrors filter. The term must match a reading or kanji form under
     * matchJP. When inf is set, some reading or kanji must share a code with it. The entry must be
     * common when commonOnly is set, and its JLPT level must equal jlpt when that is set.
     */
    internal fun matches(jmDictEntry: JMDictEntry, term: String): Boolean {
      if (!matchesTerm(jmDictEntry, term)) return false
      val inf = inf
      if (inf != null
        &&
        !(jmDictEntry.reading.any { inf intersects it.inf } || jmDictEntry.kanji.any { inf intersects it.inf }))
        return false
      if (commonOnly && !jmDictEntry.isCommon) return false
      val jlpt = jlpt
      if (jlpt != null && jlpt != jmDictEntry.jlptLevel) return false
      return true
    }
  }

  companion object {
    private val log: Logger = LoggerFactory.getLogger(JMDictQuery::class.java)

    val SENTENCE_ANALYSIS_FALLBACK = "Sentence Analysis Fallback"

    /**
     * Decided by the remark of the first entry only; an empty list never counts as a fallback
     * result.
     */
    internal fun producedByAnalysisFallback(entries: List<EntryInfo>) = entries.isNotEmpty() && SENTENCE_ANALYSIS_FALLBACK == entries[0].remark

    private fun String.getKanjiCount(): Int = this.codePoints.count { it.isKanji() }

    private fun hasMaxOneKanjiAndNoKatakana(e: JMDictEntry): Boolean =
      e.reading.none { it.reading.containsKatakana() } && e.kanji.none { it.kanji.getKanjiCount() > 1 }


    /**
     * Finds entries that contain every given kanji as a substring: for 日 and 本 the query is
     * jpSubstring(日) AND jpSubstring(本), with term 日本. The kanjis serve as exact boost terms and
     * as highlight. Language, result limit and builder are fixed to English, 200 and none.
     */
    fun containingKanjis(kanjis: List<Kanji>, searchIn: LinkedHashSet<DictionaryID>): ITermQuery {
      if (kanjis.isEmpty()) throw IllegalArgumentException("Parameter kanjis: invalid value $kanjis: must not be empty")
      val dbQuery = DBQuery.and(kanjis.map { DBQuery.jpSubstring(it.kanji()) })
      val boostSet = kanjis.map { it.kanji() }.toSet()
      return JMDictQuery(dbQuery, null, kanjis.joinToString(""), kanjis.joinToString(""), boostSet, MatcherEnum.Exact, boostSet, searchIn, Language.ENGLISH, 200, false, null)
    }

    /**
     * Returns null for input made only of invalid characters and whitespace, or when parsing
     * yields no parts. Input judged incorrectly romanized becomes a sense search on the cleaned
     * snippet. Otherwise each parsed part becomes a query, and two or more are ANDed through
     * qjoin. Any failure is rethrown with the term and its UTF-8 Base64 form in the message.
     */
    private fun forGenericEnJpTerm(term: String?, b: Builder): ITermQuery? {
      val containsCharsPrefixedWithControlCharacter = LuceneSearchUtils.containsInvalidCharsAndWhitespaceOnly(term, !b.disableGlobbing)
      if (containsCharsPrefixedWithControlCharacter)
        return null
      else {
        val snippet = LuceneSearchUtils.replaceInvalidCharsWithSpace(term!!, b.disableGlobbing)
        try {
          val analyzed = QueryKana.parse(term, b.r, b.disableGlobbing)
          if (analyzed.list.isEmpty())
            return null
          else if (analyzed.incorrectlyRomanized())
            return forSenseTerm(snippet, b)
          else {
            val q = analyzed.list.mapNotNull { getQuery(it, b) }
            if (q.isNotEmpty()) return if (q.size == 1) q[0] else qjoin(term, q, true, b)
            else return null
          }
        } catch (e: Exception) {
          throw RuntimeException("Failed to analyze '$term' (${term.toByteArray(Charsets.UTF_8).encodeBase64()})", e)
        }
      }
    }

    /**
     * Merges the JMDictQuery found inside each query, which may be wrapped by analysis fallback.
     * DB queries are joined by AND or OR, display texts by ', ', and boost terms and highlights
     * are unioned. The first non-null deinflections and boostMatch are kept. Boost terms with no
     * matcher default to Exact, since the constructor requires one. Fallback, if enabled, wraps
     * the merged query once more.
     */
    private fun qjoin(term: String, queries: List<ITermQuery>, and: Boolean, builder: Builder): ITermQuery {
      if (queries.size < 2) throw IllegalArgumentException("Parameter queries: invalid value $queries: must contain 2 or more items")
      val dbQueries = ArrayList<DBQuery>()
      var deinflections: Deinflections? = null
      val displayableTerms = ArrayList<String>()
      val boostTerms = HashSet<String>()
      val highlight = HashSet<String>()
      var boostMatch: MatcherEnum? = null
      for (q in queries) {
        val jq = q.findd(JMDictQuery::class.java) ?: throw IllegalStateException("No query of type JMDictQuery found in $q")
        dbQueries += jq.dbQuery
        if (deinflections == null)
          deinflections = jq.deinflections
        displayableTerms += jq.displayableQuery
        if (jq.boostTerms != null) boostTerms += jq.boostTerms
        if (jq.highlight != null) highlight += jq.highlight
        if (boostMatch == null)
          boostMatch = jq.boostMatch
      }
      val bt = boostTerms.takeUnless { it.isEmpty() }
      if (bt != null && boostMatch == null)
        boostMatch = MatcherEnum.Exact
      val q = if (and) DBQuery.and(dbQueries) else DBQuery.or(dbQueries)
      val query = JMDictQuery(q, deinflections, term, displayableTerms.joinToString(), bt, boostMatch, highlight, builder.searchIn, builder.primarySenseLanguage, builder.maxResults, boostSense = false, builder)
      if (builder.analysisFallback)
        return query.analysisFallback(builder.analysisFallbackPrependAsExampleSentence, builder.searchIn, builder)
      else return query
    }

    /**
     * Builds the query for one parsed part, and wildcards go to globSearch. Otherwise the OR
     * covers deinflected forms (unless the part ends with small tsu), hiragana with
     * prolonged-vowel variants, katakana and the part as typed. Input with leftover non-kana text
     * also adds a sense search on the whole snippet.
     */
    private fun getQuery(qk: QueryKana, b: Builder): ITermQuery? {
      if (qk.jpTerm.isBlank()) return null
      val orig = qk.query
      val searchableSnippet = LuceneSearchUtils.replaceInvalidCharsWithSpace(qk.query, b.disableGlobbing)
      var deinflections: Deinflections? = null
      if (!b.disableGlobbing && qk.hasGlobbing())
        try {
          return globSearch(qk.query, b)
        } catch (e: Exception) {
          throw RuntimeException("Failed to parse term with wildcards: $orig", e)
        }
      else {
        if (b.deinflect && !qk.isEndsWithSmallTsu())
          deinflections = Deinflector(SentenceAnalyzer.READING_RESOLVER).deinflect(qk.jpTerm, b.r)
        val terms = LinkedHashSet<DBQuery>()
        if (deinflections != null)
          terms.add(getEdictQuery(deinflections, b.matchJP))
        val highlight = HashSet<String>()
        if (qk.hiragana.isNotBlank()) {
          // longVowels returns null for non-hiragana text, and the plain hiragana is used then;
          // with prolongVowels off only the plain form is searched.
          val losHiragana = (if (b.prolongVowels) longVowels(qk.hiragana, !qk.query.containsRomaji())?.toMutableList() else null) ?: mutableListOf(qk.hiragana)
          if (qk.r == IRomanization.HEPBURN) {
            // Iterates a copy because forms are added to losHiragana. Each form holding じ or ず
            // gains one form with ぢ or づ, e.g. ちず adds ちづ.
            for (ss in ArrayList(losHiragana)) {
              if ("じ" in ss) losHiragana += ss.replace('じ', 'ぢ')
              if ("ず" in ss) losHiragana += ss.replace('ず', 'づ')
            }
          }
          for (los in losHiragana)
            terms += DBQuery.jp(los, b.matchJP)
          highlight.addAll(losHiragana)
        }
        terms += DBQuery.jp(qk.katakana, b.matchJP)
        terms += DBQuery.jp(qk.jpTerm, b.matchJP)
        val nonKanaKanji = searchableSnippet.removeKanaKanji().trim()
        // Text left after removing kana and kanji, such as English words, also searches the senses
        // and is highlighted word by word.
        val isSentenceWhichContainsParticles = nonKanaKanji.isNotBlank()
        if (isSentenceWhichContainsParticles) {
          val senseTerms = DBQuery.senseAnyWordOrder(searchableSnippet, b.matchSense, b.primarySenseLanguage)
          if (senseTerms != null)
            terms += senseTerms
        }
        var q = DBQuery.or(terms)
        var romajiIsTranslation: String
        // For input with no kana or kanji, the display joins the input, its hiragana and its
        // katakana with '/'; filter descriptions are appended after.
        if (!orig.containsKanaOrKanji())
          romajiIsTranslation = orig + "/" + qk.hiragana + "/" + qk.katakana
        else
          romajiIsTranslation = orig
        romajiIsTranslation = addToDisplayableTerm(romajiIsTranslation, b)
        val boostTerms = HashSet<String>()
        if (qk.hiragana.isNotBlank()) boostTerms.add(qk.hiragana)
        boostTerms.add(qk.katakana)
        boostTerms.add(qk.jpTerm)
        // Deinflected verb and adjective forms are boosted in hiragana, converted through
        // Nihon-shiki.
        if (deinflections != null) {
          for (d in deinflections.verb.deinflectedVerbs)
            boostTerms.add(RomanizationEnum.NihonShiki.r.toHiragana(d))
          val adjDeinflected = deinflections.adj?.deinflected?.keys
          if (adjDeinflected != null)
            for (d in adjDeinflected)
              boostTerms.add(RomanizationEnum.NihonShiki.r.toHiragana(d))
        }
        highlight.addAll(boostTerms)
        if (isSentenceWhichContainsParticles)
          highlight += nonKanaKanji.splitToWords(false)
        q = filter(q, b)
        val query = JMDictQuery(q, deinflections, orig, romajiIsTranslation, boostTerms, b.matchJP, highlight, b.searchIn, b.primarySenseLanguage, b.maxResults, boostSense = false, b)
        if (b.analysisFallback)
          return query.analysisFallback(b.analysisFallbackPrependAsExampleSentence, b.searchIn, b)
        else return query
      }
    }

    /**
     * Full-width ＊ and ？ become ASCII first. The tokenizer returns each wildcard character as its
     * own token, so the list mixes wildcard strings and QueryKana parts. Blank parts and parts
     * with a blank jpTerm are dropped. Each kept part becomes an OR over its jpTerm, hiragana and
     * katakana; all parts are ANDed, then filtered.
     */
    private fun globSearch(term: String, b: Builder): ITermQuery? {
      val termWithAsciiGlobs = term.replace('＊', '*').replace('？', '?')
      val boostTerms = HashSet<String>()
      val startsWithAwildcard = termWithAsciiGlobs.startsWith("*") || termWithAsciiGlobs.startsWith("?")
      val endsWithAwildcard = termWithAsciiGlobs.endsWith("*") || termWithAsciiGlobs.endsWith("?")
      val qs = ArrayList<DBQuery>()
      val termsWithGlobsRemoved = ArrayList<Any>()
      val tokenizer = StringTokenizer(termWithAsciiGlobs, "*?", true)
      while (tokenizer.hasMoreTokens()) {
        val t = tokenizer.nextToken()
        if (t.contains("*") || t.contains("?"))
          termsWithGlobsRemoved += t
        else {
          if (t.isNotBlank()) {
            val qk = QueryKana(t, b.r, false)
            if (qk.jpTerm.isNotBlank()) termsWithGlobsRemoved += qk
          }
        }
      }
      var array = termsWithGlobsRemoved
      var i = 0
      var matchBeginning = true
      while (i < array.size) {
        val token = array[i]
        if (token !is String) {
          token as QueryKana
          // Parts match as substrings. The first part is anchored at the start unless the term
          // begins with a wildcard. The last part, possibly followed by one wildcard token, is
          // anchored at the end unless the term ends with one. Example: ta*ru anchors ta at the
          // start and ru at the end.
          var matchJP = MatcherEnum.Substring
          if (matchBeginning && !startsWithAwildcard) matchJP = MatcherEnum.startEnd(true, matchJP.mustEndWith)
          if (matchBeginning) matchBeginning = false // switch behavior only at beginning
          val atEnd = i == termsWithGlobsRemoved.size - 1 || i == termsWithGlobsRemoved.size - 2 && termsWithGlobsRemoved[termsWithGlobsRemoved.size - 1] is String
          if (atEnd && !endsWithAwildcard) matchJP = MatcherEnum.startEnd(matchJP.mustStartWith, true)
          val l: MutableList<DBQuery> = ArrayList(3)
          l.add(DBQuery.jp(token.jpTerm, matchJP))
          if (token.hiragana.isNotBlank()) l.add(DBQuery.jp(token.hiragana, matchJP))
          l.add(DBQuery.jp(token.katakana, matchJP))
          val d = DBQuery.or(l)
          qs += d
          boostTerms += token.katakana
          boostTerms += token.jpTerm
          if (token.hiragana.isNotBlank()) boostTerms += token.hiragana
        }
        i++
      }
      if (qs.isEmpty()) return null
      val q = filter(DBQuery.and(qs), b)
      // The term is rebuilt three times with its wildcards kept, once per script, for display and
      // for the glob patterns that GlobFilterOut receives together with globHardFilterOut.
      val jpTerm = StringBuilder()
      val hiragana = StringBuilder()
      val katakana = StringBuilder()
      for (o in termsWithGlobsRemoved)
        if (o is String) {
          jpTerm.append(o)
          hiragana.append(o)
          katakana.append(o)
        } else {
          val a = o as QueryKana
          jpTerm.append(a.jpTerm)
          hiragana.append(a.hiragana)
          katakana.append(a.katakana)
        }
      val displayedTerm = "$jpTerm/$hiragana/$katakana"
      // The parts' forms serve only as highlight; boostTerms is null, so boost skips its term
      // passes.
      val boosted = JMDictQuery(q, null, termWithAsciiGlobs, displayedTerm, null, null, boostTerms, b.searchIn, b.primarySenseLanguage, b.maxResults, boostSense = false, b)
      val filter: ITermQuery = if (b.analysisFallback) boosted.analysisFallback(b.analysisFallbackPrependAsExampleSentence, b.searchIn, b)
      else boosted
      val jpGlob = jpTerm.toString().globToPattern(false)
      val hiraganaGlob = hiragana.toString().globToPattern(false)
      val katakanaGlob = katakana.toString().globToPattern(false)
      return GlobFilterOut(setOf(jpGlob, hiraganaGlob, katakanaGlob), filter, b.globHardFilterOut)
    }

    /**
     * EdictQuery is invoked for each (form, word class) pair of every deinflection. If there are
     * none, each deinflected verb is tried as a generic verb. Only the first adjective
     * deinflection is added, and all are ORed.
     */
    internal fun getEdictQuery(d: Deinflections, match: MatcherEnum): DBQuery {
      val j = EdictQuery(match)
      var verbs = d.verb.allDeinflections.map { it.deinflected.map { (k, v) -> j(k, v) } }.flatten()
      if (verbs.isEmpty())
        verbs = d.verb.deinflectedVerbs.map { j(it, InflectableWordClass.VERB_GENERIC) }
      if (d.adj != null) verbs += d.adj!!.deinflected.entries.first().let { j(it.key, it.value) }
      return DBQuery.or(verbs)
    }

    /**
     * Appends the active filters in list form, e.g. nouns with commonOnly turns 'neko' into 'neko
     * [nouns, common only]'.
     */
    private fun addToDisplayableTerm(displayableTerm: String, b: Builder): String {
      val additional = LinkedList<String>()
      if (b.inf != null) {
        if (DictCode.n in b.inf!!) additional.add("nouns")
        if (b.inf!! intersects DictCode.VERBS) additional.add("verbs")
        if (b.inf!! intersects DictCode.ADJECTIVES) additional.add("adjs")
      }
      if (b.commonOnly) additional.add("common only")
      if (b.jlpt != null) additional.add(b.jlpt!!.toString())
      return if (additional.isNotEmpty()) displayableTerm + " " + additional else displayableTerm
    }

    private fun filterJlpt(query: DBQuery, jlpt: JLPTLevel?) = if (jlpt != null) DBQuery.and(query, DBQuery.term("jlpt", jlpt.jlpt.toString())) else query

    /**
     * Narrows a query by inf codes, by JLPT level and, with commonOnly, by the common field equal
     * to 0, each ANDed on.
     */
    private fun filter(query: DBQuery, b: Builder): DBQuery {
      var q = query
      if (b.inf != null) q = DBQuery.and(q, DBQuery.inf(b.inf!!))
      q = filterJlpt(q, b.jlpt)
      if (b.commonOnly) q = DBQuery.and(q, DBQuery.term("common", "0"))
      return q
    }

    /**
     * Returns the given hiragana with variants of prolonged vowels (at most 4 variants),
     * or null if the origin is not pure hiragana.
     */
    internal fun longVowels(origin: String, originInHiragana: Boolean): List<String>? {
      // Works digraph by digraph while fewer than four variants exist. A replaceable digraph
      // doubles the list, with each variant taking either the digraph or its replacement, so at
      // most two replacements take effect. For romaji input, n or ny plus a vowel also reads as ん
      // plus the rest. A digraph ending in u or o, other than bare u or o and not already followed
      // by う, gains a う variant. Example: とり gives とり and とうり.
      if (origin.all { ch -> ch.isHiragana() }) {
        val temp = ArrayList<StringBuilder>(4)
        temp += StringBuilder()
        val siter = origin.splitKanaToDigraphs()
        for (i in siter.indices) {
          val s = siter[i]
          val replace: String?
          if (temp.size < 4) {
            val romaji = IRomanization.KUNREI_SHIKI.toRomaji(s)
            if (!originInHiragana && romaji.length == 2 && romaji[0] == 'n' && romaji[1].isAsciiVowel())
              replace = 'ん'.toString() + IRomanization.KUNREI_SHIKI.toHiragana(romaji.substring(1))
            else if (!originInHiragana && romaji.startsWith("ny") && romaji.length == 3)
              replace = 'ん'.toString() + IRomanization.KUNREI_SHIKI.toHiragana(romaji.substring(1))
            else if (romaji != "u" && romaji != "o" && (romaji.endsWith("u") || romaji.endsWith("o")) && !(i < siter.size - 1 && siter[i + 1] == "う"))
              replace = s + "う"
            else
              replace = null
          } else replace = null
          if (replace != null)
            // temp.indices is taken once, so variants appended here are not revisited in this
            // step.
            for (index in temp.indices) {
              val sb = temp[index]
              val alter = StringBuilder(sb)
              sb.append(s)
              alter.append(replace)
              temp += alter
            }
          else
            for (sb in temp) sb.append(s)
        }
        return temp.map { it.toString() }
      } else return null
    }

    /**
     * Searches the cleaned text with the given matcher and uses it as boost term and highlight.
     * term keeps the raw input while the display shows the cleaned text.
     */
    fun forJpTerm(kanji: String, match: MatcherEnum, searchIn: LinkedHashSet<DictionaryID>, maxResults: Int = 200): JMDictQuery {
      val jpTerm = LuceneSearchUtils.replaceInvalidCharsWithSpace(kanji, true)
      return JMDictQuery(DBQuery.jp(jpTerm, match), null, kanji, jpTerm, setOf(jpTerm), match, setOf(jpTerm), searchIn, Language.ENGLISH, maxResults, boostSense = false, null)
    }

    /**
     * Without a reading this is a substring search for the kanji. Otherwise the reading, with
     * splits removed, must be hiragana apart from whitespace and ー, and both kanji and reading
     * must occur as substrings. The part before the first '.', with any trailing '-' removed, goes
     * to FilterWithReadings, e.g. ひと.つ gives ひと.
     */
    fun kanjiWithReading(kanji: Kanji, reading: String?, searchIn: LinkedHashSet<DictionaryID>, maxResults: Int = 200): ITermQuery {
      if (reading == null) return forJpTerm(kanji.kanji(), MatcherEnum.Substring, searchIn, maxResults)
      val r = reading.kanjidicReadingRemoveSplits()
      require(r.replace("\\s+".toRegex(), "").replace("ー", "").containsHiraganaOnly()) { "Parameter reading: invalid value $r: must contain hiragana only; kanji=$kanji searchIn=$searchIn" }
      val q = DBQuery.and(DBQuery.jpSubstring(kanji.kanji()), DBQuery.jpSubstring(r))
      val highlight = setOf(kanji.kanji(), r)
      val readingPrefix = reading.removeSuffix("-").split('.')[0]
      val q2 = JMDictQuery(q, null, "$kanji:$reading", "$kanji [$reading]", setOf(kanji.kanji()), MatcherEnum.Substring, highlight, searchIn, Language.ENGLISH, maxResults, false, null)
      return FilterWithReadings(kanji, readingPrefix, q2)
    }

    /**
     * Takes the leading kanji run of each kanji form, e.g. 食べ物 gives 食, and finds entries matching
     * any of them under the matcher, optionally limited to one JLPT level. Returns null when no
     * form starts with a kanji.
     */
    fun buddiesOf(entry: JMDictEntry, jlptLevel: JLPTLevel?, searchIn: LinkedHashSet<DictionaryID>, matcher: MatcherEnum, maxResults: Int = 200): JMDictQuery? {
      val kanjis = getNonEmptyKanjiPrefixes(entry.kanjis)
      if (kanjis.isEmpty()) return null
      val displayedTerm = "Buddies of " + entry.kanjis
      val q = filterJlpt(DBQuery.or(kanjis.map { DBQuery.jp(it, matcher) }), jlptLevel)
      return JMDictQuery(q, null, displayedTerm, displayedTerm, null, null, kanjis.toSet(), searchIn, Language.ENGLISH, maxResults, boostSense = false, null)
    }

    private fun getNonEmptyKanjiPrefixes(kanjis: Collection<String>): List<String> {
      val nonEmptyKanjiPrefix = { kanji: String -> kanji.takeWhile { it.isKanji() } }
      return kanjis.map { nonEmptyKanjiPrefix(it) }.filterNotBlank()
    }

    /**
     * Uses a default Hepburn builder, so only searchIn, the matcher and the language come from the
     * caller.
     */
    fun forSenseTerm(sense: String, match: MatcherEnum, searchIn: LinkedHashSet<DictionaryID>, primaryLanguage: Language): ITermQuery? {
      val b = Builder(IRomanization.HEPBURN, primaryLanguage)
      b.searchIn = searchIn
      b.matchSense = match
      return forSenseTerm(sense, b)
    }

    /**
     * The sense's words are searched in any order and highlighted. boostSense is on, so hits are
     * reordered by how early a word appears. A blank cleaned snippet or no words gives null, and a
     * null DB query gives EmptyQuery. Analysis fallback applies only when the sense holds kana or
     * kanji.
     */
    private fun forSenseTerm(sense: String, b: Builder): ITermQuery? {
      val searchableSnippet = LuceneSearchUtils.replaceInvalidCharsWithSpace(sense, true)
      if (searchableSnippet.isBlank()) return null
      val stopWords = LinkedHashSet(sense.splitToWords(false))
      return if (stopWords.isNotEmpty()) {
        val containsKanaOrKanji = sense.containsKanaOrKanji()
        val displayenTerm = sense
        var q = DBQuery.senseAnyWordOrder(stopWords, b.matchSense, b.primarySenseLanguage)
        val query: ITermQuery
        if (q != null) {
          q = filter(q, b)
          query = JMDictQuery(q, null, displayenTerm, searchableSnippet, null, null, stopWords, b.searchIn, b.primarySenseLanguage, b.maxResults, boostSense = true, null)
        } else query = EmptyQuery(displayenTerm)
        if (containsKanaOrKanji && b.analysisFallback) query.analysisFallback(false, b.searchIn, b)
        else query
      } else null
    }
  }
}
